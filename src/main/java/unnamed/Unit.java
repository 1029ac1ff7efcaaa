/*
 * Builds a fighter or skill unit by reusing a cached Animation or loading its frames, and for
 * fighter types above 2 it reads base stats from the fighter table. setLevel scales those stats
 * and the rewards from the party's average level. setState picks an animation sequence, update
 * steps through it, and draw looks up the current frame of that sequence. reset releases the
 * animation, so it must be set again before update runs on a living unit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A fighter or skill animation plus combat stats; indexes at or past fighterNames.length refer to
 * skill entries.
 */
public final class Unit {

    String name;
    int typeIndex;
    int level, exp;
    int kind, hp, maxHp, mp, speed;
    int attack, defense, expReward;
    int moneyReward;
    int x, y;
    Animation anim;
    byte frame;
    byte state;
    int timer;
    boolean stateDone;
    boolean dead;

    public Unit(int type) {
        typeIndex = type;
        String key;
        // Type indexes below this count select the fighter tables; the rest are offset by it into
        // the skill tables, so type count + 2 reads skill entry 2.
        int count = GameCanvas.fighterNames.length;

        if (typeIndex < count) {
            this.name = GameCanvas.fighterNames[typeIndex];

            key = GameCanvas.fighterAnimations[typeIndex];

            if (GameCanvas.imageCache.containsKey(key)) {
                anim = (Animation) GameCanvas.imageCache.get(key);
            } else {
                String[] frames;
                // When splitString returns null, the whole image string becomes the single frame
                // name.
                if ((frames = Util.splitString(GameCanvas.fighterImages[typeIndex], ';')) == null) {
                    frames = new String[1];
                    frames[0] = GameCanvas.fighterImages[typeIndex];
                }

                anim = GameCanvas.loadFrames(key, frames);

                // only unit types 3..17 are kept in the cache
                if (typeIndex > 2 && typeIndex < 18) {
                    GameCanvas.imageCache.put(key, anim);
                }
            }

            // Types 0..2 keep zero stats because no fighter table values are read for them.
            if (type > 2) {
                // The kind column chooses the growth formula in setLevel.
                kind = GameCanvas.getFighterStat(type, 1);
                hp = GameCanvas.getFighterStat(type, 2);
                maxHp = GameCanvas.getFighterStat(type, 3);
                mp = GameCanvas.getFighterStat(type, 4);
                attack = GameCanvas.getFighterStat(type, 6);
                defense = GameCanvas.getFighterStat(type, 7);
                speed = GameCanvas.getFighterStat(type, 8);
            }
        } else {
            if (GameCanvas.imageCache.containsKey(GameCanvas.skillAnimations[typeIndex - count])) {
                anim = (Animation) GameCanvas.imageCache.get(GameCanvas.skillAnimations[typeIndex - count]);
                return;
            }

            String[] frames;
            if ((frames = Util.splitString(GameCanvas.skillIcons[typeIndex - count], ';')) == null) {
                frames = new String[1];
                frames[0] = GameCanvas.skillIcons[typeIndex - count];
            }
            anim = GameCanvas.loadFrames(GameCanvas.skillAnimations[typeIndex - count], frames);

            // Skill animations are always cached on a miss, unlike fighters outside 3..17, so a
            // later unit for the same skill entry reuses the loaded frames.
            GameCanvas.imageCache.put(GameCanvas.skillAnimations[typeIndex - count], anim);
        }
    }

    final void draw(Graphics g, int x, int y) {
        try {
            // Exceptions here, such as a null anim after reset or a frame past the end of the
            // sequence, are printed and the unit is not drawn.
            int frameIndex = anim.sequences[state].frames[frame];
            anim.draw(g, frameIndex, x, y);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The level used is the larger of min and the average unitLevel over the party, for example an
     * average of 4 lifts min 2 to 4.
     */
    final void setLevel(int min) {
        int level = 0;
        for (int i = 0; i < GameCanvas.party.size; i++) {
            level += GameCanvas.unitLevel[i];
        }
        // Divides by party.size, so an empty party throws here.
        level /= GameCanvas.party.size;
        if (min < level) {
            min = level;
        }

        switch (kind) {
            case 0:
                // hp grows from its current value, not from maxHp; at level 4 a kind 0 unit gains
                // 48 hp and gets attack 64, defense 31 and speed 7.
                this.hp = maxHp = hp + ((min - 1) << 4);
                this.attack = 55 + ((min - 1) * 3);
                this.defense = 25 + ((min - 1) << 1);
                this.speed = 7 + (min - 1) / 9;
                break;
            case 1:
                this.hp = maxHp = hp + ((min - 1) * 12);
                this.attack = 65 + ((min - 1) << 2);
                this.defense = 22 + ((min - 1) << 1);
                this.speed = 8 + (min - 1) / 6;
                break;
            case 2:
                this.hp = maxHp = hp + ((min - 1) * 13);
                this.attack = 55 + ((min - 1) * 3);
                this.defense = 30 + ((min - 1) * 3);
                this.speed = 8 + (min - 1) / 7;
                break;
            // Other kinds keep their stats, but the rewards below are still set.
            default:
                break;
        }

        // With an average of 4 and min 4 this is 80 + 16 + 4 = 100; the next line scales it by 86
        // to 114 over 200, giving 43 to 57.
        expReward = 80 + (min << 2) - (level - (min << 1));
        expReward = expReward * (100 + (GameCanvas.random.nextInt() % 15)) / 200;

        moneyReward = 20 + (min << 1) / 3;
        // Scales the money by 91 to 109 percent; a base of 22 becomes 20 to 23.
        moneyReward = moneyReward * (100 + (GameCanvas.random.nextInt() % 10)) / 100;
    }

    final void update() {
        // A dead unit's frame stays where it is.
        if (!dead) {
            switch (state) {
                case 0:
                case 1:
                case 2:
                    // States 0 to 2 and 5 always take the animation's current frame after
                    // advancing.
                    anim.advance(state, frame);
                    frame = anim.currentFrame;
                    break;
                case 3:
                case 4:
                    // In states 3 and 4, a true result from advance leaves the frame where it is
                    // and sets stateDone until setState clears it.
                    stateDone = anim.advance(state, frame);
                    if (!stateDone) {
                        frame = anim.currentFrame;
                    }
                    break;
                case 5:
                    anim.advance(state, frame);
                    frame = anim.currentFrame;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts the new sequence at frame 0, with the timer and stateDone cleared.
     */
    final void setState(int newState) {
        state = (byte) newState;
        frame = 0;
        timer = 0;
        stateDone = false;
    }

    final void reset() {
        if (anim != null) {
            anim.release();
            anim = null;
        }
        state = 0;
        frame = 0;
        timer = 0;
    }
}
