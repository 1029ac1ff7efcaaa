/*
 * Shared static settings: palette colours as 0xRRGGBB ints, the default 176 by 208 screen size, a
 * frame period of 100, menu label arrays, and the prompt and result texts for paid text-message
 * features. featureCount counts featureNames and bonusMenuItems together, 8 plus 3 giving 11, the
 * same as the length of enabledFlags.
 */
package unnamed;

public final class GameConstants {

	static byte battleHint = 0;

	static int colorGreen = 0xff00;
	static int colorBlue = 255;
	static int colorWhite = 0xffffff;
	static int colorBlack = 0;
	static int colorYellow = 0xffff00;
	static int colorRed = 0xff0000;
	static int colorCyan = 0xffff;

	/**
	 * Values with fewer than six hex digits have leading zero bits. For example, 0x38BFF reads as
	 * red 0x03, green 0x8B and blue 0xFF, and 0xBA364 as red 0x0B, green 0xA3 and blue 0x64.
	 */
	static int colorBox = 0x4FC978;
	static int colorSlotSelected = 0xBA364;
	static int colorSlot = 0x486916;
	static int colorHpBack = 0x811646;
	static int colorHpFill = 0xFC0707;
	static int colorMpBack = 0x2E3CA1;
	static int colorMpFill = 0x38BFF;
	static int colorExpBack = 0xA8262;
	static int colorExpFill = 0x3FF0F;
	static int colorPanel = 0xF1E6D4;
	static int colorVolume = 0x50C878;

	static final String[] attributeTabs = { "属性", "物品",	"技能", "任务", "系统" };
	static final String[] mainMenuItems = { "继续游戏", "保存游戏", "读取游戏",	"游戏设置", "游戏帮助", "返回主菜单" };
	static String[] saveSlotLabels = { "存档一:", "存档二:", "存档三:" };
	static final String[] equipMenuItems = { "获取装备", "卖出装备" };
	static final String[] itemMenuItems = { "获取道具", "卖出道具" };
	static final String[] fetchMenuItems = { "获取", "取消" };
	static final String[] sellMenuItems = { "卖出", "取消" };
	static final String[] equipActionItems = { "选择装备", "卸下装备" };
	public static int screenWidth = 176, screenHeight = 208;

	static int framePeriod = 100;
	public static byte screenCentred = 0;

	public static final String[]featureNames={"不遇敌功能","双倍金钱","双倍经验","神器类套装1","神器类套装2","神器类套装3","兑换银两","连升2级"};
	public static final String[] bonusMenuItems={"复活","秒杀","训练场"};
	/**
	 * The cast to byte keeps the value only while the sum of both lengths stays below 128.
	 */
	public static final byte featureCount=(byte)(featureNames.length+bonusMenuItems.length);
	public static byte[] cacheBuffer = null;
	/**
	 * Holds one flag per feature and bonus entry, so adding an entry to either name array needs
	 * another flag here.
	 */
	public static byte[] enabledFlags = {1,1,1,1,1,1,1,1,1,1,1};
	public static String resourcePath = "/xybj.a";
	public static String[] enterMenuItems={"进入","说明","离开"};
	public static String[] infoMenuItems={"获取","说明","返回"};
	public static String notOpenedText="还没开通不遇敌功能，请到仙店开通.";
	public static String disableHintText="关闭不遇敌功能，0键快捷键";
	public static String enableHintText="开启不遇敌功能，0键快捷键";
	public static String confirmNoEncounterText="只需2元开启不遇敌功能，轻松执行任务，永久有效，按0键开启或关闭，发送短信秘籍1条(2元/条，不含通信费)，你确定要获取吗？";
	public static String confirmDoubleMoneyText="只需2元便可在游戏战斗中获得双倍的金钱，永久有效，发送短信秘籍1条(2元/条，不含通信费)，你确定要获取吗？";
	public static String confirmDoubleExpText="只需2元便可在游戏战斗中获得双倍的经验，永久有效，发送短信秘籍1条(2元/条，不含通信费)，你确定要获取吗？";
	public static String confirmGodGearText="只需2元即可获得萧天凡专用的神器类限量超强套装，马上装备，发送短信秘籍1条(2元/条，不含通信费)，你确定要获取吗？";
	public static String confirmBlueGearText="只需2元即可获得蓝裙专用的神器类限量超强套装，马上装备，发送短信秘籍1条(2元/条，不含通信费)，你确定要获取吗？";
	public static String confirmForestGearText="只需2元即可获得林依莲专用的神器类限量超强套装，马上装备，发送短信秘籍1条(2元/条，不含通信费)，你确定要获取吗？";
	public static int exchangeSilverAmount=3000;
	/**
	 * Built once at class load, so changing exchangeSilverAmount later does not change this text,
	 * which keeps showing 3000.
	 */
	public static String exchangeSilverText="只需2元便可兑换"+exchangeSilverAmount+"银两，发送短信秘籍"+1+"条("+2+"元/条，不含通信费)，你确定要获取吗？";
	public static String confirmChainLevelText="只需2元所有参与队伍中角色的等级连升2级，发送短信秘籍1条(2元/条，不含通信费)，你确定要获取吗？";
	public static String confirmReviveText="只需2元全体复活，所有属性恢复100％，并奖励所有角色提升1个等级，发送短信秘籍1条(2元/条，不含通信费)，你确定要获取吗？";
	public static String confirmKillAllText="只需2元立即消灭所有敌人，发送短信秘籍1条(2元/条，不含通信费)，你确定要获取吗？";
	public static String confirmTrainingText="只需2元即可进入训练场，发送短信秘籍1条(2元/条，不含通信费)，你确定要获取吗？";
	public static String sendingText="发送中...";
	public static String sendFailedText="发送失败,请重试！";
	public static String fetchSuccessText="获取成功！";



	public static final int levelTable[][]={{41,5,59,77,23},{47,11,65,83,29},{53,17,71,89,35}};
      /**
       * Because the array is final, the static block below must assign it exactly once.
       */
      public static final String battleMenuItems[];

      static {
            battleMenuItems = new String[] {"攻击", "技能", "自动", "物品", "逃跑", "秒杀" };
      }
}
