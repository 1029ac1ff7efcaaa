package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static byte screenState;
	private Image imageCursor;
	private static Image arrowImage2;
	static ObjectList items;
	private boolean showingArrow;
	private ItemList nextButton;
	ItemList closeButton;
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	private int hitX;
	private int hitRight;
	private int arrowY;
	private int arrowY2;
	private int arrowW;
	private int arrowH;
	private ItemList backButton;
	private ItemList cancelButton;
	private ItemList nameMenu;
	private ItemList actionMenu;
	private ItemList confirmMenu;
	private ItemList saveMenu;
	ItemList bagMenu;
	ItemMenu hud;

	// Dispatches a pointer press to the active screen.
	private void handlePointer(int x, int tileSize) {
		// Set on every press before dispatch, whatever screen is active.
		this.canSell = true;
		// The soft-button hit box is twice the line height wide and one font height tall, inset 4
		// pixels from the bottom-right corner; the rects tested below add 4 to each side. Example:
		// lineHeight 12 and fontHeight 14 on a 240x320 screen give sx 212, sy 302 and a 28x18
		// target.
		final int btnW = (lineHeight << 1);
		final int btnH = fontHeight;
		final int sx = GameConstants.screenWidth - 4 - btnW;
		final int sy = GameConstants.screenHeight - 4 - btnH;
		final int menuW = btnW + 4;
		final int menuH = btnH + 4;

		// Only on tab 1 is the press shifted by the drag offset, so hit tests there work in
		// content coordinates rather than screen coordinates.
		if ((GameConstants.currentTab == 1) && ((this.dragX != 0) || (this.dragY != 0))) {
			x -= this.dragX;
			tileSize -= this.dragY;
		}

		switch (screenState) {
			case 1:
				// The first press only starts the arrow animation; the box accepts confirm only
				// once animStep reaches 5, the same threshold keyPressed uses.
				if (!this.showingArrow) {
					this.showingArrow = true;
					this.animStep = 0;
				} else if ((this.animStep >= 5) && isPointInRect(x, tileSize, this.boxX, this.boxY, this.boxWidth, this.boxHeight)) {
					queueCommand(100004);
				} else if (isPointInRect(x, tileSize, this.hitX, this.arrowY, this.arrowW, this.arrowH)) {
					queueCommand(100002);
				} else if (isPointInRect(x, tileSize, this.hitRight, this.arrowY2, this.arrowW, this.arrowH)) {
					queueCommand(100003);
				}
				break;

			case 2:
				if (isPointInRect(x, tileSize, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight)) {
					queueCommand(100005);
				}
				break;

			case 8:
			case 10:
				if (isPointInRect(x, tileSize, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight)) {
					queueCommand(100004);
				}
				break;

			case 15:
				// With autoAttack set, the right soft button is checked before the battle
				// sub-state, so it wins over any menu under it.
				if (battle.autoAttack && isPointInRect(x, tileSize, sx, sy, menuW, menuH)) {
					queueCommand(100006);
				} else {
					if (BattleScreen.state == 1) {
						this.battle.skillMenu.handlePointer(x, tileSize, this);
					} else if (BattleScreen.state == 6) {
						if (isPointInRect(x, tileSize, sx, sy, menuW, menuH)) {
							queueCommand(100006);
						} else {
							this.battle.itemMenu.handlePointer(x, tileSize, this);
						}
					} else if (BattleScreen.state == 2) {
						if (isPointInRect(x, tileSize, sx, sy, menuW, menuH)) {
							queueCommand(100006);
						} else {
							this.battle.handleTouch(x, tileSize);
						}
					} else if ((BattleScreen.state == 14) || (BattleScreen.state == 16)) {
						queueCommand(100004);
					}
				}
				break;

			case 12:
			case 19:
			case 22:
				if (isPointInRect(x, tileSize, sx, sy, menuW, menuH)) {
					queueCommand(100006);
				} else {
					if (screenState == 12) {
						// A menu that reports it consumed the press ends handling here, so the
						// icon strip below is not also tested.
						if ((this.battle.itemMenu != null) && this.battle.itemMenu.handlePointer(x, tileSize, this)) {
							return;
						}
					} else if ((screenState == 22) && (bagMenu != null) && bagMenu.handlePointer(x, tileSize, this)) {
						return;
					}

					final int startX = 24 + offsetX;
					final int startY = 37 + offsetY;
					int iw, ih, count;
					if (screenState == 22) {
						// The strip image holds three frames across and two rows, so one icon is a
						// third of the width and half the height; icons sit one pixel apart
						// starting at (24+offsetX, 37+offsetY).
						iw = arrowImage2.getWidth() / 3;
						ih = arrowImage2.getHeight() >> 1;
						count = 3;
					} else {
						iw = this.imageCursor.getWidth() / 3;
						ih = this.imageCursor.getHeight() >> 1;
						count = items.size();
					}

					int i;
					for (i = 0; i < count; i++) {
						if (!isPointInRect(x, tileSize, startX + (i * (iw + 1)), startY, iw, ih)) {
							continue;
						}

						if (screenState == 19) {
							this.selectedIndex = i;
							loadRoleImage();
							refreshMap();
						} else if (screenState == 12) {
							// Screen 12 moves selectedIndex one step short of the tapped icon and
							// then queues a left or right command, so the normal key path makes
							// the final step. Tapping the current icon queues nothing.
							if (this.selectedIndex > i) {
								this.selectedIndex = i + 1;
								queueCommand(100002);
							} else if (this.selectedIndex < i) {
								this.selectedIndex = i - 1;
								queueCommand(100003);
							}
						} else if (this.itemMode > i) {
							this.itemMode = i + 1;
							queueCommand(100002);
						} else if (this.itemMode < i) {
							this.itemMode = i - 1;
							queueCommand(100003);
						}
						break;
					}

					// The loop ran to count only when no icon was hit, so only then is the press
					// passed on to the screen's list.
					if (i >= count) {
						if (screenState == 19) {
							if (this.equipMenu2 != null) {
								this.equipMenu2.handlePointer(x, tileSize, this);
							}
						} else if (screenState == 12) {
							if (this.battle.itemMenu != null) {
								this.battle.itemMenu.handlePointer(x, tileSize, this);
							}
						} else if ((screenState == 22) && (bagMenu != null)) {
							bagMenu.handlePointer(x, tileSize, this);
						}
					}
				}
				break;

			case 20:
				if (isPointInRect(x, tileSize, sx, sy, menuW, menuH)) {
					queueCommand(100006);
				} else {
					this.commandMenu.handlePointer(x, tileSize, this);
				}
				break;

			case 21:
			case 106:
			case 109:
			case 111:
			case 112:
			case 120:
			case 121:
				if (isPointInRect(x, tileSize, sx, sy, menuW, menuH)) {
					queueCommand(100006);
				} else {
					switch (screenState) {
						case 21:
							this.itemMenu.handlePointer(x, tileSize, this);
							break;
						case 106:
							this.menuPanel.handlePointer(x, tileSize, this);
							break;
						case 109:
							this.hud.mainMenu.handlePointer(x, tileSize, this);
							break;
						case 111:
							this.hud.equipMenu.handlePointer(x, tileSize, this);
							break;
						case 112:
							this.hud.fetchMenu.handlePointer(x, tileSize, this);
							break;
						case 120:
							// On screen 120 the left soft button sends fire instead of the usual
							// command.
							if (isPointInRect(x, tileSize, 0, sy, menuW, menuH)) {
								queueCommand(100004);
							} else if (isPointInRect(x, tileSize, this.hitX, this.arrowY, this.arrowW, this.arrowH)) {
								queueCommand(100002);
							} else if (isPointInRect(x, tileSize, this.hitRight, this.arrowY2, this.arrowW, this.arrowH)) {
								queueCommand(100003);
							} else {
								this.equipChoice.handlePointer(x, tileSize, this);
							}
							break;
						case 121:
							this.equipSelectMenu.handlePointer(x, tileSize, this);
							break;
					}
				}
				break;

			case 33:
			case 36:
				if (isPointInRect(x, tileSize, 0, sy, menuW, menuH)) {
					queueCommand(100005);
				} else if (isPointInRect(x, tileSize, sx, sy, menuW, menuH)) {
					queueCommand(100006);
				} else if (screenState == 36) {
					if (isPointInRect(x, tileSize, this.hitX, this.arrowY, this.arrowW, this.arrowH)) {
						queueCommand(100000);
					} else if (isPointInRect(x, tileSize, this.hitRight, this.arrowY2, this.arrowW, this.arrowH)) {
						queueCommand(100001);
					}
				} else if (isPointInRect(x, tileSize, this.hitX, this.arrowY, this.arrowW, this.arrowH)) {
					queueCommand(100002);
				} else if (isPointInRect(x, tileSize, this.hitRight, this.arrowY2, this.arrowW, this.arrowH)) {
					queueCommand(100003);
				}
				break;

			case 110:
				if (isPointInRect(x, tileSize, 0, sy, menuW, menuH)) {
					queueCommand(100004);
				} else if (isPointInRect(x, tileSize, sx, sy, menuW, menuH)) {
					queueCommand(100006);
				}
				break;

			case 7:
			case 14:
			case 34:
			case 35:
			case 113:
			case 114:
			case 115:
			case 116:
			case 123:
				// Each group tests its soft buttons first and leaves the switch on a hit, so the
				// list gets only presses outside them. Screens 113, 116 and 123 have no
				// left-button check.
				if ((screenState == 114) || (screenState == 115) || (screenState == 14) || (screenState == 7)) {
					if (isPointInRect(x, tileSize, sx, sy, menuW, menuH)) {
						queueCommand(100006);
						break;
					}
					if (isPointInRect(x, tileSize, 0, sy, menuW, menuH)) {
						queueCommand(100004);
						break;
					}
				} else if ((screenState == 35) || (screenState == 34)) {
					if (isPointInRect(x, tileSize, sx, sy, menuW, menuH)) {
						queueCommand(100006);
						break;
					}
					if (isPointInRect(x, tileSize, 0, sy, menuW, menuH)) {
						queueCommand(100005);
						break;
					}
				} else if (isPointInRect(x, tileSize, sx, sy, menuW, menuH)) {
					queueCommand(100006);
					break;
				}

				ItemList target = null;
				if (screenState == 7) {
					target = this.hud2;
				} else if (screenState == 14) {
					target = this.backButton;
				} else if (screenState == 35) {
					target = this.cancelButton;
				} else if (screenState == 34) {
					target = this.nameMenu;
				} else if (screenState == 114) {
					target = this.nextButton;
				} else if (screenState == 115) {
					target = this.actionMenu;
				} else if (screenState == 116) {
					target = this.closeButton;
				} else if (screenState == 123) {
					target = this.confirmMenu;
				} else if (screenState == 113) {
					target = this.saveMenu;
				}
				// target is non-null for every case label in this group, since each one is
				// assigned a list above.
				target.handlePointer(x, tileSize, this);
				break;

			case 125:
				if (isPointInRect(x, tileSize, 0, sy, menuW, menuH)) {
					queueCommand(100005);
				} else if (isPointInRect(x, tileSize, sx, sy, menuW, menuH)) {
					queueCommand(100006);
				}
				break;

			case 18:
				if (isPointInRect(x, tileSize, 0, sy, menuW, menuH)) {
					queueCommand(100005);
				} else if (isPointInRect(x, tileSize, sx, sy, menuW, menuH)) {
					queueCommand(100006);
				} else {
					// The reference point is the player's position shifted by goldCount and
					// gemCount, centred horizontally on the sprite and raised by mapWidth, plus
					// half of scrollOffset.
					final int px = player.x + goldCount - (player.animation.tileCols >> 1);
					final int py = player.y + gemCount - player.animation.mapWidth + (this.scrollOffset >> 1);
					final int dx = x - px;
					final int dy = tileSize - py;
					// The two diagonals through the player split the screen into four quadrants.
					// Example: dx 10, dy -20 lies above the line dy = -dx and gives up; dx 10, dy
					// 5 gives right.
					if (dx > 0) {
						if (dy < (dx * -1)) {
							queueCommand(100000);
						} else if (dy > dx) {
							queueCommand(100001);
						} else {
							queueCommand(100003);
						}
					} else if (dy < dx) {
						queueCommand(100000);
					} else if (dy > (dx * -1)) {
						queueCommand(100001);
					} else {
						queueCommand(100002);
					}
				}
				break;
		}
	}

	// Field declarations
	static byte mode;
	private int actionKeyLow;
	private int actionKeyHigh;
	private boolean canSell;
	static final Font font;
	static final int fontHeight;
	static final int lineHeight;
	byte animStep;
	Image backImage;
	int selectedIndex;
	private int itemMode;
	private ItemList menuPanel;
	private ItemList commandMenu;
	ItemList itemMenu;
	private ItemList equipMenu2;
	private ItemList equipChoice;
	private ItemList equipSelectMenu;
	private ItemList hud2;
	BattleScreen battle;
	public int scrollOffset;

	static int offsetX;
	static int offsetY;
	static Actor player;
	static int goldCount;
	static int gemCount;
	static boolean busy;
	private int dragX;
	private int dragY;

	// Key handling state
	private static int pendingCommand;
	int count;
	private static boolean commandReady;

	/**
	 * Maps a key press to a pending command for the game thread.
	 */
	public final void keyPressed(int keyCode) {
		// Input is dropped while busy or while the opening animation runs, and commandReady stays
		// unchanged.
		if (busy || (this.animStep < 5)) {
			return;
		}
		// Screen 125 maps every key through mapKeyCode, skipping the digit and soft-key handling
		// below.
		if (screenState == 125) {
			pendingCommand = mapKeyCode(keyCode);
		} else if ((keyCode == 48) || (keyCode == 49) || (keyCode == 50) || (keyCode == 51)
				|| (keyCode == 52) || (keyCode == 53) || (keyCode == 54) || (keyCode == 55)
				|| (keyCode == 56) || (keyCode == 57) || (keyCode == 42) || (keyCode == 35)) {
			pendingCommand = keyCode;
		} else if (keyCode == this.actionKeyLow) {
			pendingCommand = 100005;
		} else if (keyCode == this.actionKeyHigh) {
			pendingCommand = 100006;
		} else {
			// The raw key code is kept when getGameAction gives none of the five mapped actions.
			pendingCommand = keyCode;
			switch (getGameAction(keyCode)) {
				case Canvas.UP -> pendingCommand = 100000;
				case Canvas.DOWN -> pendingCommand = 100001;
				case Canvas.LEFT -> pendingCommand = 100002;
				case Canvas.RIGHT -> pendingCommand = 100003;
				case Canvas.FIRE -> pendingCommand = 100004;
			}
		}
		// The command is only handed over here, for the game thread to pick up. A second press
		// before it is read overwrites pendingCommand.
		commandReady = true;
	}

}
