/*
 * Runs a turn-based battle. enter builds ally Units from the party and enemy Units from a boss
 * type or the enemy pool. After that, update (once per frame) and paint both switch on the static
 * state byte. In state 0 each living unit's gauge fills by agility or speed until one passes the
 * ready line, which opens the command menu, an auto attack or an enemy turn. Damage is computed
 * before the animation and applied by finishAction afterwards, which can set battleOver so that
 * the next state-0 frame calls showResult. Hero HP, MP, stats and levels live in static GameCanvas
 * arrays indexed by unit type; buffs are added to them and later subtracted back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen
{
    private int spareX = 0;
    private int spareY = 0;
    /**
     * Current battle state, read by update, paint and onKey. Most changes go through setState,
     * which also records previousState and zeroes tick. enter, reset and the end of the state-16
     * dialog write the field directly and skip both of those steps.
     */
    static byte state;
    /**
     * State before the last setState call. handleTargetKey uses it to tell whether target choice
     * came from the command menu (1) or the skill menu (6), so back and confirm keys return to or
     * continue the right flow.
     */
    private static byte previousState;
    /**
     * Screen anchor per enemy slot, with [slot][0] as x and [slot][1] as y. It must be filled
     * before enter, which copies it into the enemy Units; melee walks later return units to these
     * points.
     */
    static int[][] enemyPositions = null;
    /**
     * Same layout for ally slots. The melee step math divides by the x gap between an ally anchor
     * and an enemy anchor less the enemy width, so allies are expected to stand to the right of
     * the enemies.
     */
    static int[][] playerPositions = null;
    /**
     * Known skill ids per unit type, in menu order. skillCounts holds the index of the last valid
     * entry, so showSkillMenu lists skillCounts + 1 names, and a negative count leaves the name
     * list null.
     */
    byte[][] skillSlots = new byte[3][40];
    byte[] skillCounts = new byte[3];
    // Target kind of the current skill, taken from skillTable column 1
    private byte targetKind;
    /**
     * Row of skillTable for the action in progress. The skill menu sets it for allies and
     * enemyTurn sets it for enemies; tickSkill, paintEffects and paint read it while the effect
     * plays.
     */
    int skillId;
    private boolean entering = false;
    private final boolean[] enemiesAreHit = new boolean[3];
    /**
     * False marks a fixed battle. enter then makes enemy 0 the battleType unit plus escortCount
     * random ones and sets a 25 percent heal threshold, and onAction refuses to flee. cleanup sets
     * it back to true.
     */
    boolean canFlee = true;
    private boolean victory;
    /**
     * Arena battles take enemy 0's stats from game.data and pick enemy skill damage by
     * game.data.level. They pay no money and grant no rewardIndex item.
     */
    boolean arenaMode;
    private boolean critical;
    /**
     * Turned on by enter; the enemy HP bars in paint are drawn only while it is set.
     */
    static boolean showNumbers;
    private boolean healing;
    /**
     * Set when the last enemy or last ally falls, when roundLimit is reached, or by winBattle. The
     * next state-0 update sees it and opens the result screen instead of filling gauges.
     */
    private boolean battleOver;
    /**
     * While set, each ready ally attacks a random living enemy instead of opening the command
     * menu. onKey clears it on key 100006 or -11.
     */
    boolean autoAttack;
    /**
     * While above zero, enemies try ally slot 0 first. decrementCooldowns counts it down on each
     * turn of unit type 0, and reset sets it back to 0.
     */
    private int guardCount;
    /**
     * Index of the acting unit. It is an ally slot during states 1 to 7 and an enemy slot during
     * states 10 to 13, so it must be read against the side that is acting.
     */
    int selectedSlot;
    /**
     * Slot of the current target, into enemies or allies depending on targetKind and state.
     * Multi-target loops overwrite it with each living index, leaving it on the last unit handled.
     */
    private int targetIndex;
    /**
     * Item buff turns left, laid out as [unit type][stat 0..2]. decrementCooldowns counts them
     * down and removes the buff at zero.
     */
    private int[][] buffTurns;
    /**
     * Turns left for skill buffs, such as skill 8's defense raise, with the same layout.
     */
    private int[][] skillBuffTurns;
    /**
     * Exact amount each item buff added to GameCanvas.unitStats, kept so that the same amount can
     * be subtracted when the buff ends.
     */
    private int[][] buffAmount;
    /**
     * Same as buffAmount, for skill buffs. Both amount tables must outlive the turn tables in
     * cleanup, because the stat rollback there reads them.
     */
    private int[][] skillBuffAmount;
    /**
     * Turn gauge per ally slot on a 0..300 scale; 300 marks the ally whose turn it is, and the HUD
     * draws it against 300. After acting it is 150 for a basic attack, 75 for a single-target
     * skill, and 0 for a multi-target skill or a failed flee.
     */
    int[] cooldowns;
    /**
     * Enemy gauges on the same scale. They end at 75 after a basic attack or single-target skill
     * and at 0 after a multi-target skill.
     */
    private int[] enemyCooldowns;
    /**
     * Living allies. enter starts it at party size, and deaths and revives move it. It decides
     * whether heal or revive skills need a target choice.
     */
    private int aliveAllies;
    /**
     * Living enemies among the first enemyCount slots; reaching 0 wins the battle.
     */
    private int aliveEnemies;
    /**
     * Skill ids the boss may use. enemyTurn picks one uniformly and stores its position in
     * pickIndex.
     */
    int[] skillIds;
    /**
     * Position in skillIds of the boss's chosen skill. computeDamage also uses it to pick the
     * damage base for some boss types.
     */
    private int pickIndex;
    /**
     * Number of random escorts beside enemy 0 in fixed battles.
     */
    int escortCount;
    /**
     * Number of enemy slots in use, 1 to 3. Slots past it are not set up for this battle, so loops
     * are bounded by this count rather than by enemies.length.
     */
    private int enemyCount;
    /**
     * Item index granted on victory, or -1 for none. enter sets -1 for random and arena battles.
     */
    int rewardIndex;
    /**
     * Money the boss pays. showResult raises it by 20 percent after each non-arena boss win: 100,
     * then 120, then 144.
     */
    int gold;
    /**
     * Boss heals used so far; heals stop once this reaches specialLimit.
     */
    private int specialUsed;
    /**
     * Percent chance, 1 to 100, that a boss turn uses a skill from skillIds. A value of 0 or less
     * means basic attacks only.
     */
    int skillChance;
    /**
     * Boss heals trigger when HP drops below this percent of max HP.
     */
    private int healThreshold;
    /**
     * HP a boss heal restores. Heals are only considered while this is above zero.
     */
    int healAmount;
    /**
     * A value of 1 lets the boss heal itself with skill 12. A value of 2 uses skill 15 to heal all
     * living enemies whenever any one of them is low.
     */
    int specialType;
    int specialLimit;
    /**
     * Boss turns after which the battle ends; 0 disables the limit.
     */
    int roundLimit;
    private int roundsElapsed;
    /**
     * Experience paid instead of the sum of enemy rewards, when above zero.
     */
    int fixedReward;
    /**
     * Unit type of the boss, or 0 for a random encounter. Enemies of this type run the boss logic
     * in enemyTurn.
     */
    private int battleType;
    /**
     * Value shared across one action. computeDamage or useSkill fills it, paint shows it, and
     * finishAction applies it as damage or healing.
     */
    int damage;
    /**
     * Frames since the last setState. In states 7 and 13, tickSkill also copies the effect frame
     * into it. In state 15 it counts down result pages from 20, 40 or 60.
     */
    private int tick;
    /**
     * Frame count of the current skill effect, from skillTable column 8. update ends the effect
     * once tick passes it.
     */
    private int effectFrames;
    /**
     * True when the action hits every living unit of a side. It decides the loops in paint and
     * finishAction, and the gauge value left afterwards.
     */
    private boolean multiTarget;
    /**
     * Shows the numbers of an ally action over its targets. setState(0) and setState(11) clear it.
     */
    private boolean showDamage;
    /**
     * Shows the numbers of an enemy action: damage over allies, or a heal over enemies.
     */
    private boolean showHealText;
    /**
     * Skill data by id. Column 1 is the target kind, 2 the base MP cost, 3 the base power, 4 the
     * scope (1 means single target), 5 the buff turns, 6 the growth percent, 7 the per-level
     * bonus, and 8 the effect frames.
     */
    static short[][] skillTable;
    /**
     * Name strip with one column per unit type across its width and two rows. The lower row is
     * drawn for the column matching selectedSlot.
     */
    private static Image nameImage;
    int[] enemyPool;
    int enemyLevel;
    /**
     * Rises 2 pixels per update while battle numbers are visible, lifting them. It is zeroed when
     * both number flags are off.
     */
    private int floatOffset;
    static boolean specialItemUsed;
    /**
     * Messages queued for the result screen. showResult turns them into one page and clears the
     * list.
     */
    static ObjectList pendingMessages = new ObjectList(3);
    /**
     * Result pages built by showResult and shown in turn by updateResult.
     */
    private String[] resultLines;
    private String[] rewardLines;
    private String[] levelUpLines;
    /**
     * Script run by updateResult after a boss victory, and after a loss in battle types 8 and 20.
     */
    String pendingText;
    /**
     * Images for the particle burst on an enemy that falls.
     */
    private String[] hitImageNames = {"/h1.png", "/h2.png"};
    /**
     * Three arrow icons side by side, one per buffed stat, shown just above the HUD.
     */
    private Image upImage;
    ItemList commandMenu;
    ItemList skillMenu;
    private ItemList resultMenu;
    /**
     * Three enemy slots shared statically. cleanup resets and nulls the ones in use.
     */
    static Unit[] enemies = new Unit[3];
    /**
     * One Unit per party member, in party order, so slot i matches GameCanvas.party.get(i).
     */
    static Unit[] allies;
    /**
     * Single effect Unit for single-target skills, centred on the target.
     */
    private Unit targetEffect;
    /**
     * One effect Unit per slot of the targeted side, for area skills.
     */
    private Unit[] allEffects;
    /**
     * Projectile Unit for the unit-type-1 ally. enter creates it, and state 3 places it on the
     * target.
     */
    private Unit skillSprite;
    /**
     * Frames the type-1 ally has waited in state 5 before its turn ends.
     */
    private byte returnDelay = 0;
    private final GameCanvas game;
    /**
     * Top of the HUD as last computed by paintHud. The auto-attack hint and the ally taps in
     * onPointer use it.
     */
    private int hintY = 0;
    /**
     * Toggles between 0 and 1 each update in state 2, so the target arrow blinks.
     */
    private byte pauseTicks = 0;

    /**
     * gold begins at 100, the first boss money reward.
     */
    public BattleScreen(final GameCanvas game) {
        this.game = game;
        this.gold = 100;
    }

    /**
     * Starts a battle. type 0 is a random encounter, and any other value is the boss unit type.
     * playerPositions, enemyPositions and a non-empty enemyPool (for random slots) must be ready,
     * and the party must fit the three-slot tables. It saves party positions, builds allies and
     * enemies, starts every gauge at 150 of 300, switches music and screen state, and leaves state
     * 0 so that update starts filling gauges.
     */
    final void enter(final int type) {
        this.game.inBattle = true;
        this.game.keyReleased(0);
        this.entering = false;
        if (BattleScreen.nameImage == null) {
            BattleScreen.nameImage = GameCanvas.loadImage("/name.png");
        }
        if (this.upImage == null) {
            this.upImage = GameCanvas.loadImage("/up.png");
        }
        // cleanup frees the digit images, so each battle reloads any that are missing.
        for (int i = 0; i < GameCanvas.digitImages.length; ++i) {
            if (GameCanvas.digitImages[i] == null) {
                GameCanvas.digitImages[i] = GameCanvas.loadImage("/num1_" + i + ".png");
            }
        }
        BattleScreen.showNumbers = true;
        ScriptRunner.state = 4;
        this.game.overlays.clear();
        this.buffTurns = new int[3][3];
        this.buffAmount = new int[3][3];
        this.skillBuffTurns = new int[3][3];
        this.skillBuffAmount = new int[3][3];
        final int count = GameCanvas.party.size;
        // Overworld positions are saved here, and cleanup puts them back after the battle.
        GameCanvas.startX = new int[count];
        GameCanvas.startY = new int[count];
        this.cooldowns = new int[count];
        this.aliveAllies = count;
        BattleScreen.allies = new Unit[count];
        for (int j = 0; j < count; ++j) {
            final Actor actor = (Actor)GameCanvas.party.get(j);
            GameCanvas.startX[j] = actor.x;
            GameCanvas.startY[j] = actor.y;
            // The overworld animation is released for the battle; cleanup reloads it.
            actor.releaseAnimation();
            BattleScreen.allies[j] = new Unit(actor.typeId);
            BattleScreen.allies[j].x = BattleScreen.playerPositions[j][0];
            BattleScreen.allies[j].y = BattleScreen.playerPositions[j][1];
            // Only the type-1 ally gets the projectile sprite, which states 3 and 4 use.
            if (BattleScreen.allies[j].typeIndex == 1) {
                this.skillSprite = new Unit(32);
            }
            // Gauges start at half of 300. With agility 40, an ally acts on its fourth state-0
            // update: 150, 190, 230, then 270 passes 260.
            this.cooldowns[j] = 150;
        }
        if (type == 0) {
            this.rewardIndex = -1;
            this.battleType = 0;
        }
        else {
            this.battleType = type;
            // Arena bosses give no fixed item.
            if (this.arenaMode) {
                this.rewardIndex = -1;
            }
        }
        if (!this.canFlee) {
            // A fixed battle has the boss plus its escorts.
            this.enemyCount = this.escortCount + 1;
            this.healThreshold = 25;
        }
        else {
            // abs(nextInt() % 3) is 0 to 2, so the roll is 1 to 3. A roll of 1 is turned into 3,
            // leaving 2 enemies for a roll of 2 and 3 enemies otherwise.
            this.enemyCount = Math.abs(GameCanvas.random.nextInt() % 3) + 1;
            if (this.enemyCount == 1) {
                this.enemyCount = 3;
            }
        }
        for (int i = 0; i < this.enemyCount; ++i) {
            if (i == 0 && !this.canFlee) {
                // Slot 0 holds the boss of battleType, and escorts fill the rest at random.
                BattleScreen.enemies[0] = new Unit(this.battleType);
                if (this.arenaMode) {
                    BattleScreen.enemies[0].hp = (BattleScreen.enemies[0].maxHp = this.game.data.baseHp);
                    BattleScreen.enemies[0].attack = this.game.data.baseAtk;
                    BattleScreen.enemies[0].defense = this.game.data.baseDef;
                    BattleScreen.enemies[0].speed = this.game.data.baseSpeed;
                    this.pendingText = "";
                }
            }
            else {
                final int pick = Math.abs(GameCanvas.random.nextInt() % this.enemyPool.length);
                BattleScreen.enemies[i] = new Unit(this.enemyPool[pick]);
            }
            // Units of kind below 3 are scaled to enemyLevel; others keep their own stats.
            if (BattleScreen.enemies[i].kind < 3) {
                BattleScreen.enemies[i].setLevel(this.enemyLevel);
            }
            BattleScreen.enemies[i].x = BattleScreen.enemyPositions[i][0];
            BattleScreen.enemies[i].y = BattleScreen.enemyPositions[i][1];
        }
        // Enemy gauges also start at 150.
        this.enemyCooldowns = new int[this.enemyCount];
        this.aliveEnemies = this.enemyCount;
        for (int i = 0; i < this.enemyCount; ++i) {
            this.enemyCooldowns[i] = 150;
        }
        this.game.map.fillBuffer(-2013265920);
        GameCanvas.playFightMusic();
        GameCanvas.screenState = 15;
        BattleScreen.state = 0;
    }

    /**
     * Builds the command menu for one ally turn. It is rebuilt each turn because several paths
     * drop it. The computed x is only a start, since both centring calls move it.
     */
    private void createCommandMenu() {
        final int n = GameConstants.screenWidth - 136 >> 1;
        this.commandMenu = new ItemList(GameConstants.battleMenuItems, n, 130, 1, GameConstants.battleMenuItems.length, 30);
        this.commandMenu.centerHorizontally();
        this.commandMenu.centerVertically();
        this.commandMenu.reset();
        this.commandMenu.enabled = true;
    }

    /**
     * Draws the battle in layers: enemies from the last slot to the first, allies, the state's
     * overlay, particles, the HUD, the auto-attack hint, then floating numbers. It also moves
     * units into and out of the hurt animation (state 5) and marks dead allies, so unit states
     * change while painting.
     */
    final void paint(final Graphics graphics) {
        graphics.setFont(GameCanvas.font);
        for (int i = this.enemyCount - 1; i >= 0; --i) {
            if (BattleScreen.enemies[i].hp > 0) {
                BattleScreen.enemies[i].draw(graphics, BattleScreen.enemies[i].x, BattleScreen.enemies[i].y);
                // Enemy HP bars are hidden while an enemy runs its melee attack (states 10 to 12).
                if (BattleScreen.state != 10 && BattleScreen.state != 11 && BattleScreen.state != 12 && BattleScreen.showNumbers) {
                    this.game.drawValueBar(graphics, BattleScreen.enemies[i].x, BattleScreen.enemies[i].y + 10, 50, 3, BattleScreen.enemies[i].hp, BattleScreen.enemies[i].maxHp, GameConstants.colorHpBack, GameConstants.colorHpFill, 4, 4);
                }
            }
        }
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        for (int j = 0; j < BattleScreen.allies.length; ++j) {
            BattleScreen.allies[j].draw(graphics, BattleScreen.allies[j].x, BattleScreen.allies[j].y);
        }
        switch (BattleScreen.state) {
            case 1: {
                this.commandMenu.paint(graphics);
                // With battleHint 1, the command menu opens a help dialog and switches to state
                // 16.
                if (GameConstants.battleHint == 1) {
                    this.game.data.enterScene("\u5c0f\u7cbe\u7075", "\u8427\u5929\u51e1\u5927\u540d\u4e0b\u65b9\u69fd\u503c\u8bf4\u660e:\n\u7eff\u8272\u69fd:\u69fd\u6ee1\u65f6\u5219\u8f6e\u5230\u89d2\u8272\u64cd\u4f5c;\u7ea2\u8272\u69fd:\u89d2\u8272\u7684\u6c14\u8840\u503c;\u84dd\u8272\u69fd:\u89d2\u8272\u7684\u6cd5\u529b\u503c\u3002\n\u9009\u62e9'\u653b\u51fb'\u5219\u7269\u7406\u653b\u51fb;'\u6280\u80fd'\u5219\u6cd5\u529b\u653b\u51fb,\u9700\u6263\u4e00\u5b9a\u6cd5\u529b\u503c;'\u81ea\u52a8'\u5219\u81ea\u52a8\u653b\u51fb,\u9009\u62e9\u540e\u53ef\u53d6\u6d88;'\u7269\u54c1'\u53ef\u8865\u6c14\u8840\u6216\u6cd5\u529b\u3002", 0, -1);
                    BattleScreen.state = 16;
                    break;
                }
                break;
            }
            case 2: {
                // pauseTicks alternates between 0 and 1, so the arrow shows on every other frame.
                if (this.pauseTicks % 2 == 0) {
                    // The arrow sits above an ally for every target kind except 1, which aims at
                    // enemies.
                    if (this.targetKind != 1) {
                        GameCanvas.drawImage(graphics, GameCanvas.arrowDownImage, BattleScreen.playerPositions[this.targetIndex][0] + (BattleScreen.allies[this.targetIndex].anim.width - GameCanvas.arrowDownImage.getWidth() >> 1), BattleScreen.playerPositions[this.targetIndex][1] - BattleScreen.allies[this.targetIndex].anim.frames[0].offsetY - (GameCanvas.arrowDownImage.getHeight() << 1), 0);
                        break;
                    }
                    GameCanvas.drawImage(graphics, GameCanvas.arrowDownImage, BattleScreen.enemyPositions[this.targetIndex][0] + (BattleScreen.enemies[this.targetIndex].anim.width - GameCanvas.arrowDownImage.getWidth() >> 1), BattleScreen.enemyPositions[this.targetIndex][1] - BattleScreen.enemies[this.targetIndex].anim.frames[0].offsetY - (GameCanvas.arrowDownImage.getHeight() + (GameCanvas.arrowDownImage.getHeight() >> 2)), 0);
                    break;
                }
                break;
            }
            case 4: {
                // The screen flashes white on ticks 1 and 4 of a critical strike, the only values
                // below 5 with tick % 3 == 1.
                if (this.critical && this.tick < 5 && this.tick % 3 == 1) {
                    Util.drawBox(graphics, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, GameConstants.colorWhite, true);
                }
                // The type-1 ally's projectile appears from its third attack frame until its own
                // animation ends. paint also calls its update, so it advances once per paint.
                if (BattleScreen.allies[this.selectedSlot].typeIndex == 1 && BattleScreen.allies[this.selectedSlot].frame >= 2 && !this.skillSprite.stateDone) {
                    this.skillSprite.draw(graphics, this.skillSprite.x, this.skillSprite.y);
                    this.skillSprite.update();
                    break;
                }
                break;
            }
            case 6: {
                this.skillMenu.paint(graphics);
                if (this.game.currentScene != null) {
                    // The MP cost message sits 36 pixels below the skill menu.
                    this.game.currentScene.paint(graphics, GameConstants.screenWidth - 130 >> 1, this.skillMenu.originY + this.skillMenu.getBlockHeight() + 36, 0, GameConstants.colorWhite);
                    break;
                }
                break;
            }
            case 7:
            case 13: {
                // Only ally skills (state 7) show the skill name in the corner.
                if (BattleScreen.state == 7) {
                    GameCanvas.drawOutlinedString(graphics, GameCanvas.skillNames[this.skillId], 5, 5, 0, GameConstants.colorRed);
                }
                this.paintEffects(graphics);
                break;
            }
            case 14: {
                this.game.drawMessageBox(graphics, 18, GameConstants.screenHeight - (34 + (GameCanvas.fontHeight << 1)) - (GameCanvas.fontHeight >> 1), 14, GameConstants.screenHeight - (18 + (GameCanvas.fontHeight << 1)), this.game.textMargin >> 1, GameConstants.screenHeight - (17 + (GameCanvas.fontHeight << 1)));
                break;
            }
            case 15: {
                if (this.resultMenu != null) {
                    this.resultMenu.paint(graphics);
                    break;
                }
                break;
            }
            case 16: {
                this.commandMenu.paint(graphics);
                this.game.drawMessageBoxTop(graphics, 18, 0, this.game.textMargin >> 1, 17);
                break;
            }
        }
        for (int k = 0; k < this.game.overlays.size; ++k) {
            ((ParticleEmitter)this.game.overlays.get(k)).draw(graphics);
        }
        // The HUD is hidden on the result screen unless the screen uses the large layout.
        if (BattleScreen.state != 15 || (BattleScreen.state == 15 && GameConstants.screenWidth >= 240 && GameConstants.screenHeight != 240)) {
            this.paintHud(graphics);
        }
        // The cancel hint blinks five frames on and five frames off.
        if (this.autoAttack && BattleScreen.state != 15 && this.tick % 10 < 5) {
            GameCanvas.drawOutlinedString(graphics, "\u53f3\u952e\u53d6\u6d88\u81ea\u52a8\u653b\u51fb", GameConstants.screenWidth - GameCanvas.font.stringWidth("\u53f3\u952e\u53d6\u6d88\u81ea\u52a8\u653b\u51fb") >> 1, this.hintY, -1, GameConstants.colorRed);
        }
        // Ally-action numbers: red "-damage" over enemies, or blue "+damage" over allies for kind
        // 0. Kind 2 draws no text, and kind 4 skips the block. In single-target mode the loop
        // stops at the first living unit but draws at the stored targetIndex.
        if (this.showDamage) {
            if (this.targetKind != 4) {
                String text = "-" + this.damage;
                Unit[] targets = new Unit[this.enemyCount];
                for (int i = 0; i < this.enemyCount; ++i) {
                    targets[i] = BattleScreen.enemies[i];
                }
                int color = GameConstants.colorRed;
                if (this.targetKind == 0) {
                    text = "+" + this.damage;
                    targets = BattleScreen.allies;
                    GameCanvas.font.stringWidth(text);
                    color = GameConstants.colorBlue;
                }
                for (int index = 0; index < targets.length; ++index) {
                    if (!targets[index].dead) {
                        if (this.multiTarget) {
                            this.targetIndex = index;
                        }
                        int textX;
                        int textY;
                        if (this.targetKind == 0) {
                            textX = BattleScreen.playerPositions[this.targetIndex][0] + 5;
                            final int stringWidth = GameCanvas.font.stringWidth(text);
                            // Heal text that would run past the right edge is pushed left to fit.
                            if (textX + stringWidth > GameConstants.screenWidth) {
                                textX = GameConstants.screenWidth - stringWidth;
                            }
                            textY = BattleScreen.playerPositions[this.targetIndex][1] - 10;
                        }
                        else {
                            textX = BattleScreen.enemyPositions[this.targetIndex][0] + 5;
                            textY = BattleScreen.enemyPositions[this.targetIndex][1] - 10;
                        }
                        if (this.targetKind != 2) {
                            GameCanvas.drawOutlinedString(graphics, text, textX + 5, textY - 15 - this.floatOffset, -1, color);
                        }
                        // Enemies play the hurt animation (state 5) while the number floats and
                        // return to idle once it completes.
                        if (this.targetKind == 1 && BattleScreen.enemies[this.targetIndex].state != 5) {
                            BattleScreen.enemies[this.targetIndex].setState(5);
                        }
                        if (!this.multiTarget) {
                            break;
                        }
                    }
                }
                if (this.targetKind == 1 && BattleScreen.enemies[this.targetIndex].stateDone) {
                    BattleScreen.enemies[this.targetIndex].setState(0);
                }
            }
        }
        else {
            // After the numbers go away, any enemy still in the hurt state goes back to idle.
            for (int index = 0; index < this.enemyCount; ++index) {
                if (!BattleScreen.enemies[index].dead && BattleScreen.enemies[index].state == 5) {
                    BattleScreen.enemies[index].setState(0);
                }
            }
        }
        // Enemy-action numbers: red "-damage" over allies, or "+healAmount" over enemies when a
        // boss heals.
        if (this.showHealText) {
            String text = "-" + this.damage;
            Unit[] targets = BattleScreen.allies;
            int color = GameConstants.colorRed;
            if (this.healing) {
                text = "+" + this.healAmount;
                targets = new Unit[this.enemyCount];
                for (int i = 0; i < this.enemyCount; ++i) {
                    targets[i] = BattleScreen.enemies[i];
                }
                color = GameConstants.colorRed;
            }
            for (int index = 0; index < targets.length; ++index) {
                if (!targets[index].dead) {
                    if (this.multiTarget) {
                        this.targetIndex = index;
                    }
                    int textX;
                    int textY;
                    if (this.healing) {
                        textX = BattleScreen.enemyPositions[this.targetIndex][0];
                        textY = BattleScreen.enemyPositions[this.targetIndex][1];
                    }
                    else {
                        textX = BattleScreen.playerPositions[this.targetIndex][0];
                        textY = BattleScreen.playerPositions[this.targetIndex][1];
                    }
                    GameCanvas.drawOutlinedString(graphics, text, textX + 5, textY - 20 - this.floatOffset, -1, color);
                    // Hit allies play the hurt animation while the number floats.
                    if (!this.healing && BattleScreen.allies[this.targetIndex].state != 5) {
                        BattleScreen.allies[this.targetIndex].setState(5);
                    }
                    if (!this.multiTarget) {
                        break;
                    }
                }
            }
            if (!this.healing && BattleScreen.allies[this.targetIndex].stateDone) {
                BattleScreen.allies[this.targetIndex].setState(0);
            }
            // Returning here skips the ally reset below until the enemy numbers are gone.
            return;
        }
        // Dead allies are held in their fallen state (6) every frame, and hurt allies go back to
        // idle.
        for (int index = 0; index < BattleScreen.allies.length; ++index) {
            if (BattleScreen.allies[index].dead) {
                BattleScreen.allies[index].setState(6);
            }
            else if (BattleScreen.allies[index].state == 5) {
                BattleScreen.allies[index].setState(0);
            }
        }
    }

    /**
     * Advances skill effects one frame every second call. The timer goes from 0 to 1, then resets
     * as frame rises, and tick is set to the new frame. Target side follows useSkill: in state 13,
     * kinds 0 and 2 land on enemies and the rest on allies; for ally skills, kind 1 lands on
     * enemies and kinds 0, 2 and 4 on allies. Revive effects (kind 4) move only over dead allies;
     * the rest move only over living units.
     */
    private void tickSkill() {
        final int id = this.skillId;
        final short kind = BattleScreen.skillTable[id][1];
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 4: {
                // The single-target effect stops advancing at effectFrames and holds its last
                // frame until update ends the state.
                if (this.targetEffect != null) {
                    if (this.targetEffect.frame < this.effectFrames) {
                        if (this.targetEffect.timer < 1) {
                            ++this.targetEffect.timer;
                        }
                        else {
                            this.targetEffect.timer = 0;
                            ++this.targetEffect.frame;
                            this.tick = this.targetEffect.frame;
                        }
                    }
                    break;
                }
                Unit[] targets = null;
                if (BattleScreen.state == 13) {
                    if (kind != 0 && kind != 2) {
                        targets = BattleScreen.allies;
                    }
                    else {
                        targets = BattleScreen.enemies;
                    }
                }
                else if (kind != 0 && kind != 2) {
                    if (kind == 4) {
                        targets = BattleScreen.allies;
                    }
                    else if (kind == 1) {
                        targets = BattleScreen.enemies;
                    }
                }
                else {
                    targets = BattleScreen.allies;
                }
                // useSkill sized allEffects to the same side, so indexes line up with targets.
                for (int i = 0; i < this.allEffects.length; ++i) {
                    if (kind == 4) {
                        if (targets[i].dead) {
                            if (this.allEffects[i].timer < 1) {
                                ++this.allEffects[i].timer;
                            }
                            else {
                                this.allEffects[i].timer = 0;
                                ++this.allEffects[i].frame;
                                this.tick = this.allEffects[i].frame;
                            }
                        }
                    }
                    else if (!targets[i].dead) {
                        if (this.allEffects[i].timer < 1) {
                            ++this.allEffects[i].timer;
                        }
                        else {
                            this.allEffects[i].timer = 0;
                            ++this.allEffects[i].frame;
                            this.tick = this.allEffects[i].frame;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws the effects chosen by useSkill, using the same side rules and dead/living filter as
     * tickSkill. A change to the side rules in useSkill, tickSkill or paintEffects must be made in
     * all three.
     */
    private void paintEffects(final Graphics graphics) {
        final int id = this.skillId;
        final short kind = BattleScreen.skillTable[id][1];
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 4: {
                if (this.targetEffect != null) {
                    this.targetEffect.draw(graphics, this.targetEffect.x, this.targetEffect.y);
                    break;
                }
                Unit[] targets = null;
                if (BattleScreen.state == 13) {
                    if (kind != 0 && kind != 2) {
                        targets = BattleScreen.allies;
                    }
                    else {
                        targets = BattleScreen.enemies;
                    }
                }
                else if (kind != 0 && kind != 2) {
                    if (kind == 4) {
                        targets = BattleScreen.allies;
                    }
                    else if (kind == 1) {
                        targets = BattleScreen.enemies;
                    }
                }
                else {
                    targets = BattleScreen.allies;
                }
                for (int i = 0; i < this.allEffects.length; ++i) {
                    if (kind == 4) {
                        if (targets[i].dead) {
                            this.allEffects[i].draw(graphics, this.allEffects[i].x, this.allEffects[i].y);
                        }
                    }
                    else if (!targets[i].dead) {
                        this.allEffects[i].draw(graphics, this.allEffects[i].x, this.allEffects[i].y);
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws the party HUD in three equal columns along the bottom: per ally, a name, HP and MP
     * bars, the turn gauge and blinking buff arrows. The large layout serves screens at least 240
     * wide and not 240 tall. The small layout serves 176-wide and 320x240 screens, with thinner,
     * shorter bars. It also stores the HUD top in hintY.
     */
    private void paintHud(final Graphics graphics) {
        if (GameCanvas.digitImages[1] == null) {
            for (int i = 0; i < GameCanvas.digitImages.length; ++i) {
                if (GameCanvas.digitImages[i] == null) {
                    GameCanvas.digitImages[i] = GameCanvas.loadImage("/num1_" + i + ".png");
                }
            }
        }
        int barHeight = 4;
        int[] barWidths = null;
        if (GameConstants.screenWidth >= 240 && GameConstants.screenHeight != 240) {
            barWidths = new int[] { 60, 60, 60 };
        }
        else if (GameConstants.screenWidth == 176 || (GameConstants.screenWidth == 320 && GameConstants.screenHeight == 240)) {
            barHeight = 3;
            barWidths = new int[] { 50, 50, 50 };
        }
        int dividerWidth = 1;
        final int columnWidth = GameConstants.screenWidth / 3;
        int hudHeight = 0;
        // Centres one name column, a third of the strip, inside a third of the screen.
        final int nameX = columnWidth - BattleScreen.nameImage.getWidth() / 3 >> 1;
        int hudTop = 0;
        int barY = 0;
        if (GameConstants.screenWidth >= 240 && GameConstants.screenHeight != 240) {
            // The height adds half the name strip, two digit heights, three bar heights and two
            // arrow heights.
            hudHeight = (BattleScreen.nameImage.getHeight() >> 1) + (GameCanvas.digitImages[1].getHeight() << 1) + barHeight * 3 + (this.upImage.getHeight() << 1);
            hudTop = GameConstants.screenHeight - hudHeight;
            barY = hudTop + (BattleScreen.nameImage.getHeight() >> 1) + GameCanvas.digitImages[1].getHeight() + barHeight;
            dividerWidth = 2;
        }
        else if (GameConstants.screenWidth == 176 || (GameConstants.screenWidth == 320 && GameConstants.screenHeight == 240)) {
            hudHeight = (BattleScreen.nameImage.getHeight() >> 1) + (GameCanvas.digitImages[1].getHeight() << 1) + barHeight * 3 + this.upImage.getHeight();
            hudTop = GameConstants.screenHeight - (hudHeight - 2);
            barY = hudTop + (BattleScreen.nameImage.getHeight() >> 1) + GameCanvas.digitImages[1].getHeight() + barHeight;
        }
        this.hintY = hudTop;
        // Bar rows: [0] is HP, [1] is MP below HP, and [2] is the turn gauge above HP. Each step
        // is one digit height plus one bar height.
        final int[] barYs = { barY, barY + GameCanvas.digitImages[1].getHeight() + barHeight, barY - GameCanvas.digitImages[1].getHeight() - barHeight };
        final int arrowWidth = this.upImage.getWidth() / 3;
        // Arrows bob between offsets 4 and 2, switching every three ticks.
        final int bob = (this.tick % 6 < 3) ? 4 : 2;
        if (GameConstants.screenWidth >= 240 && GameConstants.screenHeight != 240) {
            GameCanvas.drawPanel(graphics, 0, GameConstants.screenHeight - (hudHeight + GameCanvas.reelImages[3].getHeight()), GameConstants.screenWidth, hudHeight + GameCanvas.reelImages[3].getHeight(), true);
            // The panel includes a border of reel image height. Removing it leaves the height used
            // for the column dividers.
            hudHeight -= GameCanvas.reelImages[3].getHeight();
        }
        else if (GameConstants.screenWidth == 176 || (GameConstants.screenWidth == 320 && GameConstants.screenHeight == 240)) {
            graphics.setColor(GameConstants.colorPanel);
            graphics.fillRect(0, GameConstants.screenHeight - hudHeight, GameConstants.screenWidth, hudHeight);
        }
        graphics.setColor(0);
        graphics.fillRect(columnWidth, hudTop, dividerWidth, hudHeight);
        graphics.fillRect(columnWidth << 1, hudTop, dividerWidth, hudHeight);
        for (int i = 0; i < BattleScreen.allies.length; ++i) {
            final int typeIndex = BattleScreen.allies[i].typeIndex;
            int arrowX = (columnWidth - arrowWidth >> 1) + i * columnWidth;
            for (int j = 0; j < 3; ++j) {
                // A stat shows an arrow while an item or skill buff on it lasts. Arrow j uses
                // column j of upImage. For j 0 the x moves left by one icon plus 2 pixels, for j 2
                // it moves right by the same, and x carries over between j values.
                if (this.skillBuffTurns[BattleScreen.allies[i].typeIndex][j] > 0 || this.buffTurns[BattleScreen.allies[i].typeIndex][j] > 0) {
                    if (j == 0) {
                        arrowX -= arrowWidth + 2;
                    }
                    if (j == 2) {
                        arrowX += arrowWidth + 2;
                    }
                    Util.drawImageRegion(graphics, this.upImage, arrowWidth * j, 0, arrowWidth, this.upImage.getHeight(), 0, arrowX, hudTop - this.upImage.getHeight() + bob);
                }
            }
            // The lower half of the name strip marks the column whose index equals selectedSlot.
            Util.drawImageRegion(graphics, BattleScreen.nameImage, typeIndex * BattleScreen.nameImage.getWidth() / 3, (this.selectedSlot == i) ? (BattleScreen.nameImage.getHeight() / 2) : 0, BattleScreen.nameImage.getWidth() / 3, BattleScreen.nameImage.getHeight() >> 1, 0, nameX + i * columnWidth, hudTop);
            this.game.drawValueBar(graphics, (columnWidth - barWidths[i] >> 1) + i * columnWidth, barYs[0], barWidths[i], barHeight - 1, GameCanvas.heroHp[typeIndex], GameCanvas.heroMaxHp[typeIndex], 0, GameConstants.colorHpFill, 4, 0);
            this.game.drawValueBar(graphics, (columnWidth - barWidths[i] >> 1) + i * columnWidth, barYs[1], barWidths[i], barHeight - 1, GameCanvas.heroMp[typeIndex], GameCanvas.heroMaxMp[typeIndex], 0, GameConstants.colorMpFill, 4, 0);
            // The turn gauge is drawn against 300, the ready value.
            this.game.drawValueBar(graphics, (columnWidth - barWidths[i] >> 1) + i * columnWidth, barYs[2], barWidths[i], barHeight - 1, this.cooldowns[i], 300L, 0, GameConstants.colorExpFill, 4, 3);
        }
    }

    /**
     * side == 1 means an enemy is acting (basic attack or skill). Otherwise an ally is acting:
     * state 7 is an ally skill, and anything else is a basic attack that may crit.
     */
    private void computeDamage(final int side) {
        if (side == 1) {
            // nextInt() % 6 ranges from -5 to 5, so defense counts at 90 to 100 percent; a defense
            // of 80 gives 72 to 80.
            int defense = GameCanvas.unitStats[BattleScreen.allies[this.targetIndex].typeIndex][GameCanvas.defenseIndex] * (95 + GameCanvas.random.nextInt() % 6) / 100;
            // When the acting enemy's slot number equals the target's slot number, defense grows
            // by a quarter, for example from 80 to 100.
            if (this.selectedSlot == this.targetIndex) {
                defense += defense / 4;
            }
            // Enemy skills ignore defense: a heal uses healAmount, and damage uses a fixed base.
            if (BattleScreen.state == 13) {
                if (this.healing) {
                    this.damage = this.healAmount;
                }
                else {
                    int damageBase = 0;
                    // Arena bases come from game.data.level. A level not listed leaves 0, which
                    // falls through to the minimum roll below.
                    if (this.arenaMode) {
                        switch (this.game.data.level) {
                            case 3: {
                                damageBase = 120;
                                break;
                            }
                            case 4: {
                                damageBase = 100;
                                break;
                            }
                            case 5: {
                                damageBase = 165;
                                break;
                            }
                            case 6: {
                                damageBase = 132;
                                break;
                            }
                            case 7: {
                                damageBase = 200;
                                break;
                            }
                            case 8: {
                                damageBase = 160;
                                break;
                            }
                            case 11: {
                                damageBase = 270;
                                break;
                            }
                            case 12: {
                                damageBase = 193;
                                break;
                            }
                            case 13: {
                                damageBase = 225;
                                break;
                            }
                            case 14: {
                                damageBase = 345;
                                break;
                            }
                            case 15: {
                                damageBase = 224;
                                break;
                            }
                            case 16: {
                                damageBase = 400;
                                break;
                            }
                            case 17: {
                                damageBase = 270;
                                break;
                            }
                            case 18: {
                                damageBase = 226;
                                break;
                            }
                            case 20: {
                                damageBase = 400;
                                break;
                            }
                            case 21: {
                                damageBase = 440;
                                break;
                            }
                            case 22: {
                                damageBase = 350;
                                break;
                            }
                            case 23: {
                                damageBase = 360;
                                break;
                            }
                            case 24: {
                                damageBase = 374;
                                break;
                            }
                            case 25: {
                                damageBase = 500;
                                break;
                            }
                            case 26: {
                                damageBase = 430;
                                break;
                            }
                            case 27: {
                                damageBase = 560;
                                break;
                            }
                            case 28: {
                                damageBase = 700;
                                break;
                            }
                            case 29: {
                                damageBase = 410;
                                break;
                            }
                        }
                    }
                    else {
                        // Outside the arena, the base follows the boss type in slot 0 and, for
                        // some types, which of its skills pickIndex chose.
                        switch (BattleScreen.enemies[0].typeIndex) {
                            case 3: {
                                damageBase = 100;
                                break;
                            }
                            case 4: {
                                if (this.pickIndex == 0) {
                                    damageBase = 120;
                                    break;
                                }
                                damageBase = 155;
                                break;
                            }
                            case 5: {
                                damageBase = 175;
                                break;
                            }
                            case 6: {
                                if (this.pickIndex == 0) {
                                    damageBase = 195;
                                    break;
                                }
                                damageBase = 240;
                                break;
                            }
                            case 7: {
                                if (this.pickIndex == 0) {
                                    damageBase = 220;
                                    break;
                                }
                                if (this.pickIndex == 1) {
                                    damageBase = 270;
                                    break;
                                }
                                damageBase = 330;
                                break;
                            }
                            case 8: {
                                damageBase = 500;
                                break;
                            }
                            case 9: {
                                if (this.pickIndex == 0) {
                                    damageBase = 370;
                                    break;
                                }
                                damageBase = 265;
                                break;
                            }
                            case 10: {
                                if (this.pickIndex == 0) {
                                    damageBase = 285;
                                    break;
                                }
                                damageBase = 420;
                                break;
                            }
                            case 11: {
                                if (this.pickIndex == 0) {
                                    damageBase = 415;
                                    break;
                                }
                                damageBase = 300;
                                break;
                            }
                            case 12: {
                                if (this.pickIndex == 0) {
                                    damageBase = 330;
                                    break;
                                }
                                if (this.pickIndex == 1) {
                                    damageBase = 270;
                                    break;
                                }
                                damageBase = 460;
                                break;
                            }
                        }
                    }
                    // The base varies by -4 to +4 percent; 200 gives 192 to 208.
                    this.damage = damageBase * (100 + GameCanvas.random.nextInt() % 5) / 100;
                }
            }
            else {
                // Enemy basic attack: attack at 91 to 109 percent, minus the rolled defense.
                this.damage = BattleScreen.enemies[this.selectedSlot].attack * (100 + GameCanvas.random.nextInt() % 10) / 100 - defense;
            }
            // Results of 0 or less become nextInt() % 10 + 10, which is 1 to 19.
            if (this.damage <= 0) {
                this.damage = GameCanvas.random.nextInt() % 10 + 10;
            }
        }
        else if (BattleScreen.state == 7) {
            // Ally skill damage is the scaled skill power with -4 to +4 percent applied and no
            // defense.
            this.damage = skillDamage(this.skillId, BattleScreen.allies[this.selectedSlot].typeIndex) * (100 + GameCanvas.random.nextInt() % 5) / 100;
        }
        else {
            this.critical = false;
            // A critical happens when a 0..99 roll is at most the agility stat, so agility 20
            // crits on 21 of 100 rolls.
            if (Math.abs(GameCanvas.random.nextInt() % 100) <= GameCanvas.unitStats[BattleScreen.allies[this.selectedSlot].typeIndex][GameCanvas.agilityIndex]) {
                this.critical = true;
            }
            // Ally basic attack: attack at 91 to 109 percent, minus enemy defense at 90 to 100
            // percent.
            this.damage = GameCanvas.unitStats[BattleScreen.allies[this.selectedSlot].typeIndex][GameCanvas.attackIndex] * (100 + GameCanvas.random.nextInt() % 10) / 100 - BattleScreen.enemies[this.targetIndex].defense * (95 + GameCanvas.random.nextInt() % 6) / 100;
            if (this.damage <= 0) {
                this.damage = GameCanvas.random.nextInt() % 10 + 10;
            }
            if (this.critical) {
                // A critical adds four fifths: 50 becomes 50 + 200 / 5 = 90.
                this.damage += (this.damage << 2) / 5;
            }
        }
    }

    /**
     * Prepares the visual effects for the skill and computes its damage. kind is the target kind (0
     * ally heal, 1 enemy, 4 revive). Kind 0 uses skill damage as the heal amount, and kind 1 goes
     * through computeDamage. Previous effect units are released first so only one skill's sprites
     * exist at a time.
     */
    private void useSkill(final int skill, final byte kind) {
        this.enemiesAreHit[2] = (this.enemiesAreHit[1] = (this.enemiesAreHit[0] = false));
        // Heal skills use the skill power as the heal amount, without going through computeDamage.
        if (kind == 0) {
            this.damage = skillDamage(skill, BattleScreen.allies[this.selectedSlot].typeIndex) * (100 + GameCanvas.random.nextInt() % 5) / 100;
        }
        else if (kind == 1) {
            int side = 0;
            // enemyTurn enters state 13 before calling here, which is how the enemy side is
            // detected. Ally skills enter state 7 before applySkill runs.
            if (BattleScreen.state == 13) {
                side = 1;
            }
            this.computeDamage(side);
        }
        // Skill animations are evicted from the image cache, so only the new effect's frames stay
        // loaded.
        for (int i = 0; i < GameCanvas.skillAnimations.length; ++i) {
            GameCanvas.imageCache.remove(GameCanvas.skillAnimations[i]);
        }
        if (this.targetEffect != null) {
            this.targetEffect.reset();
            this.targetEffect = null;
        }
        if (this.allEffects != null) {
            for (int j = 0; j < this.allEffects.length; ++j) {
                this.allEffects[j].reset();
            }
            this.allEffects = null;
        }
        // Effect Units use type ids after all fighter types, at fighterNames.length + skill.
        final int effectBase = GameCanvas.fighterNames.length;
        this.effectFrames = BattleScreen.skillTable[skill][8];
        int count;
        int[][] positions;
        // Picks the side the effect covers. The same rules are repeated in tickSkill and
        // paintEffects.
        if (BattleScreen.state == 13) {
            if (kind != 0 && kind != 2) {
                count = BattleScreen.allies.length;
                positions = BattleScreen.playerPositions;
            }
            else {
                count = this.enemyCount;
                positions = BattleScreen.enemyPositions;
            }
        }
        else if (kind != 0 && kind != 2 && kind != 4) {
            count = this.enemyCount;
            positions = BattleScreen.enemyPositions;
        }
        else {
            count = BattleScreen.allies.length;
            positions = BattleScreen.playerPositions;
        }
        // Column 4 equal to 1 means one effect centred on the target. Any other value puts one
        // effect on every slot of the side.
        if (BattleScreen.skillTable[skill][4] == 1) {
            this.targetEffect = new Unit(effectBase + skill);
            this.targetEffect.state = 0;
            Unit unit;
            if (BattleScreen.state == 13) {
                if (kind != 0 && kind != 2) {
                    unit = BattleScreen.allies[this.targetIndex];
                }
                else {
                    unit = BattleScreen.enemies[this.targetIndex];
                }
            }
            else if (kind != 0 && kind != 2 && kind != 4) {
                unit = BattleScreen.enemies[this.targetIndex];
            }
            else {
                unit = BattleScreen.allies[this.targetIndex];
            }
            final int x = positions[this.targetIndex][0];
            final int y = positions[this.targetIndex][1];
            // Centred both ways on the target. A target 40 wide and an effect 60 wide give x - 10.
            this.targetEffect.x = x + (unit.anim.width - this.targetEffect.anim.width >> 1);
            this.targetEffect.y = y + (unit.anim.height - this.targetEffect.anim.height >> 1);
        }
        else {
            Unit[] targets;
            if (BattleScreen.state == 13) {
                if (kind != 0 && kind != 2) {
                    targets = BattleScreen.allies;
                }
                else {
                    targets = BattleScreen.enemies;
                }
            }
            else if (kind != 0 && kind != 2 && kind != 4) {
                targets = BattleScreen.enemies;
            }
            else {
                targets = BattleScreen.allies;
            }
            this.allEffects = new Unit[count];
            for (int k = 0; k < count; ++k) {
                this.allEffects[k] = new Unit(effectBase + skill);
                this.allEffects[k].state = 0;
                this.allEffects[k].x = positions[k][0] + (targets[k].anim.width - this.allEffects[k].anim.width >> 1);
                // Area effects are centred horizontally but aligned to the bottom of each target.
                this.allEffects[k].y = positions[k][1] + (targets[k].anim.height - this.allEffects[k].anim.height);
            }
        }
        // Only skill 8 has an extra effect here; other ids add nothing.
        switch (skill) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                break;
            }
            case 6: {
                break;
            }
            case 7: {
                break;
            }
            case 8: {
                // Raises the defense stat of every living ally for a number of turns
                for (int index = 0; index < BattleScreen.allies.length; ++index) {
                    if (!BattleScreen.allies[index].dead) {
                        final int typeIndex = BattleScreen.allies[index].typeIndex;
                        // A running buff only has its turns refreshed, so the amount does not
                        // stack. A new amount is column 7 times (level - 1) plus a tenth of
                        // defense; 3 at level 5 with defense 120 gives 12 + 12 = 24.
                        if (this.skillBuffTurns[typeIndex][GameCanvas.defenseIndex] < 1) {
                            this.skillBuffAmount[typeIndex][GameCanvas.defenseIndex] = BattleScreen.skillTable[skill][7] * (GameCanvas.unitLevel[typeIndex] - 1) + GameCanvas.unitStats[typeIndex][GameCanvas.defenseIndex] / 10;
                            GameCanvas.unitStats[typeIndex][GameCanvas.defenseIndex] += this.skillBuffAmount[typeIndex][GameCanvas.defenseIndex];
                        }
                        this.skillBuffTurns[typeIndex][GameCanvas.defenseIndex] = BattleScreen.skillTable[skill][5];
                    }
                }
                break;
            }
        }
    }

    /**
     * MP cost of the skill for the unit type. Skills with no growth (column 6 == 0) cost a flat
     * column 2. Otherwise half of column 7 times the level is added. Example: cost 20, column 7 =
     * 4, level 5 gives 20 + (20 >> 1) = 30.
     */
    static int skillCost(final int skill, final int type) {
        if (BattleScreen.skillTable[skill][6] == 0) {
            return BattleScreen.skillTable[skill][2];
        }
        return BattleScreen.skillTable[skill][2] + (BattleScreen.skillTable[skill][7] * GameCanvas.unitLevel[type] >> 1);
    }

    /**
     * Returns the base damage of the skill for the unit type. When column 6 is nonzero and the unit
     * level is at least 2, column 3 grows by column 6 percent for each level above 2, and column 7
     * is added once for each level above 1. Example: base 100, growth 10, bonus 5, level 4 gives
     * 100 -> 110 -> 121, plus 5*3 = 136.
     */
    static int skillDamage(final int skill, final int type) {
        final int level = GameCanvas.unitLevel[type];
        int result = 0;
        if (BattleScreen.skillTable[skill][6] != 0 && level >= 2) {
            // Growth runs in long arithmetic and truncates each step; 105 at 10 percent becomes
            // 115, not 115.5.
            long power = BattleScreen.skillTable[skill][3];
            if (level > 2) {
                for (int i = 0; i < level - 2; ++i) {
                    power = power * (100 + BattleScreen.skillTable[skill][6]) / 100L;
                }
            }
            result = (int)(power + BattleScreen.skillTable[skill][7] * (level - 1));
        }
        else {
            result = BattleScreen.skillTable[skill][3];
        }
        return result;
    }

    /**
     * Applies a timed stat buff item to the ally in slot; column is an item stat column from 9 to
     * 11, mapped to unit stat column - 9. Columns below 11 give a percentage of the current stat;
     * column 11 gives a flat amount. The duration is item stat 2 plus one, because the current
     * turn's decrement happens before the buff is used.
     */
    final void useItem(final int slot, final int item, final int column) {
        final Unit unit = BattleScreen.allies[slot];
        // A dead target refuses the item and clears canUseItem for the caller.
        if (unit.dead) {
            this.game.canUseItem = false;
            this.game.data.showMessage("\u65e0\u6cd5\u5bf9" + unit.name + "" + "\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
            return;
        }
        final int typeIndex = unit.typeIndex;
        // A new item buff takes back an earlier amount of the same stat, then sets turns and
        // amount.
        GameCanvas.unitStats[typeIndex][column - 9] -= this.buffAmount[typeIndex][column - 9];
        this.buffTurns[typeIndex][column - 9] = GameCanvas.getItemStat(item, 2) + 1;
        if (column < 11) {
            // The percentage applies to the stat after any earlier item amount has been removed. A
            // stat of 200 and an item value of 15 give 30.
            this.buffAmount[typeIndex][column - 9] = GameCanvas.unitStats[typeIndex][column - 9] * GameCanvas.getItemStat(item, column) / 100;
        }
        else {
            this.buffAmount[typeIndex][column - 9] = GameCanvas.getItemStat(item, column);
        }
        GameCanvas.unitStats[typeIndex][column - 9] += this.buffAmount[typeIndex][column - 9];
    }

    /**
     * Called at the start of the given party member's turn. It lowers guardCount when the first
     * unit type acts, and counts down both buff tables. When a count reaches 0, the exact amount
     * that was added is subtracted back and cleared, so the stat returns to its pre-buff value.
     */
    final void decrementCooldowns(final int member) {
        // Buffs are keyed by the party member's unit type, so party order must match the ally
        // slots as enter built them.
        final int typeIndex = ((Actor)GameCanvas.party.get(member)).typeId;
        if (this.guardCount > 0 && typeIndex == 0) {
            --this.guardCount;
        }
        for (int i = 0; i < 3; ++i) {
            if (this.buffTurns[typeIndex][i] > 0) {
                --this.buffTurns[typeIndex][i];
                if (this.buffTurns[typeIndex][i] == 0) {
                    GameCanvas.unitStats[typeIndex][i] -= this.buffAmount[typeIndex][i];
                    this.buffAmount[typeIndex][i] = 0;
                }
            }
            if (this.skillBuffTurns[typeIndex][i] > 0) {
                --this.skillBuffTurns[typeIndex][i];
                if (this.skillBuffTurns[typeIndex][i] == 0) {
                    GameCanvas.unitStats[typeIndex][i] -= this.skillBuffAmount[typeIndex][i];
                    this.skillBuffAmount[typeIndex][i] = 0;
                }
            }
        }
    }

    /**
     * Drops the menus so they can be garbage collected; the battle itself continues.
     */
    final void release() {
        this.skillMenu = null;
        this.game.bagMenu = null;
        this.commandMenu = null;
        System.gc();
    }

    // Points targetIndex at the first living unit of the chosen side
    private void selectTarget(final boolean enemySide) {
        int searching = 1;
        int index = 0;
        Unit[] side;
        if (enemySide) {
            side = BattleScreen.enemies;
        }
        else {
            side = BattleScreen.allies;
        }
        // Loops until it finds a living unit, wrapping to 0, so at least one must exist. The enemy
        // search wraps at enemyCount because later slots are not part of this battle.
        while (searching != 0) {
            if (!side[index].dead) {
                this.targetIndex = index;
                searching = 0;
            }
            else if (++index > (enemySide ? this.enemyCount : side.length) - 1) {
                index = 0;
            }
        }
    }

    /**
     * Routes a key to the handler for the current state. Keys in other states are ignored apart
     * from cancelling auto attack.
     */
    final void onKey(final int keyCode) {
        // Keys 100006 and -11 act as back or cancel throughout this screen.
        if (this.autoAttack && (keyCode == 100006 || keyCode == -11)) {
            this.autoAttack = false;
        }
        switch (BattleScreen.state) {
            case 1: {
                if (this.commandMenu != null && this.commandMenu.enabled) {
                    this.commandMenu.handleKey(keyCode);
                    break;
                }
                break;
            }
            case 2: {
                if (this.targetKind == 1) {
                    this.handleTargetKey(BattleScreen.enemies, keyCode);
                    break;
                }
                this.handleTargetKey(BattleScreen.allies, keyCode);
                break;
            }
            case 14:
            case 16: {
                if (GameCanvas.isActionKey(keyCode)) {
                    if (!this.game.promptVisible) {
                        this.game.promptVisible = true;
                        // Dialog text is shown two lines per page. The first action key finishes
                        // the page, and the second advances by two lines. State 16 is the tutorial
                        // hint over the command menu; when its text ends it returns to the menu
                        // and clears GameConstants.battleHint, so the hint shows only once.
                        if (GameCanvas.lines.length - this.game.dialogueLine < 2) {
                            break;
                        }
                    }
                    else {
                        this.game.promptVisible = false;
                        this.game.dialogueLine += 2;
                        this.game.charsShown = 0;
                        if (this.game.dialogueLine < GameCanvas.lines.length) {
                            break;
                        }
                        if (BattleScreen.state == 16) {
                            GameConstants.battleHint = 0;
                            BattleScreen.state = 1;
                            break;
                        }
                        // At the end of a state-14 dialog, the battle resumes at the command menu.
                        GameCanvas.mode = 15;
                        ScriptRunner.state = 3;
                        this.setState(1);
                        GameCanvas.speakerImage = null;
                        this.createCommandMenu();
                        break;
                    }
                }
                break;
            }
            case 6: {
                this.skillMenu.handleKey(keyCode);
                // Back closes the skill menu and its cost message and returns to the command menu.
                if (keyCode == 100006 || keyCode == -11) {
                    if (this.game.currentScene != null) {
                        this.game.currentScene = null;
                    }
                    this.game.activeMenu = null;
                    this.commandMenu.active = true;
                    this.skillMenu = null;
                    this.commandMenu.reset();
                    this.setState(1);
                    break;
                }
                // These keys move the skill menu selection (already handled above), so the cost
                // message is rebuilt for the newly selected skill.
                if (keyCode == 50 || keyCode == 100000 || keyCode == 56 || keyCode == 100001) {
                    this.game.currentScene = null;
                    final int skill = this.skillSlots[BattleScreen.allies[this.selectedSlot].typeIndex][this.skillMenu.getSelected()];
                    this.game.createMessage(GameCanvas.skillNames[skill] + "\u6d88\u8017\u6cd5\u529b: " + skillCost(skill, BattleScreen.allies[this.selectedSlot].typeIndex), 4);
                    break;
                }
                if (GameCanvas.isActionKey(keyCode)) {
                    this.skillId = this.skillSlots[BattleScreen.allies[this.selectedSlot].typeIndex][this.skillMenu.getSelected()];
                    this.skillMenu.active = false;
                    this.commandMenu.active = false;
                    // With too little MP, the skill menu stays up but disabled, and a message is
                    // shown.
                    if (GameCanvas.heroMp[BattleScreen.allies[this.selectedSlot].typeIndex] < skillCost(this.skillId, BattleScreen.allies[this.selectedSlot].typeIndex)) {
                        this.skillMenu.enabled = false;
                        this.skillMenu.active = true;
                        this.commandMenu.active = true;
                        this.game.data.showMessage("\u6cd5\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u6280\u80fd\uff01", 500, false);
                        break;
                    }
                    this.skillMenu.enabled = false;
                    this.skillMenu.reset();
                    this.targetKind = (byte)BattleScreen.skillTable[this.skillId][1];
                    this.multiTarget = (BattleScreen.skillTable[this.skillId][4] != 1);
                    if (!this.multiTarget) {
                        // Enemy-target skill: the player is asked for a target only when more than
                        // one enemy lives.
                        if (this.targetKind == 1) {
                            this.selectTarget(true);
                            if (this.aliveEnemies > 1) {
                                this.setState(2);
                                return;
                            }
                            this.setState(7);
                            BattleScreen.allies[this.selectedSlot].setState(4);
                            this.applySkill();
                            return;
                        }
                        else if (this.targetKind == 4) {
                            // Revive needs a dead ally. The last dead slot becomes the default
                            // target, and selection opens only when more than one ally is dead.
                            if (this.aliveAllies == BattleScreen.allies.length) {
                                this.game.data.showMessage("\u6761\u4ef6\u4e0d\u6ee1\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u6280\u80fd\uff01", 500, false);
                                break;
                            }
                            for (byte b = 0; b < BattleScreen.allies.length; ++b) {
                                if (BattleScreen.allies[b].dead) {
                                    this.targetIndex = b;
                                }
                            }
                            if (BattleScreen.allies.length - this.aliveAllies > 1) {
                                this.setState(2);
                                return;
                            }
                            this.setState(7);
                            BattleScreen.allies[this.selectedSlot].setState(4);
                            this.applySkill();
                            return;
                        }
                        else {
                            // Other kinds target living allies, starting at the first.
                            this.selectTarget(false);
                            if (this.aliveAllies > 1) {
                                this.setState(2);
                                return;
                            }
                        }
                    }
                    // Area skills and single-target skills with only one possible target go
                    // straight to the effect state.
                    this.setState(7);
                    BattleScreen.allies[this.selectedSlot].setState(4);
                    this.applySkill();
                    break;
                }
                break;
            }
            case 15: {
                // Any key on the result screen skips to the next page boundary: tick 45 becomes
                // 40, 30 becomes 20, and 10 becomes 0. updateResult swaps pages when tick equals
                // 60, 40 or 20 and leaves at 0.
                if (this.tick > 40) {
                    this.tick = 40;
                    break;
                }
                if (this.tick > 20) {
                    this.tick = 20;
                    break;
                }
                if (this.tick > 0) {
                    this.tick = 0;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Picks the auto-attack target by retrying random slots until one is alive, then starts the
     * approach (state 3). At least one living enemy must exist.
     */
    private void selectRandomEnemy() {
        this.targetKind = 1;
        this.targetIndex = Math.abs(GameCanvas.random.nextInt() % this.enemyCount);
        while (BattleScreen.enemies[this.targetIndex].dead) {
            this.targetIndex = Math.abs(GameCanvas.random.nextInt() % this.enemyCount);
        }
        this.setState(3);
        BattleScreen.allies[this.selectedSlot].setState(1);
    }

    /**
     * Runs the chosen command: 0 attacks, 1 opens skills, 2 starts auto attack, 3 opens the item
     * panel, 4 flees, and 5 opens the save menu.
     */
    final void onAction(final int command) {
        switch (command) {
            case 0: {
                this.commandMenu.active = false;
                this.targetKind = 1;
                this.commandMenu.enabled = false;
                this.commandMenu.reset();
                this.selectTarget(true);
                // With one enemy alive, the target step is skipped and the approach starts at
                // once.
                if (this.aliveEnemies > 1) {
                    this.setState(2);
                    break;
                }
                this.commandMenu = null;
                this.setState(3);
                BattleScreen.allies[this.selectedSlot].setState(1);
                break;
            }
            case 1: {
                this.showSkillMenu(this.selectedSlot, 1);
                break;
            }
            case 3: {
                this.game.showItemPanel();
                this.setState(0);
                break;
            }
            case 4: {
                // The roll is drawn even when fleeing is refused.
                final int roll = Math.abs(GameCanvas.random.nextInt() % 100);
                if (!this.canFlee) {
                    this.game.data.showMessage("\u65e0\u6cd5\u64a4\u9000\uff01", 500, false);
                    return;
                }
                // Rolls 0 to 19 (20 percent) fail. The turn is lost and the gauge restarts from 0.
                if (roll < 20) {
                    this.game.data.showMessage("\u64a4\u9000\u5931\u8d25\uff01", 500, false);
                    this.release();
                    this.setState(0);
                    this.cooldowns[this.selectedSlot] = 0;
                    return;
                }
                // A successful flee gives fallen allies HP again and tears the battle down.
                GameCanvas.screenState = 18;
                restoreHp();
                this.cleanup();
                System.gc();
                return;
            }
            case 2: {
                // Auto attack also spends this turn on a random enemy.
                this.autoAttack = true;
                this.selectRandomEnemy();
                this.release();
                break;
            }
            case 5: {
                this.game.openSaveMenu();
                this.setState(0);
                break;
            }
        }
    }

    /**
     * Target selection in state 2. Keys 50 and 100000 step forward through slots 0, 1, 2; keys 56
     * and 100001 step back; 53, 100004 and 100005 confirm; back keys return to the menu in
     * previousState. Steps skip slots past the side's count and units that do not fit the skill:
     * dead ones, or living ones for revive (kind 4). With enemyCount 2, stepping forward from slot
     * 1 reaches 2, which is past the end, so it wraps to 0.
     */
    private void handleTargetKey(final Unit[] side, final int keyCode) {
        final int id = this.skillId;
        final short kind = BattleScreen.skillTable[id][1];
        switch (keyCode) {
            case -11:
            case 100006: {
                if (BattleScreen.previousState == 6) {
                    this.skillMenu.active = true;
                    this.commandMenu.active = true;
                    this.skillMenu.enabled = true;
                    this.skillMenu.reset();
                    this.setState(6);
                    break;
                }
                if (BattleScreen.previousState == 1) {
                    this.commandMenu.active = true;
                    this.commandMenu.reset();
                    this.commandMenu.enabled = true;
                    this.setState(1);
                    break;
                }
                break;
            }
            case 50:
            case 100000: {
                boolean searching = true;
                while (searching) {
                    if (this.targetIndex == 0) {
                        this.targetIndex = 1;
                    }
                    else if (this.targetIndex == 1) {
                        this.targetIndex = 2;
                    }
                    else if (this.targetIndex == 2) {
                        this.targetIndex = 0;
                    }
                    if (side == BattleScreen.enemies) {
                        if (this.targetIndex > this.enemyCount - 1) {
                            this.targetIndex = 0;
                        }
                    }
                    else if (this.targetIndex > side.length - 1) {
                        this.targetIndex = 0;
                    }
                    if (kind == 4) {
                        if (side[this.targetIndex].dead) {
                            searching = false;
                        }
                    }
                    else if (!side[this.targetIndex].dead) {
                        searching = false;
                    }
                }
                break;
            }
            case 53:
            case 100004:
            case 100005: {
                // From the command menu, the confirmed target gets a basic attack; from the skill
                // menu, the skill fires.
                if (BattleScreen.previousState == 1) {
                    this.commandMenu = null;
                    this.setState(3);
                    BattleScreen.allies[this.selectedSlot].setState(1);
                    break;
                }
                if (BattleScreen.previousState == 6) {
                    this.setState(7);
                    BattleScreen.allies[this.selectedSlot].setState(4);
                    this.applySkill();
                    break;
                }
                break;
            }
            case 56:
            case 100001: {
                boolean searching = true;
                while (searching) {
                    if (this.targetIndex == 0) {
                        this.targetIndex = 2;
                    }
                    else if (this.targetIndex == 1) {
                        this.targetIndex = 0;
                    }
                    else if (this.targetIndex == 2) {
                        this.targetIndex = 1;
                    }
                    if (side == BattleScreen.enemies) {
                        if (this.targetIndex > this.enemyCount - 1) {
                            this.targetIndex = 0;
                        }
                    }
                    else if (this.targetIndex > side.length - 1) {
                        this.targetIndex = 0;
                    }
                    if (kind == 4) {
                        if (side[this.targetIndex].dead) {
                            searching = false;
                        }
                    }
                    else if (!side[this.targetIndex].dead) {
                        searching = false;
                    }
                }
                break;
            }
        }
    }

    /**
     * Effects and damage are prepared before the MP is paid. Callers set state 7 first, so
     * useSkill treats the caster as an ally.
     */
    private void applySkill() {
        this.useSkill(this.skillId, this.targetKind);
        GameCanvas.heroMp[BattleScreen.allies[this.selectedSlot].typeIndex] -= skillCost(this.skillId, BattleScreen.allies[this.selectedSlot].typeIndex);
        this.skillMenu = null;
        this.commandMenu = null;
    }

    /**
     * Revives the ally in slot if dead. Mode 1 restores 15 percent of max HP and mode 2 restores full
     * HP. The gauge restarts at half (150). Items on living allies are refused.
     */
    final void useItemOn(final int slot, final int mode) {
        // The item is refused outside battle or on a living ally.
        if (this.game.inBattle && BattleScreen.allies[slot].dead) {
            final int typeIndex = BattleScreen.allies[slot].typeIndex;
            BattleScreen.allies[slot].dead = false;
            ++this.aliveAllies;
            if (mode == 1) {
                // Mode 1 adds 15 percent of max HP, so a max of 400 gives 60; the ally's HP was
                // set to 0 when it fell.
                GameCanvas.heroHp[typeIndex] += GameCanvas.heroMaxHp[typeIndex] * 3 / 20;
            }
            else if (mode == 2) {
                GameCanvas.heroHp[typeIndex] = GameCanvas.heroMaxHp[typeIndex];
            }
            // The revived ally's gauge restarts at 150.
            this.cooldowns[slot] = 150;
        }
        else {
            this.game.canUseItem = false;
            this.game.data.showMessage("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
        }
    }

    /**
     * Chooses an ally target and the enemy's action. Only the boss (the unit whose type equals
     * battleType) counts rounds, heals or uses skills; other enemies do a basic melee attack
     * (state 10). A living ally must exist, since the target loop retries until it finds one.
     */
    private void enemyTurn() {
        // With guardCount active, slot 0 is tried first; if that ally is dead, the random retry
        // takes over.
        if (this.guardCount > 0) {
            this.targetIndex = 0;
        }
        else {
            this.targetIndex = Math.abs(GameCanvas.random.nextInt() % BattleScreen.allies.length);
        }
        while (BattleScreen.allies[this.targetIndex].dead) {
            this.targetIndex = Math.abs(GameCanvas.random.nextInt() % BattleScreen.allies.length);
        }
        if (BattleScreen.enemies[this.selectedSlot].typeIndex == this.battleType) {
            ++this.roundsElapsed;
            if (this.healAmount > 0 && this.specialUsed < this.specialLimit) {
                if (this.specialType == 1) {
                    // Self heal when HP is below healThreshold percent; a max of 1000 at 25
                    // percent heals below 250.
                    if (BattleScreen.enemies[this.selectedSlot].hp < BattleScreen.enemies[this.selectedSlot].maxHp * this.healThreshold / 100) {
                        this.skillId = 12;
                        this.healing = true;
                        ++this.specialUsed;
                    }
                }
                else if (this.specialType == 2) {
                    // Group heal when any living enemy is under the threshold; one heal covers all
                    // of them.
                    for (int i = 0; i < this.enemyCount; ++i) {
                        if (!BattleScreen.enemies[i].dead && BattleScreen.enemies[i].hp < BattleScreen.enemies[i].maxHp * this.healThreshold / 100) {
                            this.skillId = 15;
                            this.healing = true;
                            this.multiTarget = true;
                            ++this.specialUsed;
                            break;
                        }
                    }
                }
            }
            if (this.healing) {
                this.setState(13);
                // Heals go through useSkill with kind 1; in state 13, computeDamage then sets
                // damage to healAmount.
                this.useSkill(this.skillId, (byte)1);
                BattleScreen.enemies[this.selectedSlot].setState(4);
            }
            else {
                // The roll is 1 to 100, so a skillChance of 30 uses a skill on 30 of 100 turns.
                final int roll = Math.abs(GameCanvas.random.nextInt() % 100) + 1;
                if (this.skillChance <= 0 || roll > this.skillChance) {
                    this.setState(10);
                    BattleScreen.enemies[this.selectedSlot].setState(1);
                }
                else {
                    this.pickIndex = Math.abs(GameCanvas.random.nextInt() % this.skillIds.length);
                    this.skillId = this.skillIds[this.pickIndex];
                    final short scope = BattleScreen.skillTable[this.skillId][4];
                    // Scope 2 hits every living ally.
                    if (scope == 2) {
                        this.multiTarget = true;
                    }
                    this.setState(13);
                    this.useSkill(this.skillId, (byte)1);
                    BattleScreen.enemies[this.selectedSlot].setState(4);
                }
            }
        }
        else {
            this.setState(10);
            BattleScreen.enemies[this.selectedSlot].setState(1);
        }
    }

    /**
     * Records the previous state, zeroes tick and sets the number flags for the new state. 0 hides
     * all numbers, 4 hides enemy numbers, 5 shows ally numbers, 11 hides them, and 12 shows enemy
     * numbers. Nothing changes when GameCanvas.isChecksum9Bad() returns true.
     */
    private void setState(final int newState) {
        if (GameCanvas.isChecksum9Bad()) {
            return;
        }
        BattleScreen.previousState = BattleScreen.state;
        BattleScreen.state = (byte)newState;
        this.tick = 0;
        switch (newState) {
            case 0: {
                this.showDamage = false;
                this.showHealText = false;
                break;
            }
            case 4: {
                this.showHealText = false;
                break;
            }
            case 5: {
                this.showDamage = true;
                break;
            }
            case 11: {
                this.showDamage = false;
                break;
            }
            case 12: {
                this.showHealText = true;
                break;
            }
        }
    }

    /**
     * Applies the outcome once the animation finishes. finishedState is 4 or 7 for ally actions and
     * 11 or 13 for enemy actions. In single-target mode each loop stops after the first living (or,
     * for revive, dead) unit, using the stored targetIndex.
     */
    private void finishAction(final int finishedState) {
        this.tick = 0;
        switch (finishedState) {
            case 7:
            case 4: {
                // Heal skill: damage is added to the hero's HP, capped at max.
                if (this.targetKind == 0) {
                    for (int i = 0; i < BattleScreen.allies.length; ++i) {
                        if (!BattleScreen.allies[i].dead) {
                            if (this.multiTarget) {
                                this.targetIndex = i;
                            }
                            GameCanvas.heroHp[BattleScreen.allies[this.targetIndex].typeIndex] += this.damage;
                            if (GameCanvas.heroHp[BattleScreen.allies[this.targetIndex].typeIndex] > GameCanvas.heroMaxHp[BattleScreen.allies[this.targetIndex].typeIndex]) {
                                GameCanvas.heroHp[BattleScreen.allies[this.targetIndex].typeIndex] = GameCanvas.heroMaxHp[BattleScreen.allies[this.targetIndex].typeIndex];
                            }
                            if (!this.multiTarget) {
                                break;
                            }
                        }
                    }
                }
                else if (this.targetKind == 4) {
                    for (int j = 0; j < BattleScreen.allies.length; ++j) {
                        if (BattleScreen.allies[j].dead) {
                            if (this.multiTarget) {
                                this.targetIndex = j;
                            }
                            // Revives through useItemOn with mode 2 (full HP), which also counts
                            // the ally as alive again.
                            this.useItemOn(this.targetIndex, 2);
                            if (!this.multiTarget) {
                                break;
                            }
                        }
                    }
                }
                else if (this.targetKind == 1) {
                    // Damages enemies. Killing the last one ends the loop and the battle as a
                    // victory.
                    for (int k = 0; k < this.enemyCount; ++k) {
                        if (!BattleScreen.enemies[k].dead) {
                            if (this.multiTarget) {
                                this.targetIndex = k;
                            }
                            BattleScreen.enemies[this.targetIndex].hp -= this.damage;
                            if (BattleScreen.enemies[this.targetIndex].hp <= 0) {
                                BattleScreen.enemies[this.targetIndex].dead = true;
                                --this.aliveEnemies;
                                if (this.aliveEnemies <= 0) {
                                    this.spawnEffects(this.hitImageNames, BattleScreen.enemyPositions[this.targetIndex][0] + (BattleScreen.enemies[this.targetIndex].anim.width >> 1), BattleScreen.enemyPositions[this.targetIndex][1] + (BattleScreen.enemies[this.targetIndex].anim.height >> 1), 40, 20, 1, 0, true);
                                    this.victory = true;
                                    this.battleOver = true;
                                    // Partial recovery after a won battle; fallen allies get back on their feet
                                    for (int type = 0; type < 3; ++type) {
                                        if (GameCanvas.heroHp[type] > 1) {
                                            // HP under half of max gains 15 percent of max, capped
                                            // at half. With max 400, HP 100 becomes 160, while HP
                                            // 180 becomes 240 and is cut to 200.
                                            if (GameCanvas.heroHp[type] < GameCanvas.heroMaxHp[type] >> 1) {
                                                GameCanvas.heroHp[type] += GameCanvas.heroMaxHp[type] * 3 / 20;
                                                if (GameCanvas.heroHp[type] >= GameCanvas.heroMaxHp[type] >> 1) {
                                                    GameCanvas.heroHp[type] = GameCanvas.heroMaxHp[type] >> 1;
                                                }
                                            }
                                            // MP under 40 percent ((max << 1) / 5) gains 16
                                            // percent ((max << 4) / 100), capped at 40 percent.
                                            // With max 100, MP 30 becomes 46 and is cut to 40.
                                            if (GameCanvas.heroMp[type] < (GameCanvas.heroMaxMp[type] << 1) / 5) {
                                                GameCanvas.heroMp[type] += (GameCanvas.heroMaxMp[type] << 4) / 100;
                                                if (GameCanvas.heroMp[type] >= (GameCanvas.heroMaxMp[type] << 1) / 5) {
                                                    GameCanvas.heroMp[type] = (GameCanvas.heroMaxMp[type] << 1) / 5;
                                                }
                                            }
                                        }
                                        else {
                                            // Allies at HP 0 or 1 are set to 10 HP and 10 MP.
                                            GameCanvas.heroMp[type] = 10;
                                            GameCanvas.heroHp[type] = 10;
                                        }
                                    }
                                    // Leaves the enemy loop, since nothing is left to hit.
                                    break;
                                }
                                this.spawnEffects(this.hitImageNames, BattleScreen.enemyPositions[this.targetIndex][0] + (BattleScreen.enemies[this.targetIndex].anim.width >> 1), BattleScreen.enemyPositions[this.targetIndex][1] + (BattleScreen.enemies[this.targetIndex].anim.height >> 1), 40, 20, 1, 0, true);
                            }
                            else {
                                BattleScreen.enemies[this.targetIndex].setState(5);
                            }
                            if (!this.multiTarget) {
                                break;
                            }
                        }
                    }
                }
                // Skills end here. Basic attacks arrive with the state already at 5, and the walk
                // back in update sets their gauge.
                if (BattleScreen.state == 7) {
                    if (this.multiTarget) {
                        // Area skills cost the whole gauge (0); single-target skills leave 75.
                        this.cooldowns[this.selectedSlot] = 0;
                    }
                    else {
                        this.cooldowns[this.selectedSlot] = 75;
                    }
                    this.setState(0);
                    BattleScreen.allies[this.selectedSlot].setState(0);
                    if (this.targetKind == 1) {
                        BattleScreen.enemies[this.targetIndex].setState(0);
                    }
                    break;
                }
                break;
            }
            case 11:
            case 13: {
                // Enemy MP is kept at 0 or above.
                if (BattleScreen.enemies[this.selectedSlot].mp < 0) {
                    BattleScreen.enemies[this.selectedSlot].mp = 0;
                }
                // Boss heals cover all living enemies for an area heal, and otherwise only the
                // caster.
                if (this.healing) {
                    if (this.multiTarget) {
                        for (int index = 0; index < this.enemyCount; ++index) {
                            if (!BattleScreen.enemies[index].dead) {
                                BattleScreen.enemies[index].hp += this.damage;
                                if (BattleScreen.enemies[index].hp > BattleScreen.enemies[index].maxHp) {
                                    BattleScreen.enemies[index].hp = BattleScreen.enemies[index].maxHp;
                                }
                            }
                        }
                    }
                    else {
                        BattleScreen.enemies[this.selectedSlot].hp += this.damage;
                        if (BattleScreen.enemies[this.selectedSlot].hp > BattleScreen.enemies[this.selectedSlot].maxHp) {
                            BattleScreen.enemies[this.selectedSlot].hp = BattleScreen.enemies[this.selectedSlot].maxHp;
                        }
                    }
                }
                else {
                    for (int index = 0; index < BattleScreen.allies.length; ++index) {
                        if (!BattleScreen.allies[index].dead) {
                            if (this.multiTarget) {
                                this.targetIndex = index;
                            }
                            GameCanvas.heroHp[BattleScreen.allies[this.targetIndex].typeIndex] -= this.damage;
                            // A fallen ally is clamped to 0 HP and shown in state 6. With none
                            // left, the battle ends as a defeat, since victory stays false.
                            if (GameCanvas.heroHp[BattleScreen.allies[this.targetIndex].typeIndex] <= 0) {
                                GameCanvas.heroHp[BattleScreen.allies[this.targetIndex].typeIndex] = 0;
                                BattleScreen.allies[this.targetIndex].dead = true;
                                BattleScreen.allies[this.targetIndex].setState(6);
                                --this.aliveAllies;
                                if (this.aliveAllies <= 0) {
                                    this.aliveAllies = 0;
                                    this.battleOver = true;
                                    break;
                                }
                            }
                            else {
                                BattleScreen.allies[this.targetIndex].setState(5);
                            }
                            if (!this.multiTarget) {
                                break;
                            }
                        }
                    }
                }
                // Reaching roundLimit ends the battle without setting victory.
                if (this.roundsElapsed >= this.roundLimit && this.roundLimit > 0) {
                    this.battleOver = true;
                }
                // An enemy skill (state 13) ends here. A melee attack arrives in state 12 and ends
                // when the enemy is back in place.
                if (BattleScreen.state == 13) {
                    if (this.multiTarget) {
                        this.enemyCooldowns[this.selectedSlot] = 0;
                    }
                    else {
                        this.enemyCooldowns[this.selectedSlot] = 75;
                    }
                    this.setState(0);
                    BattleScreen.enemies[this.selectedSlot].setState(0);
                    if (!this.healing) {
                        BattleScreen.allies[this.targetIndex].setState(0);
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Adds a burst of 40 particles at (x, y) to the shared overlays that paint draws. Each
     * particle gets x and y speeds of -19 to 19 and a third value of 0 to 19. The images come from
     * ScriptRunner.defaultPack.
     */
    private void spawnEffects(final String[] imageNames, final int x, final int y, final int count, final int range, final int speed, final int delay, final boolean fade) {
        final Image[] images = new Image[imageNames.length];
        for (int i = 0; i < images.length; ++i) {
            images[i] = ScriptRunner.defaultPack.loadImage(imageNames[i]);
        }
        final ParticleEmitter emitter = new ParticleEmitter(images, 40, 0);
        emitter.accelX = 2;
        emitter.accelY = 2;
        for (int j = 0; j < 40; ++j) {
            emitter.addParticle(j, x, y, GameCanvas.random.nextInt() % 20, GameCanvas.random.nextInt() % 20, Math.abs(GameCanvas.random.nextInt() % 20));
        }
        this.game.overlays.add(emitter);
    }

    /**
     * Resets the allies for another round of the same battle. All are revived and idle, every buff
     * amount is taken back off the stats, both buff tables are cleared, guard and auto attack are
     * turned off, and the result is cleared. Enemies are left as they are.
     */
    final void reset() {
        GameCanvas.screenState = 15;
        BattleScreen.state = 0;
        this.battleOver = false;
        this.autoAttack = false;
        this.resultMenu = null;
        this.aliveAllies = BattleScreen.allies.length;
        this.guardCount = 0;
        for (int i = 0; i < BattleScreen.allies.length; ++i) {
            BattleScreen.allies[i].dead = false;
            BattleScreen.allies[i].setState(0);
            final int typeIndex = BattleScreen.allies[i].typeIndex;
            for (int j = 0; j < 3; ++j) {
                // Amounts are subtracted before being zeroed; in the other order the buffs would
                // stay in the stats.
                GameCanvas.unitStats[typeIndex][j] -= this.skillBuffAmount[typeIndex][j];
                GameCanvas.unitStats[typeIndex][j] -= this.buffAmount[typeIndex][j];
                this.skillBuffAmount[typeIndex][j] = 0;
                this.buffAmount[typeIndex][j] = 0;
                this.skillBuffTurns[typeIndex][j] = 0;
                this.buffTurns[typeIndex][j] = 0;
            }
        }
        this.game.itemMenu = null;
    }

    /**
     * Shows a skill's numbers as its effect nears its end: ally skills (state 7) use showDamage,
     * and enemy skills (state 13) use showHealText.
     */
    private void showActionText(final int actionState) {
        switch (actionState) {
            case 7: {
                this.showDamage = true;
                break;
            }
            case 13: {
                this.showHealText = true;
                break;
            }
        }
    }

    // Picks a drop among items 101..118, weighted by their drop rate stat
    private static int rollReward() {
        int result = 0;
        int count = 0;
        int total = 0;
        for (int i = 101; i <= 118; ++i) {
            if (GameCanvas.getItemStat(i, 12) != 0) {
                ++count;
            }
        }
        final int[][] ranges = new int[count][3];
        int filled = 0;
        for (int j = 101; j <= 118; ++j) {
            if (GameCanvas.getItemStat(j, 12) != 0) {
                ranges[filled][0] = j;
                ranges[filled][1] = total;
                ranges[filled][2] = total + GameCanvas.getItemStat(j, 12);
                ++filled;
                total += GameCanvas.getItemStat(j, 12);
            }
        }
        // Rates of 5 and 10 give ranges [0,5) and [5,15); with a total of 15, a roll of 7 picks
        // the second item. At least one item needs a nonzero rate.
        final int roll = Math.abs(GameCanvas.random.nextInt()) % total;
        for (int k = 0; k < filled; ++k) {
            if (roll >= ranges[k][1] && roll < ranges[k][2]) {
                result = ranges[k][0];
                break;
            }
        }
        return result;
    }

    /**
     * Clears dead flags and gives allies at 0 HP a fifth of max HP; a max of 500 gives 100.
     */
    static void restoreHp() {
        for (int i = 0; i < BattleScreen.allies.length; ++i) {
            BattleScreen.allies[i].dead = false;
            final int typeIndex = ((Actor)GameCanvas.party.get(i)).typeId;
            if (GameCanvas.heroHp[typeIndex] <= 0) {
                GameCanvas.heroHp[typeIndex] = GameCanvas.heroMaxHp[typeIndex] / 5;
            }
        }
    }

    /**
     * Enters state 15 and builds the result pages. A win pays experience, money and items, applies
     * level-ups, and sets tick to 20 times the page count: 20 for rewards only, 40 with level-ups,
     * 60 with queued messages. A non-arena battle of type 12 pays nothing. Losses get one page.
     */
    private void showResult() {
        this.setState(15);
        if (this.victory && (this.battleType != 12 || this.arenaMode)) {
            int experience = 0;
            if (this.fixedReward > 0) {
                experience = this.fixedReward;
            }
            else {
                for (int i = 0; i < this.enemyCount; ++i) {
                    experience += BattleScreen.enemies[i].expReward;
                }
            }
            // The double experience offer (its flag is armorSlot) doubles experience. One fallen
            // ally halves it once, no matter how many fell.
            if (this.game.armorSlot >= 1) {
                experience <<= 1;
            }
            for (int j = 0; j < BattleScreen.allies.length; ++j) {
                if (BattleScreen.allies[j].dead) {
                    experience /= 2;
                    break;
                }
            }
            int money = 0;
            // Boss money is the running gold value times 1.2, stored back so the next boss pays
            // more.
            if (this.battleType == BattleScreen.enemies[0].typeIndex && !this.arenaMode) {
                BattleScreen.enemies[0].moneyReward = this.gold * 120 / 100;
                this.gold = BattleScreen.enemies[0].moneyReward;
            }
            for (int k = 0; k < this.enemyCount; ++k) {
                money += BattleScreen.enemies[k].moneyReward;
            }
            // The double money offer (its flag is difficulty) doubles the gold.
            if (this.game.difficulty >= 1) {
                money <<= 1;
            }
            // Arena wins pay no money; this is applied after the doubling.
            if (this.arenaMode) {
                money = 0;
            }
            this.game.data.addMoney(money, false);
            int line = 0;
            if (this.rewardIndex >= 0) {
                // These pages hold a money line, an item line and one line per ally.
                this.rewardLines = new String[GameCanvas.party.size + 2];
                if (GameCanvas.itemCounts[this.rewardIndex] < 20) {
                    ++GameCanvas.itemCounts[this.rewardIndex];
                }
                this.rewardLines[line++] = "\u5f97\u5230\u94f6\u4e24\uff1a" + money;
                this.rewardLines[line++] = "\u83b7\u5f97\uff1a" + GameCanvas.itemNames[this.rewardIndex];
            }
            else if (this.arenaMode) {
                // The arena's last level grants items 24, 29 and 34, with no money line.
                if (this.game.data.level == 29) {
                    this.rewardLines = new String[GameCanvas.party.size + 3];
                    ++GameCanvas.itemCounts[24];
                    ++GameCanvas.itemCounts[29];
                    ++GameCanvas.itemCounts[34];
                    this.rewardLines[line++] = "\u83b7\u5f97\uff1a" + GameCanvas.itemNames[24];
                    this.rewardLines[line++] = "\u83b7\u5f97\uff1a" + GameCanvas.itemNames[29];
                    this.rewardLines[line++] = "\u83b7\u5f97\uff1a" + GameCanvas.itemNames[34];
                }
                else {
                    this.rewardLines = new String[GameCanvas.party.size];
                }
            }
            else if (Math.abs(GameCanvas.random.nextInt()) % 100 < 20) {
                // Random battles drop an item 20 percent of the time; an item already held 20
                // times is not raised further.
                this.rewardLines = new String[GameCanvas.party.size + 2];
                this.rewardLines[line++] = "\u5f97\u5230\u94f6\u4e24\uff1a" + money;
                final int rollReward = rollReward();
                if (GameCanvas.itemCounts[rollReward] < 20) {
                    ++GameCanvas.itemCounts[rollReward];
                }
                this.rewardLines[line++] = "\u83b7\u5f97\uff1a" + GameCanvas.itemNames[rollReward];
            }
            else {
                this.rewardLines = new String[GameCanvas.party.size + 1];
                this.rewardLines[line++] = "\u5f97\u5230\u94f6\u4e24\uff1a" + money;
            }
            // A lone ally gets one line without a name.
            if (BattleScreen.allies.length == 1) {
                this.rewardLines[line] = "\u7ecf\u9a8c\uff1a+" + experience;
            }
            else {
                for (int ally = 0; ally < BattleScreen.allies.length; ++ally) {
                    if (GameCanvas.unitLevel[BattleScreen.allies[ally].typeIndex] < GameCanvas.maxLevel) {
                        this.rewardLines[ally + line] = BattleScreen.allies[ally].name + " " + "\u7ecf\u9a8c\uff1a" + "+" + experience;
                    }
                    else {
                        this.rewardLines[ally + line] = BattleScreen.allies[ally].name + " " + "\u5df2\u8fbe\u6700\u9ad8\u7b49\u7ea7";
                    }
                }
            }
            final ObjectList levelUps = new ObjectList(4);
            for (int index = 0; index < BattleScreen.allies.length; ++index) {
                final int typeIndex = BattleScreen.allies[index].typeIndex;
                // Experience stops applying at level 50, while the lines above compare against
                // GameCanvas.maxLevel.
                if (GameCanvas.unitLevel[typeIndex] < 50) {
                    final int oldLevel = GameCanvas.unitLevel[typeIndex];
                    // Experience is granted in chunks of 500 so several level-ups can happen at once
                    for (int chunk = 0; chunk <= experience / 500; ++chunk) {
                        // 1200 experience adds 500, 500 and then 200, testing for a level after
                        // each step, so it can give up to three levels.
                        if (chunk == experience / 500) {
                            this.game.heroExperience[typeIndex] += (long)(experience % 500);
                        }
                        else {
                            this.game.heroExperience[typeIndex] += 500L;
                        }
                        // Each level needs expForLevel more past levelStartExp, and levelStartExp
                        // moves forward on each level-up.
                        if (this.game.heroExperience[typeIndex] >= this.game.levelStartExp[typeIndex] + GameCanvas.expForLevel(typeIndex)) {
                            this.game.levelStartExp[typeIndex] = this.game.levelStartExp[typeIndex] + GameCanvas.expForLevel(typeIndex);
                            this.game.levelUpUnit(typeIndex);
                        }
                    }
                    String prefix = "";
                    if (oldLevel < GameCanvas.unitLevel[typeIndex]) {
                        if (BattleScreen.allies.length > 1) {
                            prefix = BattleScreen.allies[index].name + " ";
                        }
                        levelUps.add(prefix + " \u5347\u7ea7\u81f3:" + GameCanvas.unitLevel[typeIndex]);
                    }
                }
            }
            // tick starts at 20 per page, the countdown updateResult uses.
            this.tick = 20;
            if (levelUps.size > 0) {
                this.levelUpLines = new String[levelUps.size];
                for (int i = 0; i < levelUps.size; ++i) {
                    this.levelUpLines[i] = (String)levelUps.get(i);
                }
                this.tick = 40;
            }
            if (BattleScreen.pendingMessages.size > 0) {
                this.resultLines = new String[BattleScreen.pendingMessages.size];
                for (int i = 0; i < BattleScreen.pendingMessages.size; ++i) {
                    this.resultLines[i] = (String)BattleScreen.pendingMessages.get(i);
                }
                this.tick = 60;
                BattleScreen.pendingMessages.clear();
            }
        }
        else {
            this.tick = 20;
        }
    }

    /**
     * Runs each update in state 15. It swaps the text box when tick hits a page boundary, counts
     * tick down, and leaves the battle at 0. With queued messages the page order is rewards,
     * level-ups, then messages; with level-ups only, it is rewards then level-ups.
     */
    private void updateResult() {
        this.release();
        if (this.victory) {
            if (this.resultLines != null) {
                if (this.tick == 60) {
                    this.resultMenu = this.createTextBox(this.rewardLines);
                }
                else if (this.tick == 40 && this.levelUpLines != null) {
                    this.resultMenu = this.createTextBox(this.levelUpLines);
                }
                else if (this.tick == 20) {
                    this.resultMenu = this.createTextBox(this.resultLines);
                }
            }
            else if (this.levelUpLines != null) {
                if (this.tick == 40) {
                    this.resultMenu = this.createTextBox(this.rewardLines);
                }
                else if (this.tick == 20) {
                    this.resultMenu = this.createTextBox(this.levelUpLines);
                }
            }
            else if (this.rewardLines != null) {
                if (this.tick == 20) {
                    this.resultMenu = this.createTextBox(this.rewardLines);
                }
            }
            else if (this.tick == 20) {
                final String[] lines = new String[1];
                lines[0] = "\u6218\u6597\u80dc\u5229";
                this.resultMenu = this.createTextBox(lines);
            }
        }
        else if (this.tick == 20) {
            final String[] lines = new String[1];
            lines[0] = "\u6218\u6597\u5931\u8d25";
            this.resultMenu = this.createTextBox(lines);
        }
        if (this.tick > 0) {
            --this.tick;
        }
        else {
            this.tick = 0;
            if (this.victory) {
                // Boss wins run pendingText before cleanup clears it.
                if (this.battleType > 0 && this.pendingText != null) {
                    this.game.data.runScript(ScriptRunner.loadedPack, this.pendingText);
                }
                GameCanvas.screenState = 18;
                // Finishing arena level 29 ends arena mode and sets the two script variables.
                if (this.arenaMode && ScriptRunner.getVar("arena") == 29) {
                    this.arenaMode = false;
                    ScriptRunner.setVar("arena", -1);
                    ScriptRunner.setVar("right", 1);
                }
                restoreHp();
                this.cleanup();
            }
            else if ((this.battleType == 8 || this.battleType == 20) && !this.arenaMode && this.pendingText != null) {
                // Losing a type 8 or 20 battle that has a script runs the script and returns to
                // screen state 18, as a win does.
                this.game.data.runScript(ScriptRunner.loadedPack, this.pendingText);
                restoreHp();
                this.cleanup();
                GameCanvas.screenState = 18;
            }
            else {
                // Any other loss opens the exit menu.
                this.game.openExitMenu();
            }
        }
    }

    /**
     * Undoes the battle. It frees effects, images and menus, clears fields, removes buff amounts
     * from stats, resets and drops the ally and enemy Units, and evicts their animations. It then
     * puts party actors back at their saved positions and resumes map music. Nothing happens when
     * isChecksum9Bad returns true.
     */
    final void cleanup() {
        if (GameCanvas.isChecksum9Bad()) {
            return;
        }
        if (this.targetEffect != null) {
            this.targetEffect.reset();
            this.targetEffect = null;
        }
        if (this.allEffects != null) {
            for (int i = 0; i < this.allEffects.length; ++i) {
                this.allEffects[i].reset();
            }
            this.allEffects = null;
        }
        if (this.skillSprite != null) {
            this.skillSprite.reset();
            this.skillSprite = null;
        }
        for (int j = 0; j < GameCanvas.skillAnimations.length; ++j) {
            GameCanvas.imageCache.remove(GameCanvas.skillAnimations[j]);
        }
        this.upImage = null;
        GameCanvas.speakerImage = null;
        this.game.coverImage = null;
        BattleScreen.nameImage = null;
        this.resultMenu = null;
        this.commandMenu = null;
        this.skillMenu = null;
        this.resultLines = null;
        this.levelUpLines = null;
        this.rewardLines = null;
        this.pendingText = null;
        // The turn tables go now; the amount tables stay until the stat rollback below has read
        // them.
        this.buffTurns = null;
        this.skillBuffTurns = null;
        this.victory = false;
        this.showDamage = false;
        this.showHealText = false;
        this.autoAttack = false;
        this.battleOver = false;
        this.cooldowns = null;
        this.enemyCooldowns = null;
        this.skillIds = null;
        for (int k = 0; k < GameCanvas.digitImages.length; ++k) {
            GameCanvas.digitImages[k] = null;
        }
        this.skillChance = 0;
        this.specialUsed = 0;
        this.fixedReward = 0;
        this.roundsElapsed = 0;
        this.game.stepCount = 0;
        this.healAmount = 0;
        this.specialLimit = 0;
        this.specialUsed = 0;
        this.healThreshold = 0;
        this.specialType = 0;
        this.roundLimit = 0;
        this.aliveAllies = 0;
        this.aliveEnemies = 0;
        this.game.inBattle = false;
        // This loop must run before the amount tables are nulled.
        for (int ally = 0; ally < BattleScreen.allies.length; ++ally) {
            final int type = BattleScreen.allies[ally].typeIndex;
            for (int stat = 0; stat < 3; ++stat) {
                GameCanvas.unitStats[type][stat] -= this.skillBuffAmount[type][stat];
                GameCanvas.unitStats[type][stat] -= this.buffAmount[type][stat];
            }
        }
        this.buffAmount = null;
        this.skillBuffAmount = null;
        for (int i = 0; i < BattleScreen.allies.length; ++i) {
            BattleScreen.allies[i].reset();
        }
        BattleScreen.allies = null;
        for (int i = 0; i < this.enemyCount; ++i) {
            BattleScreen.enemies[i].reset();
            GameCanvas.imageCache.remove(GameCanvas.fighterAnimations[BattleScreen.enemies[i].typeIndex]);
            // canFlee and arenaMode are reset inside this loop, so they change only when
            // enemyCount is above 0.
            this.canFlee = true;
            this.arenaMode = false;
            BattleScreen.enemies[i] = null;
        }
        GameCanvas.imageCache.remove("/03.a");
        // Party actors get back their animation and saved map position and act facing their old
        // direction.
        for (int i = 0; i < GameCanvas.party.size; ++i) {
            final Actor actor = (Actor)GameCanvas.party.get(i);
            actor.loadAnimation();
            actor.x = GameCanvas.startX[i];
            actor.y = GameCanvas.startY[i];
            actor.act(actor.facing);
        }
        this.game.overlays.clear();
        this.game.map.dirty = true;
        ScriptRunner.state = 3;
        GameCanvas.playMusic();
        System.gc();
    }

    /**
     * Leaves through cleanup. If the focused actor moved, it is turned to the player's facing;
     * then script state 5 and screen state 18 are set.
     */
    final void exitBattle() {
        this.cleanup();
        if (ScriptRunner.getActor(this.game.focusIndex).moved) {
            if (ScriptRunner.getActor(this.game.focusIndex).facing == GameCanvas.player.facing) {
                ScriptRunner.getActor(this.game.focusIndex).turn(GameCanvas.player.facing);
            }
            else {
                ScriptRunner.getActor(this.game.focusIndex).setFacing(GameCanvas.player.facing);
            }
        }
        ScriptRunner.state = 5;
        GameCanvas.screenState = 18;
    }

    /**
     * Builds the skill list of one unit. menuKind 0 is the field menu for a party slot (screen
     * state 12). Any other value is the battle menu for an ally slot, which enters state 6 and
     * shows the MP cost of the selected skill. The battle layout needs one of the two supported
     * screen sizes.
     */
    final void showSkillMenu(final int slot, final int menuKind) {
        int type = 0;
        if (menuKind == 0) {
            type = ((Actor)GameCanvas.party.get(slot)).typeId;
        }
        else {
            type = BattleScreen.allies[slot].typeIndex;
        }
        final byte known = this.skillCounts[type];
        String[] names = null;
        if (known >= 0) {
            names = new String[known + 1];
            for (int i = 0; i < known + 1; ++i) {
                names[i] = GameCanvas.skillNames[this.skillSlots[type][i]];
            }
        }
        if (menuKind == 0) {
            this.skillMenu = new ItemList(names, GameCanvas.offsetX + 65, GameCanvas.offsetY + 56, 3, 1, 90, (byte)0);
            this.skillMenu.visible = false;
            this.game.focusIndex = slot;
            GameCanvas.screenState = 12;
        }
        else {
            if (GameConstants.screenWidth >= 240 && GameConstants.screenHeight != 240) {
                this.skillMenu = new ItemList(names, 20, GameConstants.screenHeight - 205, 3, 1, 100, (byte)0);
            }
            else if (GameConstants.screenWidth == 176 || (GameConstants.screenWidth == 320 && GameConstants.screenHeight == 240)) {
                this.skillMenu = new ItemList(names, 20, GameCanvas.reelImages[1].getHeight() << 1, 3, 1, 100, (byte)0);
            }
            GameCanvas.screenState = 15;
            this.setState(6);
            this.skillMenu.centerHorizontally();
            this.game.currentScene = null;
            final int skill = this.skillSlots[BattleScreen.allies[this.selectedSlot].typeIndex][this.skillMenu.getSelected()];
            this.game.createMessage(GameCanvas.skillNames[skill] + "\u6d88\u8017\u6cd5\u529b: " + skillCost(skill, BattleScreen.allies[this.selectedSlot].typeIndex), 4);
        }
        this.skillMenu.reset();
        this.skillMenu.enabled = true;
    }

    /**
     * Wraps lines wider than the screen width minus wrapMargin and returns a centred, read-only,
     * disabled list box that shows them all.
     */
    private ItemList createTextBox(final String[] lines) {
        final ObjectList wrapped = new ObjectList(10);
        for (int i = 0; i < lines.length; ++i) {
            if (GameCanvas.font.stringWidth(lines[i]) > GameConstants.screenWidth - this.game.wrapMargin) {
                final String[] parts = GameCanvas.wrapText(lines[i], GameConstants.screenWidth - this.game.wrapMargin);
                for (int j = 0; j < parts.length; ++j) {
                    wrapped.add(parts[j]);
                }
            }
            else {
                wrapped.add(lines[i]);
            }
        }
        final String[] boxLines = new String[wrapped.size];
        for (int k = 0; k < wrapped.size; ++k) {
            boxLines[k] = (String)wrapped.get(k);
        }
        final ItemList box = new ItemList(boxLines, 20, 20, boxLines.length, 1, 140, (byte)0);
        box.centerVertically();
        box.centerHorizontally();
        box.readOnly = true;
        box.enabled = false;
        return box;
    }

    /**
     * Runs the per-frame logic for the current state. Outside the result screen it then advances
     * tick and every unit's animation, and it raises floating numbers while they show.
     */
    final void update() {
        switch (BattleScreen.state) {
            case 0: {
                if (this.battleOver) {
                    this.showResult();
                    break;
                }
                // Fill the turn gauges; the first unit to reach 300 acts
                for (int i = 0; i < BattleScreen.allies.length; ++i) {
                    final Unit ally = BattleScreen.allies[i];
                    if (!ally.dead) {
                        ally.state = 0;
                        // An ally is ready when its gauge exceeds 300 minus agility. Allies are
                        // checked first and return at once, so they win ties, and only one unit
                        // can start acting per frame.
                        if (this.cooldowns[i] > 300 - GameCanvas.unitStats[BattleScreen.allies[i].typeIndex][GameCanvas.agilityIndex]) {
                            this.cooldowns[i] = 300;
                            this.selectedSlot = i;
                            this.decrementCooldowns(i);
                            this.multiTarget = false;
                            if (!this.autoAttack) {
                                this.createCommandMenu();
                                this.setState(1);
                                return;
                            }
                            this.selectRandomEnemy();
                            return;
                        }
                        this.cooldowns[i] += GameCanvas.unitStats[BattleScreen.allies[i].typeIndex][GameCanvas.agilityIndex];
                    }
                }
                // Enemies are checked after allies; the first ready one acts and the loop stops.
                for (int i = 0; i < this.enemyCount; ++i) {
                    final Unit enemy = BattleScreen.enemies[i];
                    if (!enemy.dead) {
                        enemy.state = 0;
                        if (this.enemyCooldowns[i] > 300 - enemy.speed) {
                            this.enemyCooldowns[i] = 300;
                            this.selectedSlot = i;
                            // Flags from the last action are cleared before the enemy decides.
                            this.healing = false;
                            this.multiTarget = false;
                            this.enemyTurn();
                            break;
                        }
                        this.enemyCooldowns[i] += enemy.speed;
                    }
                }
                break;
            }
            case 2: {
                ++this.pauseTicks;
                if (this.pauseTicks > 1) {
                    this.pauseTicks = 0;
                }
                break;
            }
            case 3: {
                // Types 0 and 2 walk to the target; type 1 attacks in place with its projectile.
                switch (BattleScreen.allies[this.selectedSlot].typeIndex) {
                    case 0:
                    case 2: {
                        final Unit ally = BattleScreen.allies[this.selectedSlot];
                        final Unit enemy = BattleScreen.enemies[this.targetIndex];
                        // Moves 20 pixels left per frame until it reaches the enemy's right edge,
                        // snapping on the last step.
                        if (ally.x >= enemy.x + enemy.anim.width + 20) {
                            ally.x -= 20;
                        }
                        else {
                            ally.x = enemy.x + enemy.anim.width;
                        }
                        // y moves in proportion to x, so both arrive together; a 60-pixel height
                        // gap over a 200-pixel run gives 6 pixels per frame.
                        final int step = Math.abs(BattleScreen.playerPositions[this.selectedSlot][1] - BattleScreen.enemyPositions[this.targetIndex][1]) * 20 / (BattleScreen.playerPositions[this.selectedSlot][0] - BattleScreen.enemyPositions[this.targetIndex][0] - enemy.anim.width);
                        if (ally.y >= enemy.y + step) {
                            ally.y -= step;
                        }
                        else if (ally.y <= enemy.y - step) {
                            ally.y += step;
                        }
                        else {
                            ally.y = enemy.y;
                        }
                        // On arrival, damage is rolled and the strike animation starts.
                        if (ally.x == enemy.x + enemy.anim.width && ally.y == enemy.y) {
                            this.computeDamage(0);
                            this.setState(4);
                            ally.setState(3);
                        }
                        break;
                    }
                    case 1: {
                        this.computeDamage(0);
                        this.setState(4);
                        BattleScreen.allies[this.selectedSlot].setState(3);
                        this.skillSprite.x = BattleScreen.enemies[this.targetIndex].x;
                        this.skillSprite.y = BattleScreen.enemies[this.targetIndex].y;
                        this.skillSprite.stateDone = false;
                        this.skillSprite.frame = 0;
                        this.returnDelay = 0;
                        break;
                    }
                }
                break;
            }
            case 4: {
                // When the strike finishes, damage is applied and the ally heads back.
                if (BattleScreen.allies[this.selectedSlot].stateDone) {
                    this.setState(5);
                    BattleScreen.allies[this.selectedSlot].setState(2);
                    this.finishAction(4);
                }
                break;
            }
            case 5: {
                switch (BattleScreen.allies[this.selectedSlot].typeIndex) {
                    case 0:
                    case 2: {
                        final Unit ally = BattleScreen.allies[this.selectedSlot];
                        // Walks back to the ally's anchor with the same steps.
                        if (ally.x <= BattleScreen.playerPositions[this.selectedSlot][0] - 20) {
                            ally.x += 20;
                        }
                        else {
                            ally.x = BattleScreen.playerPositions[this.selectedSlot][0];
                        }
                        final int step = Math.abs(BattleScreen.playerPositions[this.selectedSlot][1] - BattleScreen.enemyPositions[this.targetIndex][1]) * 20 / (BattleScreen.playerPositions[this.selectedSlot][0] - BattleScreen.enemyPositions[this.targetIndex][0] - BattleScreen.enemies[this.targetIndex].anim.width);
                        if (ally.y >= BattleScreen.playerPositions[this.selectedSlot][1] + step) {
                            ally.y -= step;
                        }
                        else if (ally.y <= BattleScreen.playerPositions[this.selectedSlot][1] - step) {
                            ally.y += step;
                        }
                        else {
                            ally.y = BattleScreen.playerPositions[this.selectedSlot][1];
                        }
                        if (ally.x == BattleScreen.playerPositions[this.selectedSlot][0] && ally.y == BattleScreen.playerPositions[this.selectedSlot][1]) {
                            this.setState(0);
                            // A basic attack leaves the gauge at 150.
                            this.cooldowns[this.selectedSlot] = 150;
                            ally.setState(0);
                        }
                        break;
                    }
                    case 1: {
                        ++this.returnDelay;
                        // Type 1 waits seven frames, then ends its turn with the same gauge value.
                        if (this.returnDelay > 6) {
                            this.setState(0);
                            this.cooldowns[this.selectedSlot] = 150;
                            BattleScreen.allies[this.selectedSlot].setState(0);
                        }
                        break;
                    }
                }
                break;
            }
            case 7:
            case 13: {
                // The effect runs until tick passes effectFrames. Numbers appear two frames before
                // the end, and then finishAction applies the result.
                if (this.tick <= this.effectFrames) {
                    this.tickSkill();
                    if (this.tick == this.effectFrames - 2) {
                        this.showActionText(BattleScreen.state);
                    }
                    break;
                }
                this.finishAction(BattleScreen.state);
                break;
            }
            case 10: {
                // Enemy melee: the enemy walks right toward the ally's left edge, mirroring the
                // ally approach.
                final Unit enemy = BattleScreen.enemies[this.selectedSlot];
                final Unit ally = BattleScreen.allies[this.targetIndex];
                if (enemy.x <= ally.x - enemy.anim.width - 20) {
                    enemy.x += 20;
                }
                else {
                    enemy.x = ally.x - enemy.anim.width;
                }
                final int step = Math.abs(BattleScreen.enemyPositions[this.selectedSlot][1] - BattleScreen.playerPositions[this.targetIndex][1]) * 20 / (BattleScreen.playerPositions[this.targetIndex][0] - BattleScreen.enemyPositions[this.selectedSlot][0] - enemy.anim.width);
                if (enemy.y >= ally.y + step) {
                    enemy.y -= step;
                }
                else if (enemy.y <= ally.y - step) {
                    enemy.y += step;
                }
                else {
                    enemy.y = ally.y;
                }
                if (enemy.x == ally.x - enemy.anim.width && enemy.y == ally.y) {
                    this.computeDamage(1);
                    this.setState(11);
                    enemy.setState(3);
                }
                break;
            }
            case 11: {
                // Once the strike is done, damage is applied and the enemy walks back.
                if (BattleScreen.enemies[this.selectedSlot].stateDone) {
                    this.setState(12);
                    BattleScreen.enemies[this.selectedSlot].setState(2);
                    this.finishAction(11);
                }
                break;
            }
            case 12: {
                final Unit enemy = BattleScreen.enemies[this.selectedSlot];
                if (enemy.x >= BattleScreen.enemyPositions[this.selectedSlot][0] + 20) {
                    enemy.x -= 20;
                }
                else {
                    enemy.x = BattleScreen.enemyPositions[this.selectedSlot][0];
                }
                final int step = Math.abs(BattleScreen.enemyPositions[this.selectedSlot][1] - BattleScreen.playerPositions[this.targetIndex][1]) * 20 / (BattleScreen.playerPositions[this.targetIndex][0] - BattleScreen.enemyPositions[this.selectedSlot][0] - enemy.anim.width);
                if (enemy.y >= BattleScreen.enemyPositions[this.selectedSlot][1] + step) {
                    enemy.y -= step;
                }
                else if (enemy.y <= BattleScreen.enemyPositions[this.selectedSlot][1] - step) {
                    enemy.y += step;
                }
                else {
                    enemy.y = BattleScreen.enemyPositions[this.selectedSlot][1];
                }
                if (enemy.x == BattleScreen.enemyPositions[this.selectedSlot][0] && enemy.y == BattleScreen.enemyPositions[this.selectedSlot][1]) {
                    this.setState(0);
                    // An enemy basic attack leaves its gauge at 75.
                    this.enemyCooldowns[this.selectedSlot] = 75;
                    enemy.setState(0);
                }
                break;
            }
            case 14: {
                // In the dialog states, game.screenWidth counts from 0 to 4 and wraps.
                if (this.game.screenWidth++ > 3) {
                    this.game.screenWidth = 0;
                }
                break;
            }
            case 15: {
                this.updateResult();
                break;
            }
            case 16: {
                if (this.game.screenWidth++ > 3) {
                    this.game.screenWidth = 0;
                }
                break;
            }
        }
        // In state 15 updateResult owns tick, so it is not advanced here.
        if (BattleScreen.state != 15) {
            ++this.tick;
            for (int i = 0; i < BattleScreen.allies.length; ++i) {
                BattleScreen.allies[i].update();
            }
            for (int i = 0; i < this.enemyCount; ++i) {
                BattleScreen.enemies[i].update();
            }
        }
        if (!this.showDamage && !this.showHealText) {
            this.floatOffset = 0;
            return;
        }
        this.floatOffset += 2;
    }

    /**
     * Ends the battle at once as a win. Every enemy dies, the burst appears on the last one that
     * was alive, and the party gets the same recovery as a normal win.
     */
    public final void winBattle() {
        for (int i = 0; i < this.enemyCount; ++i) {
            BattleScreen.enemies[i].hp = 0;
            if (!BattleScreen.enemies[i].dead) {
                this.targetIndex = i;
            }
            BattleScreen.enemies[i].dead = true;
            this.aliveEnemies = 0;
        }
        this.spawnEffects(this.hitImageNames, BattleScreen.enemyPositions[this.targetIndex][0] + (BattleScreen.enemies[this.targetIndex].anim.width >> 1), BattleScreen.enemyPositions[this.targetIndex][1] + (BattleScreen.enemies[this.targetIndex].anim.height >> 1), 40, 20, 1, 0, true);
        this.victory = true;
        this.battleOver = true;
        for (int member = 0; member < GameCanvas.party.size; ++member) {
            final int type = ((Actor)GameCanvas.party.get(member)).typeId;
            if (GameCanvas.heroHp[type] > 1) {
                if (GameCanvas.heroHp[type] < GameCanvas.heroMaxHp[type] >> 1) {
                    GameCanvas.heroHp[type] += GameCanvas.heroMaxHp[type] * 3 / 20;
                    if (GameCanvas.heroHp[type] >= GameCanvas.heroMaxHp[type] >> 1) {
                        GameCanvas.heroHp[type] = GameCanvas.heroMaxHp[type] >> 1;
                    }
                }
                if (GameCanvas.heroMp[type] < (GameCanvas.heroMaxMp[type] << 1) / 5) {
                    GameCanvas.heroMp[type] += (GameCanvas.heroMaxMp[type] << 4) / 100;
                    if (GameCanvas.heroMp[type] >= (GameCanvas.heroMaxMp[type] << 1) / 5) {
                        GameCanvas.heroMp[type] = (GameCanvas.heroMaxMp[type] << 1) / 5;
                    }
                }
            }
            else {
                GameCanvas.heroMp[type] = 10;
                GameCanvas.heroHp[type] = 10;
            }
        }
    }

    /**
     * Handles taps during target selection. For target kinds other than 1, a tap on an ally's HUD
     * column picks that ally; otherwise a touch box at the bottom centre of each unit is tested. A
     * tap on a valid unit selects it, and a second tap on the current target sends key 100004,
     * which confirms.
     */
    public final void onPointer(final int px, final int py) {
        byte slot = 0;
        byte hit = -1;
        int[][] positions;
        int count;
        Unit[] units;
        if (this.targetKind != 1) {
            positions = BattleScreen.playerPositions;
            count = GameCanvas.party.size;
            units = BattleScreen.allies;
            // HUD columns span the screen width minus a reel border on each side.
            final int width = (GameConstants.screenWidth - (GameCanvas.reelImages[3].getWidth() << 1)) / 3;
            final int height = GameConstants.screenHeight - this.hintY;
            // Taps on an ally's HUD column select that ally
            for (slot = 0; slot < count; ++slot) {
                if (GameCanvas.isPointInRect(px, py, GameCanvas.reelImages[3].getWidth() + slot * width, this.hintY, width, height)) {
                    hit = slot;
                    break;
                }
            }
        }
        else {
            positions = BattleScreen.enemyPositions;
            count = this.enemyCount;
            units = BattleScreen.enemies;
        }
        if (hit != -1) {
            if (this.targetKind == 1) {
                if (units[slot].dead) {
                    return;
                }
            }
            else if (this.targetKind == 4) {
                if (!units[slot].dead) {
                    return;
                }
            }
            else if (units[slot].dead) {
                return;
            }
            if (this.targetIndex == slot) {
                this.game.queueCommand(100004);
                return;
            }
            this.targetIndex = slot;
            return;
        }
        for (byte index = 0; index < count; ++index) {
            if (GameCanvas.isPointInRect(px, py, positions[index][0] + (units[index].anim.width >> 1) - (this.game.touchWidth >> 1), positions[index][1] + units[index].anim.height - this.game.touchHeight, this.game.touchWidth, this.game.touchHeight)) {
                if (this.targetKind == 1) {
                    if (units[index].dead) {
                        return;
                    }
                }
                else if (this.targetKind == 4) {
                    if (!units[index].dead) {
                        return;
                    }
                }
                else if (units[index].dead) {
                    return;
                }
                if (this.targetIndex == index) {
                    this.game.queueCommand(100004);
                    return;
                }
                this.targetIndex = index;
            }
        }
    }
}
