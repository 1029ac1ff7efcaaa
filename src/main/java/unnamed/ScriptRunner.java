package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ScriptRunner {
    /** 当前脚本状态 */
    static int state;

    /** 已装入的脚本命令列表 */
    static ObjectList objects;
    /** 当前正在执行命令的索引 */
    int lineIndex;
    /** 当前运行脚本的文件名 */
    static String scriptName;
    /** 当前运行变量的名字列表 */
    static String[] varNames;
    /** 当前运行的变量数目 */
    static int varCount;
    /** 当前运行变量的值列表 */
    static int[] varValues;

    /**
     * GameCanvas对象
     */
    GameCanvas game;
    /**
     * 显示提示指令附带的标志
     */
    boolean lastCondition;
    /**
     * 保存上一次移动时标志变量的值
     */
    boolean savedFlag;

    /** 最近请求加载的脚本包路径 */
    private String currentPath = null;
    /** 已加载脚本的文件路径 */
    String loadedPath = new String("");

    /** 装入时记录的命令数(遇到第一个提示或恢复指令时) */
    int loadLimit;

    /**
     * 挑战等级
     */
    int level;
    int baseHp;
    int baseSpeed;
    int baseAtk;
    int baseDef;
    long arenaReward;

    /** 已加载脚本的资源包 */
    static ResourcePack loadedPack;

    /** 默认脚本资源包 */
    static ResourcePack defaultPack;

    /** 构造脚本执行器 */
    public ScriptRunner(GameCanvas game) {
        this.game = game;
    }

    final void step() {
        if (state != 3)
            return; // 未准备完毕
        if (lineIndex >= objects.size) { // 执行完毕
            state = 5;
            objects.clear();
            loadLimit = 0;
            System.gc();
            return;
        }
        execute((String) objects.get(lineIndex));
        lineIndex++;
    }

    /**
     * 装入指定名字的场景脚本.
     * <p>name不能为null或空字符串
     * 装入完毕后state会变为3
     * @param script     脚本资源包
     * @param name       脚本名
     * @return 是否装入成功
     */
    final boolean runScript(ResourcePack script, String name) {

        loadLimit = 0;

        if (!script.contains(name)) {
            script = defaultPack;
        }
        if (script == defaultPack && !script.contains(name)) {
            System.out.println("没找到脚本：" + name);
            return false;
        }

        state = 4; // 标记正在执行脚本
        if (name == null) {
            return false;
        }
        if (name.trim().length() <= 0) {
            return false;
        }
        scriptName = name;
        byte[] b = script.readEntry(name);

        ByteArrayInputStream bis = new ByteArrayInputStream(b);
        DataInputStream dataInputStream = new DataInputStream(bis);
        objects.clear();
        lineIndex = 0; // 命令索引
        try {
            while (true)// 一直读
            {
                String str = dataInputStream.readUTF();// 取出字符串
                objects.add(str);
                if (str.charAt(0) == '\u0004' || str.charAt(0) == '\u0019') { // 显示提示或恢复游戏指令

                    if (loadLimit == 0) {
                        loadLimit = objects.size;
                    }

                }
            }
        } catch (EOFException e) // 结束时捕获
        {
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (loadLimit == 0) {
            loadLimit = objects.size;
        }

        state = 3; // 标记脚本装入结束

        return true;

    }// method

    /**
     * 执行一条指令.
     * <p>首字符为指令编号，其后为逗号分隔的字段；以':'结尾的行为注释.
     */
    private void execute(String command) {

        // 注释指令

        if (command.charAt(command.length() - 1) == ':') {
            return;
        }

        // 指令区

        switch (command.charAt(0)) {

        case '\0':// 立刻移动至某方格
        {
            moveTo(getIntField(command, 1), getIntField(command, 2));
        }
            break;

        case '\u0001':// 进入会话场景
        {
            game.sceneMode = getIntField(command, 3);
            GameCanvas.faceIcon = getIntField(command, 4);
            enterScene(getField(command, 1),
                    getField(command, 2),
                    game.sceneMode,
                    GameCanvas.faceIcon);
        }
            break;

        case '\u0002':
            game.clearGame(getIntField(command, 1));
            break;

        case '\u0003':
        {
            game.startGame(getField(command, 1), getField(command, 2));
        }
            break;

        case '\u0004':// 显示提示
        {
            int canHide = getIntField(command, 2);
            showMessage(getField(command, 1), canHide, false);
            lastCondition = getBoolField(command, 3);
        }
            break;

        case '\u0005':// 空指令
            break;

        case '\u0006':// 执行另外脚本
        {
            // 保存脚本名
            game.saveName = currentPath;
            // 准备装入新命令
            state = 5;
            runScript(loadedPack, getField(command, 1)); // 装载指定脚本
            lineIndex = -1;

        }
            break;

        case '\u0007':// 设置人物动作
        {
            String name = getField(command, 1);
            Actor actor = findActor(name);
            actor.facing = -1;
            actor.action = (byte) getIntField(command, 2);
            actor.frame = 0;
            actor.stunned = false;
            state = 4;

        }
            break;

        case '\b':// 变量赋值与运算
        {

            String[] operators = { "+", "-", "*", "/", "%" };
            String expression = command.substring(1, command.length());
            final int target = indexOfVar(splitField(expression, 1, "=").trim());
            final int equalsAt = expression.indexOf('=');
            int operatorAt = 0;
            int op = -1;
            for (int i = 0; i < operators.length; i++) {
                operatorAt = expression.indexOf(operators[i]);
                if (operatorAt >= 0) {
                    op = i;
                    break;
                }
            }
            String first = "";
            if (op >= 0) {
                first = expression.substring(equalsAt + 1, operatorAt).trim();
                final String second = expression.substring(operatorAt + 1, expression.length()).trim();

                int firstValue, secondValue;

                if ((firstValue = getVar(first)) == 0) {
                    firstValue = parseInt(first);
                }
                if ((secondValue = getVar(second)) == 0) {
                    secondValue = parseInt(second);
                }

                int result = 0;
                switch (op) {
                case 0:
                    result = firstValue + secondValue;
                    break;
                case 1:
                    result = firstValue - secondValue;
                    break;
                case 2:
                    result = firstValue * secondValue;
                    break;
                case 3:
                    if (secondValue != 0)
                        result = firstValue / secondValue;
                    else
                        System.out.println("cmd error!");
                    break;
                case 4:
                    if (secondValue != 0)
                        result = firstValue % secondValue;
                    else
                        System.out.println("cmd error!");
                    break;
                }
                setVar(varNames[target], result);

            } else {
                first = expression.substring(equalsAt + 1, expression.length()).trim(); // 获得等号右侧
                if (indexOfVar(first) >= 0) { // 右侧是变量

                    setVar(varNames[target], getVar(first)); // 取出右侧变量值再赋给左侧

                } else {
                    // 若右侧不是变量，可以是常量
                    setVar(varNames[target], parseInt(first));
                }
            }
        }
            break;

        case '\t':// 条件不成立时跳转
        {
            // 判断条件
            final int label = getIntField(command, 2);
            if (!evalLogic(getField(command, 1))) {
                // 寻找目标行
                for (int i = lineIndex; i < objects.size(); i++) {
                    final String cmd = (String) objects.get(i);
                    if ((label == 0 && cmd.compareTo(String.valueOf('1')) == 0)
                            || (label > 0 && cmd.compareTo(String.valueOf('1') + label) == 0)) {

                        break;
                    }

                    lineIndex++;
                }
            }
        }
            break;

        case '\n':
            game.openConfirmMenu();
            break;

        case '\u000b':// 脚本结束
            state = 5;
            lineIndex = objects.size(); // 移动到末尾以终止执行
            return;

        case '\f':// 添加角色(有效)
        {
            String file = getField(command, 1);
            int toHead = getIntField(command, 2);
            int targetSite = getIntField(command, 3);
            int head = getIntField(command, 4);
            int body = getIntField(command, 5);
            boolean boss = getBoolField(command, 6);
            boolean die = getBoolField(command, 7);
            String actName = getField(command, 8);
            String nickname = getField(command, 9);
            boolean parts = getBoolField(command, 10);
            addActor(file, toHead, targetSite, head, body, boss, die, actName, nickname, true);
        }
            break;

        case '\r':// 视野偏移
        {
            int moveX = getIntField(command, 1);
            int moveY = getIntField(command, 2);
            int aniMoveStep = getIntField(command, 3);
            setOffset(moveX, moveY, aniMoveStep);
        }
            break;

        case '\u000e':// 设置主角及队员朝向
        {
            GameCanvas.player.setFacing(parseDirection(getField(command, 1).toLowerCase()));
            for (int k = 1; k < GameCanvas.party.size; k++) {
                Actor actor = (Actor) GameCanvas.party.get(k);
                actor.facing = GameCanvas.player.facing;
            }
        }
            break;

        case '\u000f':
        {
            getBoolField(command, 1);
            getIntField(command, 2);
            getBoolField(command, 3);
            break;
        }

        case '\u0010':// 加钱
        {
            final int amount = getIntField(command, 1);
            game.gold += amount;
        }
            break;

        case '\u0011':// 设置角色朝向
        {
            String name = getField(command, 1);
            Actor actor = findActor(name);
            actor.setFacing(parseDirection(getField(command, 2).toLowerCase()));
        }
            break;

        case '\u0012':
        {
            int var = getIntField(command, 1);
            game.loadStage(0);
        }
            break;

        case '\u0013':
        {
            int var = getIntField(command, 1);
            game.unloadStage(0);
        }
            break;

        case '\u0014':// 创建战斗
        {
            game.battle.canFlee = false;
            int type = getIntField(command, 1);
            game.battle.rewardIndex = getIntField(command, 2);
            getField(command, 3);
            getField(command, 4);
            game.battle.pendingText = getField(command, 5);
            game.battle.escortCount = getIntField(command, 6);
            game.battle.fixedReward = getIntField(command, 7);
            game.battle.healAmount = getIntField(command, 8);
            game.battle.specialType = getIntField(command, 9);
            game.battle.specialLimit = getIntField(command, 10);
            game.battle.roundLimit = getIntField(command, 11);
            game.battle.skillChance = getIntField(command, 12);
            if (game.battle.skillChance > 0) {
                // 从第13个字段起读取正数列表
                int count = 0;
                for (boolean more = true; more;) {
                    if (getIntField(command, count + 13) > 0) {
                        count++;
                    } else {
                        more = false;
                    }
                }
                game.battle.skillIds = new int[count];
                for (int i = 0; i < count; i++) {
                    game.battle.skillIds[i] = getIntField(command, i + 13);
                }
            }

            game.battle.enemyPool = new int[game.battle.escortCount];
            for (int i = 0; i < game.battle.escortCount; i++) {
                game.battle.enemyPool[i] = Math.abs(GameCanvas.random.nextInt() % 14) + 3;

            }

            game.battle.enter(type);

        }
            break;

        case '\u0015':// 挑战模式战斗
        {
            game.battle.arenaMode = true;
            game.battle.canFlee = false;

            this.level = getIntField(command, 1);
            int enemyType = (level % 10) + 3;
            game.battle.escortCount = 0;
            if (level == 0) {
                baseHp = 1800;
                baseSpeed = 100;
                baseAtk = 80;
                baseDef = 12;
                arenaReward = 1000;
                game.battle.fixedReward = (int) arenaReward;
                arenaReward = arenaReward * 109 / 100;
            } else {
                baseHp = baseHp * 110 / 100;
                baseSpeed = baseSpeed * 110 / 100;
                baseAtk = baseAtk * 107 / 100;
                baseDef = 12 + (((level - 1) / 5) << 1);
                game.battle.fixedReward = (int) arenaReward;
                if (level < 9)
                    arenaReward = arenaReward * 109 / 100;
                else {
                    arenaReward = arenaReward * 109 / 100 + arenaReward / 10;
                }
            }
            game.battle.enter(enemyType);

        }
            break;

        case '\u0016':// 主角移动
        {
            savedFlag = game.lastFlag;
            if (savedFlag) {
                game.lastFlag = false;
            }
            int move = getIntField(command, 2);// 移动距离
            game.currentId = GameCanvas.player.displayName;
            startMove(parseDirection(getField(command, 1).toLowerCase()), move);
            break;
        }
        case '\u0017':// 设置角色是否有效
        {
            int id = findActorId(getField(command, 1));
            boolean active = getBoolField(command, 2);
            getActor(id).active = active;
        }
            break;

        case '\u0018':
        {
            startStage(getField(command, 1));
        }
            break;

        case '\u0019':// 恢复游戏状态
        {
            restoreState();
        }
            break;

        case '\u001a':
            break;

        case '\u001b':// 创建菜单
        {
            game.count = 2;
            game.pendingMessage = getField(command, 1);
            game.listItems[0] = getField(command, 2);
            game.listItems[1] = getField(command, 3);
            game.listItems[2] = getField(command, 4);
            if (game.listItems[2] != null && !game.listItems[2].equals("")) {
                game.count++;
            }
            game.listItems[3] = getField(command, 5);
            if (game.listItems[3] != null && !game.listItems[3].equals("")) {
                game.count++;
            }
            game.listItems[4] = getField(command, 6);
            if (game.listItems[4] != null && !game.listItems[4].equals("")) {
                game.count++;
            }
            game.openListMenu();
        }
            break;

        case '\u001c':
            break;

        case '\u001d':// 加载脚本资源包
        {
            String fileName = getField(command, 1);
            loadScriptFile(fileName);
        }
            break;

        case '\u001e':// 添加技能
        {
            final byte actorId = (byte) getIntField(command, 1);
            final byte skill = (byte) getIntField(command, 2);
            final boolean c = getBoolField(command, 3);
            learnSkill(actorId, skill);
        }
            break;

        case '\u001f':// 获得物品
        {
            final int itemIndex = getIntField(command, 1);
            final int count = getIntField(command, 2);
            final boolean itemsFound = getBoolField(command, 3);

            if (itemIndex > 0) {
                addItem(itemIndex, count, itemsFound);
            } else {
                addPotion(itemIndex, itemsFound);
            }
        }
            break;

        case ' ':// 添加角色
        {
            String name = getField(command, 1);
            int type = getIntField(command, 2);
            int facing = getIntField(command, 3);
            int tileX = getIntField(command, 4);
            int tileY = getIntField(command, 5);
            boolean inParty = getBoolField(command, 6);
            boolean moved = getBoolField(command, 7);
            String actorScript = getField(command, 8);
            String nickname = getField(command, 9);
            boolean active = getBoolField(command, 10);
            addActor(name, type, facing, tileX, tileY, inParty, moved, actorScript, nickname, false);
        }
            break;

        case '!':// 附加金钱
        {

            final int amount = getIntField(command, 1);
            addMoney(amount, true);
        }
            break;

        case '"':
        {
            int mode = getIntField(command, 1);
            game.hud.mode = mode;
            int max = getIntField(command, 2);
            game.hud.showEquipMenu();
            break;
        }
        case '#':

            break;

        case '$':// 播放音乐
        {
            final String path = getField(command, 1);
            if (!path.equals(GameCanvas.mainMusicPath)) {
                GameCanvas.mainMusicPath = path;
                if (GameCanvas.volume > 0) {
                    GameCanvas.playMusic();
                }
            }
            break;
        }

        case '%':// 队员加经验
        {
            for (int i = 0; i < GameCanvas.party.size(); i++) {
                int type = ((Actor) GameCanvas.party.get(i)).typeId;
                game.levelStartExp[type] = game.heroExperience[type] = game.levelStartExp[type] + GameCanvas.expForLevel(type);
                if (GameCanvas.unitLevel[type] < 50) {
                    game.levelUpUnit(type);

                }
            }
            break;
        }

        case '&':// 队员恢复
        {
            for (int i = 0; i < GameCanvas.party.size(); i++) {
                int type = ((Actor) GameCanvas.party.get(i)).typeId;
                GameCanvas.heroHp[type] = GameCanvas.heroMaxHp[type];
                GameCanvas.heroMp[type] = GameCanvas.heroMaxMp[type];
            }
            break;
        }

        case '\'':// 空白提示
        {
            int timeout = getIntField(command, 1);
            if (timeout <= 0)
                timeout = 1000;
            showMessage("", timeout, false);
            break;
        }

        case '(':// 删除角色
        {
            String name = getField(command, 1);
            removeActor(name);
            break;
        }

        case ')':// 角色移动
        {
            savedFlag = game.lastFlag;
            if (savedFlag) {
                game.lastFlag = false;
            }
            game.currentId = getField(command, 1);
            int move = getIntField(command, 3);
            int dir = parseDirection(getField(command, 2).toLowerCase());
            startMove(dir, move);
        }
            break;

        case '*':// 删除当前指向的角色
        {
            String key = getField(command, 1);
            if (key.equals(game.hoverKey)) {
                removeActor(key);
            }
            break;
        }

        case '+':// 设置当前操作角色
        {
            savedFlag = game.lastFlag;
            if (savedFlag) {
                game.lastFlag = false;
            }
            game.currentId = getField(command, 1);
        }
            break;

        case '4':
        {
            final int index = getIntField(command, 1);
            boolean joins = getBoolField(command, 2);
            setInParty(index, joins);
        }
            break;

        case '5':// 设置敌兵组
        {
            final int level = getIntField(command, 1);
            game.battle.enemyLevel = level;
            final int count = getIntField(command, 2);
            game.battle.enemyPool = new int[count];
            for (int k = 0; k < count; k++) {
                game.battle.enemyPool[k] = getIntField(command, k + 3);
            }
        }
            break;

        case '6':
        {
            game.lastFlag = getBoolField(command, 1);
            game.spawnBase = getIntField(command, 2);
            game.spawnRange = getIntField(command, 3);
        }
            break;

        case '>':
            game.map.displayMode = getIntField(command, 1);
            break;

        case 'A':// 天气效果
        {
            game.weatherType = getIntField(command, 1);
            game.particleCount = getIntField(command, 2);
            game.weatherFrames = null;
            if (game.weatherType > 0) {
                if (game.weatherType == 1) {
                    game.weatherFrames = new Image[2];
                    game.weatherFrames[0] = defaultPack.loadImage("/rain1.png");
                    game.weatherFrames[1] = defaultPack.loadImage("/rain2.png");
                } else {
                    game.weatherFrames = new Image[3];
                    for (int i = 0; i < 3; i++) {
                        game.weatherFrames[i] = defaultPack.loadImage("/snow" + (i + 1) + ".png");
                    }
                }
            }
        }
            break;

        case 'B':
        {
            int questId;
            if ((questId = getIntField(command, 1)) < 100)
            {

                game.questIds[0] = questId;

                if (game.questCount == 0) {

                    game.questCount = 1;
                }
            } else
            {
                game.questIds[game.questCount] = questId;
                game.questCount++;
            }
        }
            break;

        case 'C':
        {
            // 删除指定值，后面的值前移
            int questId = getIntField(command, 1);

            for (int i = 0; i < game.questIds.length; i++) {
                if (game.questIds[i] == questId) {
                    for (int n = i; n < game.questIds.length - 1; n++) {
                        game.questIds[n] = game.questIds[n + 1];
                    }
                    game.questCount--;
                    break;
                }
            }

        }
            break;

        case 'D':
        {
            int index = getIntField(command, 1);
            int finalI = GameCanvas.party.size() - 1;

            index += finalI;
            int direction = parseDirection(getField(command, 2).toLowerCase());
            ((Actor) GameCanvas.actors.get(index)).facing = (byte) direction;
            ((Actor) GameCanvas.actors.get(index)).centerX = getIntField(command, 3);
        }
            break;

        case 'K':
        {
            game.bonusValue = getIntField(command, 1);
            game.effectStep = 0;
            game.animating = true;
        }
            break;

        case 'M':
            game.addSprite(getField(command, 1), getIntField(command, 2), getIntField(command, 3),
                    getIntField(command, 4), getIntField(command, 5));
            break;

        case 'O':
        {
            game.flashColor = getIntField(command, 1);
            if (game.flashColor != -1) {
                game.flashing = true;
            } else {
                game.flashing = false;
            }
        }
            break;

        case 'P':// 视野移向角色
        {
            centerOn(getField(command, 1), getIntField(command, 2));
        }
            break;

        case 'Q':// 删除技能
        {
            byte actorId = (byte) getIntField(command, 1);
            byte skill = (byte) getIntField(command, 2);
            final boolean c = getBoolField(command, 3);
            forgetSkill((byte) actorId, skill);
        }
            break;

        case 'R':// 减少道具
        {
            reduceItem(getIntField(command, 1), getIntField(command, 2));
        }
            break;

        case 'S':
            setInParty(getIntField(command, 1), getBoolField(command, 2), getIntField(command, 3));
            break;

        case 'T':
        {
            final int unit = getIntField(command, 1);
            GameCanvas.unitLevel[unit] = getIntField(command, 2);
            game.recalcUnit(unit);
        }
            break;

        case 'U':
        {
            int actorId = getIntField(command, 1);
            int flag = getIntField(command, 2);
            runItemAction(actorId, flag);
        }
            break;

        default:
            break;
        }
    }// method

    /**
     * 将方向字符串转换为方向值
     *
     * @param dir 方向字符串
     * @return 方向值，无法识别时为1
     */
    private static int parseDirection(String dir) {
        int result = 1;
        if (dir.compareTo("u") == 0) {
            result = 0;
        } else if (dir.compareTo("r") == 0) {
            result = 3;
        } else if (dir.compareTo("l") == 0) {
            result = 2;
        } else if (dir.compareTo("d") == 0) {
            result = 1;
        } else if (dir.compareTo("4") == 0) {
            result = 4;
        } else if (dir.compareTo("5") == 0) {
            result = 5;
        } else if (dir.compareTo("6") == 0) {
            result = 6;
        } else if (dir.compareTo("7") == 0) {
            result = 7;
        } else if (dir.compareTo("8") == 0) {
            result = 8;
        }
        return result;
    }

    /**
     * 判断条件是否成立
     *
     * @param condition 如"6=8"
     * @return 条件是否成立
     */

    private static boolean evalCondition(String condition) {
        String[] operators = { "<", "=", ">", "!", "]", "[" };
        int op = 0;
        int operatorAt = 0;
        for (int i = 0; i < operators.length; i++) {
            operatorAt = condition.indexOf(operators[i]);
            if (operatorAt >= 0) {
                op = i;
                break;
            }
        }
        if (operatorAt < 0) {
            return false;
        }
        final int left = getVar(condition.substring(0, operatorAt));
        int right = getVar(condition.substring(operatorAt + 1, condition.length()));
        if (getVar(condition.substring(operatorAt + 1, condition.length())) == 0) {
            right = parseInt(condition.substring(operatorAt + 1, condition.length()));
        }

        switch (op) {
        case 0:
            return left < right ? true : false;

        case 1:
            return left == right ? true : false;

        case 2:
            return left > right ? true : false;

        case 3:
            return left != right ? true : false;

        case 4:// >=
            return left >= right ? true : false;

        case 5:// <=
            return left <= right ? true : false;

        default:
            return true;
        }
    }

    private boolean evalLogic(String conditionAll) {
        final int markA = conditionAll.indexOf("&&");
        final int markO = conditionAll.indexOf("||");
        String beginStr = "";
        String endStr = "";
        if (markA > 0) {
            beginStr = conditionAll.substring(0, markA).trim();
            endStr = conditionAll.substring(markA + 2, conditionAll.length()).trim();
        }
        if (markO > 0) {
            beginStr = conditionAll.substring(0, markO).trim();
            endStr = conditionAll.substring(markO + 2, conditionAll.length()).trim();
        }
        if (markA > 0 && markO < 0) {
            if (evalCondition(beginStr) && evalCondition(endStr)) {
                return true;
            }
            return false;
        }
        if (markO > 0) {
            if (evalLogic(beginStr) || evalLogic(endStr)) {
                return true;
            }
            return false;
        }
        return evalCondition(conditionAll);
    }

    /**
     * 返回变量在变量列表中的索引，用于判断变量是否已有定义
     *
     * @param varName 变量名(String)
     * @return 变量在varNames中的索引,为负数则无此变量
     */
    private static int indexOfVar(String varName) {
        for (int i = 0; i < varCount; i++) {
            try {
                if (varNames[i].toLowerCase().toString().compareTo(varName.toLowerCase()) == 0)
                {
                    return i;
                }
            } catch (Exception e) {
            }
        }

        return -1;

    }// method

    /**
     * 取得变量的值
     *
     * @param varName 变量名
     * @return 变量的值
     */
    static int getVar(String varName) {
        if (varName.toLowerCase().equals("screenw"))
            return GameConstants.screenWidth;
        if (varName.toLowerCase().equals("screenh"))
            return GameConstants.screenHeight;
        for (int i = 0; i < varCount; i++) {
            if (varNames[i].toLowerCase().compareTo(varName.toLowerCase()) == 0) {
                return varValues[i];
            }
        }

        return 0;

    }// method

    /**
     * 取指令中的第index个字段，字段之间由","分隔
     *
     * @param command 指令字符串(首字符为指令编号)
     * @param index   指定第几个字段，小于等于0则返回null
     * @return 第index个字段
     */
    private static String getField(String command, int index) {
        try {
            String fields = command.substring(1, command.length()).trim();
            if (fields.length() <= 0)
                return null;
            String terminated = fields + ",";
            return splitField(terminated, index, ",");
        } catch (Exception e) {
            return null;
        }

    }

    private boolean getBoolField(String command, int fieldIndex) {
        try {
            String field = getField(command, fieldIndex);
            if (field.toLowerCase().compareTo("true") != 0)
                return false;
            else
                return true;
        } catch (Exception e) {
            return false;
        }
    }

    private int getIntField(String command, int fieldIndex) {
        String field = null;
        if (GameCanvas.isChecksum3Bad())
            return 0;
        try {
            field = getField(command, fieldIndex).trim();

            int index = indexOfVar(field);
            if (index >= 0) {
                return getVar(field);
            }
            return parseInt(field);

        } catch (Exception e) {
            return 0;
        }

    }

    /**
     * 设置变量的值
     *
     * @param varName  变量名
     * @param varValue 变量的值
     */
    static void setVar(String varName, int varValue) {
        try {
            varValues[indexOfVar(varName)] = varValue;

        } catch (Exception e) {
            return;
        }
    }

    /**
     * 设置当前脚本的状态
     *
     * @param newState
     */
    static void setState(int newState) {
        state = newState;
    }

    /**
     * 取字段
     *
     * @param text
     * @param index
     * @return 取指定索引的文本段
     */
    private static String splitField(String text, int index, String sep) {
        // 段编号应大于零
        if (index <= 0)
            return null;
        int start = 0, end = 0;
        for (int i = 0; i < index; i++) {
            if (i == 0)
                start = end;
            else
                start = end + sep.length();
            if (start >= text.length()) {
                return null;
            }
            end = text.indexOf(sep, start);
        }
        if (end == -1)
            return text.substring(start);
        else
            return text.substring(start, end);
    }

    /**
     * 取整
     *
     * @param text
     * @return 字符串代表的整数，如有无法解析的字符则返回 0
     */
    private static int parseInt(String text) {
        try {
            return Integer.valueOf(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /** 切换脚本资源包，路径未变时不重新加载 */
    private boolean loadScriptFile(String path) {

        if (GameCanvas.isChecksum9Bad())
            return false;

        currentPath = path;
        if (loadedPath.compareTo(path) == 0) {
            return true;
        }
        GameCanvas.releaseResources();
        loadedPack = null;
        System.gc();
        loadedPath = path;
        loadedPack = new ResourcePack(path); // 指定路径创建新的ResourcePack对象
        state = 3;

        return true;

    }

    private void startStage(String name) {
        GameCanvas.screenState = 16;
        GameCanvas.busy = false;
        if (GameCanvas.player != null) {
            GameCanvas.player.hitWidth = 1;
        }
        game.currentName = name;
        GameCanvas.globalTick = 0;
        game.elapsedTicks = 0;
    }

    /** 恢复游戏现场 */
    private void restoreState() {
        if (GameCanvas.isChecksum9Bad())
            return;

        if (game.isNewGame) {
            game.isNewGame = false;
            GameCanvas.viewOffsetX = game.savedMapX;
            GameCanvas.viewOffsetY = game.savedMapY;
            game.cameraX = game.savedCameraX;
            game.cameraY = game.savedCameraY;
            GameCanvas.player.x = game.savedPlayerX;// 刷新人物坐标
            GameCanvas.player.y = game.savedPlayerY;
            GameCanvas.player.facing = game.savedDirection;
            // 改变跟随对象的位置
            for (int k = 1; k < GameCanvas.party.size; k++) {
                Actor follower = (Actor) GameCanvas.party.get(k);
                follower.x = GameCanvas.player.x;
                follower.y = GameCanvas.player.y;
                follower.facing = GameCanvas.player.facing;
            }
            // 重置历史位置
            for (int i = 0; i < game.recentPositions.length; i++) {
                game.recentPositions[i][0] = GameCanvas.player.x;
                game.recentPositions[i][1] = GameCanvas.player.y;
                game.recentPositions[i][2] = GameCanvas.player.facing;
            }
        }
        game.elapsedTicks = 0;

        // 变量值为1时改为2
        if (getVar("R1") == 1)
            setVar("R1", 2);
        if (getVar("R2") == 1)
            setVar("R2", 2);

        GameCanvas.screenState = 18;
    }

    /** 移动(立刻)至某方格 */
    private void moveTo(int mapX, int mapY) {

        GameCanvas.player.x = mapX * game.map.tileWidth;
        GameCanvas.player.y = mapY * game.map.tileHeight;
        for (int k = 1; k < GameCanvas.party.size; k++) {
            Actor follower = (Actor) GameCanvas.party.get(k);
            follower.x = GameCanvas.player.x;
            follower.y = GameCanvas.player.y;
            follower.facing = GameCanvas.player.facing;
        }
        for (int i = 0; i < game.recentPositions.length; i++) {
            game.recentPositions[i][0] = GameCanvas.player.x;
            game.recentPositions[i][1] = GameCanvas.player.y;
            game.recentPositions[i][2] = GameCanvas.player.facing;
        }
        game.centerView();
        game.map.dirty = true;

    }// method

    /**
     * 进入会话场景
     *
     * @param title         对话者名称
     * @param text          对话文本
     * @param expand        展开类型
     * @param returnAddress 小于0时进入交互界面
     */
    final void enterScene(String title, String text, int expand, int returnAddress) {

        GameCanvas.canDrag = false;
        game.dialogueLine = 0;
        game.charsShown = 0;
        game.promptVisible = false;
        game.actionName = title;
        Actor speaker;
        if ((speaker = findActor(title)) != null && GameCanvas.speakerImage == null) {
            GameCanvas.speakerImage = GameCanvas.loadImage("/head_" + speaker.typeId + ".png");
        }
        // 保存文字内容
        GameCanvas.lines = GameCanvas.wrapText(text, GameConstants.screenWidth - game.textMargin);
        if (returnAddress >= 0) {// 会话
            GameCanvas.screenState = 8;

        } else {// 交互
            GameCanvas.screenState = 15;
            BattleScreen.state = 14;
        }

        if (expand < 2)
            game.animStep = 0;// 展开类型
        game.paused = false;// 停止标志
        setState(4);

    }// method

    /**
     * 初始化提示窗口
     *
     * @param text     显示的内容
     * @param hideTime 隐藏时间
     * @param flag     未使用
     */
    final void showMessage(String text, int hideTime, boolean flag) {

        GameCanvas.mode = GameCanvas.screenState;
        game.messageTimeout = hideTime;
        game.messageElapsed = 0;
        lastCondition = false;
        GameCanvas.messageLines = GameCanvas.wrapText(text, GameConstants.screenWidth - game.wrapMargin);
        game.activeMenu = new ItemList(GameCanvas.messageLines, 8,
                ((GameConstants.screenHeight - GameCanvas.messageLines.length * 17) / 2),
                GameCanvas.messageLines.length, 1, (GameCanvas.panelWidth - game.textMargin), (byte) 0);

        if (hideTime <= 0) {
            game.activeMenu.showMoreBelow = true; // 添加箭头
        }
        game.activeMenu.enabled = false; // 菜单停用
        game.activeMenu.readOnly = true; // 菜单为只读
        game.activeMenu.focus();
        game.activeMenu.centerVertically();
        game.activeMenu.centerHorizontally();
        GameCanvas.screenState = 10;

        setState(4);

    }

    private void startMove(int direction, int distance) {

        game.moveDirection = direction;
        game.stepsTaken = 0;
        final int speed = findActor(game.currentId).speed;
        findActor(game.currentId).facing = (byte) direction;
        game.moveSteps = distance * game.map.tileWidth / speed;
        GameCanvas.scriptedMove = true;

        setState(4); // 准备执行移动

    }

    /**
     * 添加钱(可显示提示)
     *
     * @param gold    金额
     * @param display 是否显示提示
     */
    final void addMoney(int gold, boolean display) {
        if (GameCanvas.isChecksum9Bad())
            return;
        game.gold += gold;
        // 显示获得的银两
        if (display)
            showMessage("获得：" + String.valueOf(gold) + "银两", 1000, false);
    }

    /**
     * 添加角色
     *
     * @return 新角色
     */
    final Actor addActor(String name, int type, int facing, int tileX, int tileY, boolean inParty,
            boolean moved, String actorScript, String nickname, boolean active) {
        setState(4);
        Actor actor;
        actor = new Actor(type);
        if (facing < 4) {
            actor.facing = (byte) facing;
        } else {
            actor.action = (byte) facing;
            actor.frame = 0;
            actor.actionTimer = 0;
            actor.stunned = false;
            actor.facing = -1;
        }
        actor.displayName = name;
        actor.active = active;
        actor.dead = inParty;
        actor.moved = moved;
        actor.name = actorScript;

        actor.x = tileX * game.map.tileWidth;
        actor.y = tileY * game.map.tileHeight;
        // 读档时与主角位置重叠(左上,左下,右下,右上)则调整位置
        if (game.isNewGame && (actor.containsPoint(game.savedPlayerX, game.savedPlayerY)
                || actor.containsPoint(game.savedPlayerX, game.savedPlayerY + GameCanvas.player.animation.height)
                || actor.containsPoint(game.savedPlayerX + GameCanvas.player.animation.width,
                        game.savedPlayerY + GameCanvas.player.animation.height)
                || actor.containsPoint(game.savedPlayerX + GameCanvas.player.animation.width,
                        game.savedPlayerY))) {
            actor.y += game.map.tileHeight;
            if (!game.canPlace(actor)) {
                actor.y -= game.map.tileHeight << 1;
                if (!game.canPlace(actor)) {
                    actor.x += game.map.tileWidth;
                    if (!game.canPlace(actor)) {
                        actor.x -= game.map.tileWidth << 1;
                    }
                }
            }
        }
        if (inParty) {
            if (type == 1) {
                if (getVar("R1") == 0) {
                    setVar("R1", 1);
                }
            } else if (type == 2) {
                if (getVar("R2") == 0) {
                    setVar("R2", 1);
                }
            }
        }
        GameCanvas.actors.add(actor);
        if (actor.dead) {
            GameCanvas.party.add(actor);
        }
        setState(3);
        return actor;
    }

    /**
     * 设置视野偏移
     *
     * @param dx    X方向偏移
     * @param dy    Y方向偏移
     * @param speed 偏移速度
     */
    private void setOffset(int dx, int dy, int speed) {
        GameCanvas.canDrag = false;
        GameCanvas.busy = true;
        game.moveX = dx;
        game.moveY = dy;
        game.moveStep = speed;
        GameCanvas.screenState = 11;
        setState(4); // 准备执行移动指令
    }

    /**
     * 视野移向角色
     *
     * @param name 角色名
     * @param speed 移动步数
     */
    private void centerOn(String name, int speed) {
        Actor actor = findActor(name);
        // 新位置偏移量计算
        int dx = actor.x + actor.animation.width / 2 - GameConstants.screenWidth / 2;
        int dy = actor.y + actor.animation.height / 2 - GameConstants.screenHeight / 2;
        // X轴边界限制
        if (dx > game.map.mapWidth - GameConstants.screenWidth)
            dx = game.map.mapWidth - GameConstants.screenWidth;
        if (dx < 0)
            dx = 0;
        // Y轴边界限制
        if (dy > game.map.mapHeight - GameConstants.screenHeight)
            dy = game.map.mapHeight - GameConstants.screenHeight;
        if (dy < 0)
            dy = 0;

        dx = (dx + GameCanvas.viewOffsetX) / speed;
        dy = (dy + GameCanvas.viewOffsetY) / speed;

        if (dx != 0 || dy != 0) {
            setOffset(dx * speed, dy * speed, speed);
        }

    }// method

    /**
     * 删除角色
     *
     * @param name 角色名
     */
    private void removeActor(String name) {
        game.focusIndex = -1;
        // 从地图中删除
        for (int i = 1; i < GameCanvas.actors.size; i++) {
            final Actor actor = (Actor) GameCanvas.actors.get(i);
            if (actor.displayName.equals(name)) {
                GameCanvas.actors.remove(i);
                // 当该类型对象不存在时，销毁图片
                for (int j = 1; j < GameCanvas.actors.size; j++) {
                    Actor other = (Actor) GameCanvas.actors.get(j);
                    if (actor.typeId == other.typeId)
                        return;
                }
                actor.releaseAnimation();
            }
        }
    }

    final void learnSkill(byte actorId, byte skill) {
        if (game.skillRefs[actorId][skill] == 0) {
            int index = game.battle.skillCounts[actorId];
            index++;
            if (index < game.battle.skillSlots[actorId].length) {
                game.battle.skillSlots[actorId][index] = skill;
                game.battle.skillCounts[actorId]++;
            }
            // 显示提示
            if (game.inBattle && game.dataSize != 8) {
                BattleScreen.pendingMessages.add(getActor(actorId).displayName + "掌握技能：" + GameCanvas.skillNames2[skill]);
            }
            game.skillRefs[actorId][skill] = 1;
        }
    }

    // 删除技能
    private void forgetSkill(byte actorId, byte skill) {
        byte maxSkillIndex = game.battle.skillCounts[actorId];
        int i = 0;
        for (; i <= maxSkillIndex; i++) {// 遍历角色全部技能
            if (game.battle.skillSlots[actorId][i] == skill) {
                game.skillRefs[actorId][skill] = 0;
                game.battle.skillCounts[actorId]--;
                break;
            }
        }
        for (int j = i; j <= maxSkillIndex; j++) {
            if (j == maxSkillIndex) {
                game.battle.skillSlots[actorId][j] = -1;
            } else {
                game.battle.skillSlots[actorId][j] = game.battle.skillSlots[actorId][j + 1];
            }
        }
    }

    /**
     * 增加道具(上限20)
     *
     * @param itemIndex  道具索引
     * @param count      添加数目
     * @param announce   是否显示提示
     */
    final void addItem(int itemIndex, int count, boolean announce) {
        if (itemIndex >= 0 && itemIndex < GameCanvas.itemCounts.length) {
            if (GameCanvas.itemCounts[itemIndex] < 20 - count) {
                GameCanvas.itemCounts[itemIndex] += count;
            } else {
                GameCanvas.itemCounts[itemIndex] = 20;
            }
            if (announce) {
                showMessage("获得：" + GameCanvas.itemNames[itemIndex], 0, false);
            }
        }
    }

    /**
     * 增加第0种道具一个(上限20)
     *
     * @param itemIndex  未用参数
     * @param announce   是否显示提示
     */
    private void addPotion(int itemIndex, boolean announce) {
        if (0 < GameCanvas.itemCounts.length) {
            if (GameCanvas.itemCounts[0] < 20) {
                GameCanvas.itemCounts[0]++;
            }
            if (announce) {
                showMessage("获得：" + GameCanvas.itemNames[0], 1000, false);
            }
        }
    }

    /**
     * 减少道具
     *
     * @param itemIndex  道具参数
     * @param count      减少数目
     */
    private static void reduceItem(int itemIndex, int count) {
        if (GameCanvas.itemCounts[itemIndex] < count) {
            GameCanvas.itemCounts[itemIndex] = 0;
            return;
        }
        GameCanvas.itemCounts[itemIndex] -= count;
    }

    /**
     * 清除角色装备或应用绑定
     *
     * @param itemIndex  角色参数
     * @param opType     操作类型 0-清除装备 非0-应用绑定
     */
    private void runItemAction(int itemIndex, int opType) {
        if (opType == 0) {
            for (int i = 0; i < GameCanvas.rowCount; i++) {
                // 清除该角色所有装备
                final byte skillIndex = GameCanvas.equipIds[itemIndex][i];
                game.applyItem(itemIndex, skillIndex, -1);
                GameCanvas.equipIds[itemIndex][i] = -1;
                reduceItem(skillIndex, 1);
            }
        } else {
            game.applyBindings(itemIndex);
        }
        return;
    }

    private static int findIndex(int compare, int whichArr) {
        ObjectList actors = GameCanvas.actors;
        if (whichArr == 0)
            actors = GameCanvas.party;

        for (int i = 0; i < actors.size; i++) {

            if (compare == ((Actor) actors.get(i)).typeId) {
                return i;
            }
        }
        return -1;
    }

    private static int findActorId(String name) {
        for (int i = 0; i < GameCanvas.actors.size; i++) {
            if (name.equals(((Actor) GameCanvas.actors.get(i)).displayName)) {
                return ((Actor) GameCanvas.actors.get(i)).typeId;
            }
        }
        return -1;
    }

    static Actor getActor(int num) {
        if (num < 0)
            return null;
        try {
            for (int i = 0; i < GameCanvas.actors.size; i++) {
                if (((Actor) GameCanvas.actors.get(i)).typeId == num) {
                    return (Actor) GameCanvas.actors.get(i);
                }
            }
        } catch (Exception e) {
            return null;

        }
        return null;
    }

    static Actor findActor(String name) {
        for (int i = 0; i < GameCanvas.actors.size; i++) {
            if (((Actor) GameCanvas.actors.get(i)).displayName.equals(name)) {
                return (Actor) GameCanvas.actors.get(i);
            }
        }
        return null;
    }

    private void setInParty(int id, boolean joins, int level) {
        if (joins) {
            int size;
            int index = findIndex(id, 1);
            if (index < 0) {
                return;
            }
            Actor actor = (Actor) GameCanvas.actors.get(index);
            actor.dead = true;
            if ((size = GameCanvas.party.size) > 1) {
                if (((Actor) GameCanvas.party.get(size - 1)).typeId > actor.typeId) {
                    Actor last = (Actor) GameCanvas.party.get(size - 1);
                    GameCanvas.party.remove(size - 1);
                    GameCanvas.party.add(actor);
                    GameCanvas.party.add(last);
                } else {
                    GameCanvas.party.add((Actor) GameCanvas.actors.get(index));
                }
            } else {
                GameCanvas.party.add((Actor) GameCanvas.actors.get(index));
            }
            GameCanvas.unitLevel[id] = level;
            setVar("R" + id, 2);
            game.recalcUnit(id);
        } else {
            int index;

            if ((index = findIndex(id, 0)) < 0) {
                return;
            }
            GameCanvas.party.remove(index);
            int actorIndex = findIndex(id, 1);
            ((Actor) GameCanvas.actors.get(actorIndex)).dead = false;
            ((Actor) GameCanvas.actors.get(actorIndex)).moved = false;
            setVar("R" + id, 0);
        }

        // 人物跟随
        for (int k = 1; k < GameCanvas.party.size; k++) {
            Actor follower = (Actor) GameCanvas.party.get(k);
            follower.x = game.recentPositions[k << 2][0];
            follower.y = game.recentPositions[k << 2][1];
            follower.facing = (byte) game.recentPositions[k << 2][2];
        }
    }

    private void setInParty(int type, boolean joins) {
        if (GameCanvas.isChecksum9Bad())
            return;

        setInParty(type, joins, GameCanvas.unitLevel[type]);

    }

}
