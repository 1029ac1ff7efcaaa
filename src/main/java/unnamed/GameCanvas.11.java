package unnamed;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private boolean autoScroll;
	static byte mode;
	public static byte screenState;
	private boolean canSell;
	static final Font font;
	static final int fontHeight;
	static final int lineHeight;
	Effect currentScene;
	public static MidiPlayer engine;
	ObjectList overlays;
	byte animStep;
	int lives;
	Image backImage;
	Image backgroundImage2;
	Image costBar;
	private Image arrowImage;
	private Image imageCursor;
	static int offsetX;
	static int offsetY;
	static int panelWidth;
	static int panelHeight;
	int curIndex;
	private int reservedWidth;
	static int hoverTicks;
	String currentId;
	private int randomDelay;
	int screenWidth;
	int anchorY;
	int cellStartX;
	int cellStartY;
	private int moveCount;
	byte[][] mapData;
	boolean dragging;
	boolean lastFlag;
	static boolean gameOver;
	static boolean canDrag;
	String currentName;
	Image armImage;
	static Image[] digitImages;
	private static Image imageItems;
	private static Image barImage;
	private static Image tabImage;
	private static Image[] buttonImages;
	private static int[][] fightSprTable;
	private static short[][] itemStats;
	private byte[] comboCounts;
	TileMap map;
	static Actor player;
	static ObjectList actors;
	static ObjectList items;
	static int goldCount;
	static int gemCount;
	int focusIndex;
	String hoverKey;
	private int lastTile;
	static Random random;
	static String[] itemNames;
	static int[] unitLevel;
	static int[] attackValues;
	static int[] attackMax;
	static int[] currentMp;
	static int[] defenseMax;
	static int[][] unitStats;
	static int attackStatIndex;
	static int attrIndexB;
	private static int[] counterTable;
	int gold;
	private int itemMode;
	int selectedIndex;
	private static byte[] armFlags;
	static int[] armCosts;
	private byte selectedTab;
	int stepCount;
	int encounterDelay;
	int spawnRange;
	int spawnBase;
	private ItemList topMenu;
	private ItemList commandMenu;
	private ItemList backButton;
	private ItemList sideMenu;
	private ItemList popupMenu;
	ItemList bagMenu;
	ScriptRunner data;
	BattleScreen battle;
	ItemMenu hud;
	public static Hashtable imageCache;
	private byte[] swayOffsets;
	private int swayIndex;
	private boolean menuClosing;
	private int pathDir;
	private boolean blocked;

	private void drawUnitPanel(Graphics page) {
		
		drawFrame(page);
		if (animStep < 5) {
			return;
		}
		
		int leftX = 24 + offsetX;
		int topY = 37 + offsetY;
		
		for (int row = 0; row < items.size; row++) {
			
			// The cursor strip has three columns, picked by typeId, and two rows; the lower half
			// marks the selected entry.
			Util.drawImageRegion(page, imageCursor, (((Actor) items.get(row)).typeId) * imageCursor.getWidth() / 3, 
				(row == selectedIndex) ? (imageCursor.getHeight() / 2) : (0), 
				imageCursor.getWidth() / 3, imageCursor.getHeight() >> 1, 0, leftX + row * (imageCursor.getWidth() / 3 + 1), topY);
		}
		// Side arrows appear only when there is more than one entry. They sway outward by
		// swayOffsets, which advances one step on every paint.
		if (items.size > 1) {
			if (swayIndex < swayOffsets.length - 1) {
				++swayIndex;
			}
			else {
				swayIndex = 0;
			}
			int arrowX = offsetX + 12;
			int arrowY = offsetY + 40;
			Util.drawImageRegion(page, arrowImage, 0, 0, arrowImage.getWidth() >> 1, arrowImage.getHeight(), 0, 
				arrowX - swayOffsets[swayIndex], arrowY);
			arrowX = offsetX + 152;
			Util.drawImageRegion(page, arrowImage, arrowImage.getWidth() / 2, 0, arrowImage.getWidth() / 2, arrowImage.getHeight(), 0, 
				arrowX + swayOffsets[swayIndex], arrowY);
		}
		int index = ((Actor) items.get(selectedIndex)).typeId;

		Util.drawImageRegion(page, barImage, 0, 0, barImage.getWidth(), barImage.getHeight() / 3, 0, offsetX + 12, offsetY + 60);
		drawValueBar(page, offsetX + 16, offsetY + 75, 45, 4, attackValues[index], attackMax[index], 
			GameConstants.colorShadeL, GameConstants.colorShadeM, 4, 2);

		Util.drawImageRegion(page, barImage, 0, barImage.getHeight() / 3, barImage.getWidth(), barImage.getHeight() / 3, 0, offsetX + 12, offsetY + 85);
		drawValueBar(page, offsetX + 16, offsetY + 100, 45, 4, currentMp[index], defenseMax[index], 
			GameConstants.colorShadeN, GameConstants.colorShadeO, 4, 2);

		int eqcol = 0;

		if (armImage != null) {
			// The equipment boxes are narrowed by one icon column plus 11 pixels so they leave
			// room for the arm image.
			eqcol += armImage.getWidth() / battle.itemMenu.iconCols + 5 + 6;
		}
		for (int i = 0; i < 3; i++) {
			int x = battle.itemMenu.originX;
			int y = battle.itemMenu.originY + (battle.itemMenu.cellHeight + 5) * i;
			Util.drawBox(page, x - 1 + eqcol, y - 1, battle.itemMenu.cellWidth + 1 - eqcol, battle.itemMenu.cellHeight + 1, GameConstants.colorShadeI, false);
			Util.drawBox(page, x + eqcol, y, battle.itemMenu.cellWidth - eqcol, battle.itemMenu.cellHeight, GameConstants.colorShadeI, true);
		}
		int atX = offsetX + 19;
		int atY = offsetY + 131;

		int teX = atX + 4;
		int teY = atY + 3;
		Util.drawBox(page, atX, atY, 138, 60, GameConstants.colorShadeI, true);

		if (currentScene != null) {
			currentScene.paint(page, teX, teY, 0, GameConstants.colorWhiteAlt);
		}
		battle.itemMenu.paint(page);
	}

	private void drawDetailPanel(Graphics page) {
		if (animStep < 5) {
			return;
		}
		for (int i = 0; i < 3; i++) {
			int x = commandMenu.originX;
			int y = commandMenu.originY + (commandMenu.cellHeight + commandMenu.gap) * i;
			Util.drawBox(page, x - 1, y - 1, commandMenu.cellWidth + 1, commandMenu.cellHeight + 1, GameConstants.colorShadeI, false);
			Util.drawBox(page, x, y, commandMenu.cellWidth, commandMenu.cellHeight, GameConstants.colorShadeI, true);
		}
		if (commandMenu != null) {
			commandMenu.paint(page);
		}
		int atX = offsetX + 22;
		int atY = offsetY + 130;

		Util.drawBox(page, offsetX + 20, offsetY + 128, 135, 55, GameConstants.colorShadeI, true);
		if (currentScene != null) {
			currentScene.paint(page, atX, atY, 0, GameConstants.colorWhiteAlt);
		}
	}

	private void drawBuildPanel(Graphics page) {
		
		drawFrame(page);
		Util.drawImageRegion(page, costBar, costBar.getWidth() / 2, 0, costBar.getWidth() / 2, costBar.getHeight(), 0, offsetX + 128, offsetY + 183);
		
		// The gold figure is right-aligned against the cost bar. Each digit is one tenth of the
		// digit strip's width.
		int digits = countDigits(gold);
		drawNumber(page, digitImages[1], gold+"", offsetX + 128 - 2 - digits * digitImages[1].getWidth() / 10, offsetY + 186, digits, 7);
		int leftX = 24 + offsetX;
		int topY = 37 + offsetY;
		for (int i = 0; i < 3; i++) {
			Util.drawImageRegion(page, tabImage, (i) * tabImage.getWidth() / 3, 
				(i == itemMode) ? (tabImage.getHeight() / 2) : (0), 
				tabImage.getWidth() / 3, tabImage.getHeight() >> 1, 0, leftX + i * (tabImage.getWidth() / 3 + 1), topY);
		}
		if (items.size > 1) {
			if (swayIndex < swayOffsets.length - 1) {
				++swayIndex;
			}
			else {
				swayIndex = 0;
			}
			int arrowX = offsetX + 12;
			int arrowY = offsetY + 40;
			Util.drawImageRegion(page, arrowImage, 0, 0, arrowImage.getWidth() >> 1, arrowImage.getHeight(), 0, 
				arrowX - swayOffsets[swayIndex], arrowY);
			arrowX = offsetX + 152;
			Util.drawImageRegion(page, arrowImage, arrowImage.getWidth() / 2, 0, arrowImage.getWidth() / 2, arrowImage.getHeight(), 0, 
				arrowX + swayOffsets[swayIndex], arrowY);
		}
		int atX = offsetX + 22;
		int atY = offsetY + 130;

		Util.drawBox(page, offsetX + 20, offsetY + 128, 135, 55, GameConstants.colorShadeI, true);

		if (currentScene != null) {
			currentScene.paint(page, atX, atY, 0, GameConstants.colorWhiteAlt);
		}
		if (bagMenu != null) {
			bagMenu.paint(page);
		}
	}

	private void drawSelectedInfo(Graphics page) {
		int x = offsetX + 128;
		int y = offsetY + 183;
		Util.drawImageRegion(page, costBar, costBar.getWidth() / 2, 0, costBar.getWidth() / 2, costBar.getHeight(), 0, x, y);
		int digits = countDigits(gold);
		drawNumber(page, digitImages[0], gold+"", x - 2 - digits * digitImages[0].getWidth() / 10, y + 3, digits, 7);
		int tX = offsetX + 22;
		int tY = offsetY + 130;

		Util.drawBox(page, offsetX + 20, offsetY + 128, 135, 55, GameConstants.colorShadeI, true);
		if (currentScene != null) {
			currentScene.paint(page, tX, tY, 0, GameConstants.colorWhiteAlt);
		}
		hud.fetchMenu.paint(page);
		if (hud.equipMenu != null) {
			hud.equipMenu.paint(page);
		}
	}

	private void drawFrame(Graphics page) {
		
		int x = offsetX;
		int y = offsetY;
		int w = panelWidth;
		int h = panelHeight;
		// While animStep is below 5, each frame draws the panel at h*animStep/5 height, centred
		// vertically, and advances the step. For example, with h=200 and step 2, the height is 80
		// at y+60. Content is drawn only after the panel is fully open.
		if (animStep < 5) {
			// panel opens vertically over five frames
			drawPanel(page, x, y + (h - h * animStep / 5) / 2, w, h * animStep / 5, false);
			++animStep;
		}
		else {
			drawPanel(page, x, y, w, h, false);
			// States 33 to 35 cover the whole screen with a second panel instead of drawing the
			// title and back button.
			switch (screenState) {
				case 33:
				case 34:
				case 35: {
					drawPanel(page, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, false);
					break;
				}
				default: {
					int centerX = x + (w >> 1);
					int titleY = y + 8;
					if (backImage != null) {
						page.drawImage(backImage, centerX, titleY, 17);
					}
					page.drawImage(backgroundImage2, x + 16, y + 31, 20);
					if (backButton != null) {
						backButton.paint(page);
					}
					break;
				}
			}
		}
	}

	private void moveCursor(int dir) {
		int sideStep;
		player.setFacing(dir);
		int tx = player.x + player.animation.width / 2;
		int ty = player.y + player.animation.height / 2;
		int tileIndex = tileIndex(tx, ty);
		String label = map.labelFor(tileIndex);
		// The tile's script runs only once when the player enters a labelled tile. Standing still
		// on the same tile does not re-run it, because lastTile is compared first.
		if (lastTile != tileIndex && ScriptRunner.state == 5 && label != null) {
			data.runCommand(ScriptRunner.loadedScript, "/" + label);
			ScriptRunner.state = 3;
		}
		blocked = false;
		lastTile = tileIndex;
		// hitWidth is used here to hold the requested direction. It restores the facing after a
		// side-step probe changes it.
		player.hitWidth = dir;
		moveCount = 0;
		byte nextFacing = -1;

		if (canPlace(player)) {
			menuClosing = false;
			nextFacing = player.facing;
			++moveCount;
			focusIndex = -1;

			hoverKey = null;
			player.setFacing(player.hitWidth);
		}
		else {
			// A side lane is searched for only when the move failed on tiles, on an unlabelled
			// tile. The result is cached in pathDir until a successful move clears menuClosing, so
			// the search runs once per obstacle.
			if (label == null && !blocked) {
				if (!menuClosing) {
					// look for a free lane beside the obstacle to slide into
					GameCanvas self = this;
					
					// For vertical moves, both side columns at 16 and 32 pixels must be passable,
					// in the current row and in the row 16 pixels ahead. Left is tried before
					// right.
					if (player.facing == 0 || player.facing == 1) {
						
						boolean leftFarAhead = self.map.isPassableAtPixel(player.x + player.animation.width / 2 - 32, 
							player.y + player.animation.height / 2 - ((player.facing == 0) ? (16) : (-16)));
						
						boolean leftNearAhead = self.map.isPassableAtPixel(player.x + player.animation.width / 2 - 16, 
							player.y + player.animation.height / 2 - ((player.facing == 0) ? (16) : (-16)));
						boolean rightFarAhead = self.map.isPassableAtPixel(player.x + player.animation.width / 2 + 32, 
							player.y + player.animation.height / 2 - ((player.facing == 0) ? (16) : (-16)));
						boolean rightNearAhead = self.map.isPassableAtPixel(player.x + player.animation.width / 2 + 16, 
							player.y + player.animation.height / 2 - ((player.facing == 0) ? (16) : (-16)));
						boolean leftFar = self.map.isPassableAtPixel(player.x + player.animation.width / 2 - 32, 
							player.y + player.animation.height / 2);
						boolean leftNear = self.map.isPassableAtPixel(player.x + player.animation.width / 2 - 16, 
							player.y + player.animation.height / 2);
						boolean rightFar = self.map.isPassableAtPixel(player.x + player.animation.width / 2 + 32, 
							player.y + player.animation.height / 2);
						boolean rightNear = self.map.isPassableAtPixel(player.x + player.animation.width / 2 + 16, 
							player.y + player.animation.height / 2);
						if (leftFarAhead && leftFar && leftNearAhead && leftNear) {
							sideStep = 2;
						}
						else {
							
							if (rightFarAhead && rightFar && rightNearAhead && rightNear) {
								sideStep = 3;
							}
							else {
								sideStep = -1;
							}
						}
					}
					else {
						// Horizontal moves mirror this: rows 16 and 32 pixels up or down must be
						// free both here and 16 pixels ahead. Up is preferred over down.
						if (player.facing == 2 || player.facing == 3) {
							
							boolean upFarAhead = self.map.isPassableAtPixel(player.x + player.animation.width / 2 + ((player.facing == 3) ? (16) : (-16)), 
								player.y + player.animation.height / 2 - 32);
							boolean upNearAhead = self.map.isPassableAtPixel(player.x + player.animation.width / 2 + ((player.facing == 3) ? (16) : (-16)), 
								player.y + player.animation.height / 2 - 16);
							boolean downFarAhead = self.map.isPassableAtPixel(player.x + player.animation.width / 2 + ((player.facing == 3) ? (16) : (-16)), 
								player.y + player.animation.height / 2 + 32);
							boolean downNearAhead = self.map.isPassableAtPixel(player.x + player.animation.width / 2 + ((player.facing == 3) ? (16) : (-16)), 
								player.y + player.animation.height / 2 + 16);
							boolean upFar = self.map.isPassableAtPixel(player.x + player.animation.width / 2, 
								player.y + player.animation.height / 2 - 32);
							boolean upNear = self.map.isPassableAtPixel(player.x + player.animation.width / 2, 
								player.y + player.animation.height / 2 - 16);
							boolean downFar = self.map.isPassableAtPixel(player.x + player.animation.width / 2, 
								player.y + player.animation.height / 2 + 32);
							boolean downNear = self.map.isPassableAtPixel(player.x + player.animation.width / 2, 
								player.y + player.animation.height / 2 + 16);
							if (upFarAhead && upFar && upNearAhead && upNear) {
								sideStep = 0;
							}
							else {
								
								if (downFarAhead && downFar && downNearAhead && downNear) {
									sideStep = 1;
								}
								else {
									sideStep = -1;
								}
							}
						}
						else {
							sideStep = -1;
						}
					}
					pathDir = sideStep;
					menuClosing = true;
				}
			}
			else {
				pathDir = -1;
			}
			// With no lane, canDrag is cleared, and that also suppresses the random encounter
			// below. With a lane, the player faces it and moves only if that step is itself free.
			if (pathDir == -1) {
				canDrag = false;
				player.setFacing(player.hitWidth);
			}
			else {
				player.setFacing(pathDir);
				if (canPlace(player)) {
					nextFacing = player.facing;
				}
			}
		}
		// Encounter timer: when spawnBase passes encounterDelay plus a random offset, the battle
		// starts and the move is dropped. nextInt() % spawnRange lies between -(spawnRange-1) and
		// spawnRange-1, so the threshold can fall below encounterDelay. spawnRange must not be 0.
		if (!gameOver && canDrag && label == null && lastFlag && autoScroll) {
			spawnBase++;
			randomDelay = random.nextInt() % spawnRange;
			if (spawnBase > encounterDelay + randomDelay) {
				spawnBase = 0;
				battle.enter(0);
				return;
			}
		}
		// The view is re-centred after the player moves, before shiftPositions runs.
		if (nextFacing != -1) {
			byte facing = nextFacing;
			GameCanvas self = this;
			player.move(facing);
			self.centerView();
			shiftPositions();
		}
	}

	final boolean canPlace(Actor a1) {
		
		int nx = a1.x;
		int ny = a1.y;
		
		switch (a1.facing) {
			case 0: {
				ny -= a1.speed;
				break;
			}
			case 1: {
				ny += a1.speed;
				break;
			}
			case 2: {
				nx -= a1.speed;
				break;
			}
			case 3: {
				nx += a1.speed;
				break;
			}
		}
		// Only a step that keeps the whole box strictly inside the map is tested; a box touching
		// the edge or hanging past it is refused, even at coordinate 0.
		if (nx > 0 && ny > 0 && nx + a1.animation.width < map.mapWidth && ny + a1.animation.height < map.mapHeight) {
			// Nine probes are taken: the four corners, the four edge midpoints and the centre. A
			// tile narrower than half the box could still slip between probes.
			if (!isWalkable(tileIndex(nx + a1.animation.width / 2, ny))) {
				return false;
			}
			if (!isWalkable(tileIndex(nx + a1.animation.width / 2, ny + a1.animation.height))) {
				return false;
			}
			if (!isWalkable(tileIndex(nx, ny + a1.animation.height / 2))) {
				return false;
			}
			if (!isWalkable(tileIndex(nx + a1.animation.width, ny + a1.animation.height / 2))) {
				return false;
			}
			if (!isWalkable(tileIndex(nx, ny))) {
				return false;
			}
			if (!isWalkable(tileIndex(nx + a1.animation.width, ny))) {
				return false;
			}
			if (!isWalkable(tileIndex(nx + a1.animation.width, ny + a1.animation.height))) {
				return false;
			}
			if (!isWalkable(tileIndex(nx, ny + a1.animation.height))) {
				return false;
			}
			if (!isWalkable(tileIndex(nx + a1.animation.width / 2, ny + a1.animation.height / 2))) {
				return false;
			}
			int i1 = 0;
			ObjectList list;
			// Actor 0 is still checked when it is dead; any other dead actor is skipped, and so
			// are actors off the visible view. The first overlap found ends the search with false.
			while (i1 < (list = actors).size) {
				Actor a2;
				boolean overlaps;
				if ((a2 = (Actor) actors.get(i1)).dead && i1 > 0 || a2.equals(a1) || !isOnScreen((Actor) actors.get(i1)) || !(overlaps = Util.intersects(a2.x, a2.y, a2.animation.width, a2.animation.height, nx, ny, a1.animation.width, a1.animation.height))) {
					++i1;
					continue;
				}
				// When the actor being moved touches actor 0, its own name is run as a script
				// command. The script state moves from 5 to 3 so that later contacts in the same
				// wait do not fire again.
				if (!a1.dead && i1 == 0 && ScriptRunner.state == 5) {
					focusIndex = a1.typeId;
					hoverKey = a1.imageName;
					data.runCommand(ScriptRunner.loadedScript, a1.name);
					ScriptRunner.state = 3;
				}
				if (a1.equals(player)) {
					focusIndex = a2.typeId;
					hoverKey = a2.imageName;
					Actor a4;
					// The player bumping into an actor starts that actor's script only when
					// canSell is set. Actors with typeId below 30 are turned to face the player
					// first.
					if ((a4 = ScriptRunner.findActor(hoverKey)) != null && a4.name != null && ScriptRunner.state == 5) {
						if (focusIndex < 30) {
							a4.turn(player.facing);
						}
						if (canSell) {
							data.runCommand(ScriptRunner.loadedScript, a4.name);
							ScriptRunner.state = 3;
						}
					}
				}
				// Setting this flag tells moveCursor that the move failed because of an actor, not
				// a tile. That stops it looking for a side lane.
				blocked = true;
				return false;
			}
			return true;
		}
		// Clearing focusIndex only for typeId 0 means a failed move at the map edge leaves the
		// focus of other actors alone.
		if (a1.typeId == 0) {
			focusIndex = -1;
		}
		return false;
	}

	private boolean isWalkable(int tile) {
		TileMap tileMap = this.map;
		// The tile index is split back into column and row, using the map's column count.
		return tileMap.isPassableAt(tile % tileMap.tileCols, tile / tileMap.tileCols);
	}

	private int tileIndex(int px, int py) {
		return py / this.map.tileHeight * this.map.tileCols + px / this.map.tileWidth;
	}

	private static boolean isOnScreen(Actor a1) {
		if (a1.x + a1.animation.width > Math.abs(goldCount) && a1.y + a1.animation.height > Math.abs(gemCount) && a1.x < Math.abs(goldCount) + GameConstants.screenWidth && a1.y < Math.abs(gemCount) + GameConstants.screenHeight) {
			return true;
		}
		return false;
	}

	/**
	 * goldCount and gemCount hold the negated view origin. isOnScreen uses their absolute values
	 * as the view's left and top.
	 */
	final void centerView() {
		int viewX = player.x + player.animation.width / 2 - GameConstants.screenWidth / 2;
		int viewY = player.y + player.animation.height / 2 - GameConstants.screenHeight / 2;
		// Clamping to the far edge comes before clamping to 0. On a map smaller than the screen,
		// the view therefore ends up at 0.
		if (viewX > map.mapWidth - GameConstants.screenWidth) {
			viewX = map.mapWidth - GameConstants.screenWidth;
		}
		if (viewX < 0) {
			viewX = 0;
		}
		if (viewY > map.mapHeight - GameConstants.screenHeight) {
			viewY = map.mapHeight - GameConstants.screenHeight;
		}
		if (viewY < 0) {
			viewY = 0;
		}
		goldCount = -viewX;
		gemCount = -viewY;
	}

	final void createMessage(String text, int layout) {
		// Layouts 0 and 1 share one size. Layout 5 fills the screen less reservedWidth and two
		// text lines. Any layout above 5 leaves currentScene unchanged.
		if (layout < 2) {
			currentScene = new Effect(text, 130, 50, fontHeight, 1, font);
		}
		else if (layout == 2) {
			currentScene = new Effect(text, 95, 55, fontHeight, 1, font);
		}
		else if (layout == 3) {
			currentScene = new Effect(text, 130, 55, fontHeight, 1, font);
		}
		else if (layout == 4) {
			currentScene = new Effect(text, 130, 36, fontHeight, 1, font);
		}
		else if (layout == 5) {
			currentScene = new Effect(text, GameConstants.screenWidth - reservedWidth, GameConstants.screenHeight - (fontHeight << 1), fontHeight, 2, font, 1);
		}
	}

	/**
	 * States 0 and 1 tear down the map scene, and only state 0 also rewinds the music and resets
	 * game data. Any other state just leaves the battle.
	 */
	final void clearGame(int state) {
		if (state == 0 || state == 1) {
			topMenu = null;
			commandMenu = null;
			hud.listMenu = null;
			hud.fetchMenu = null;
			hud.equipMenu = null;
			armImage = null;
			backButton = null;
			currentName = null;
			imageItems = null;
			sideMenu = null;
			popupMenu = null;
			buttonImages = null;
			map = null;
			Util.reset();
			if (state == 0) {
				if (engine != null) {
					engine.rewind();
				}
				resetGameData();
			}
			releaseGeneratedResources();
			releaseGameResources();
			ObjectList lines;
			(lines = ScriptRunner.lines).reset();
			data.lineIndex = 0;
			data.loadedPath = " ";
			imageCache.clear();
		}
		else {
			battle.exitBattle();
		}
	}

	/**
	 * amount is the number of pieces added (positive) or removed (negative). An item outside
	 * armCosts, or one above the unit's level, changes nothing.
	 */
	final void applyItem(int unit, int item, int amount) {
		if (item < 0 || item >= GameCanvas.armCosts.length || GameCanvas.unitLevel[unit] < GameCanvas.itemStats[item][6]) {
			return;
		}
		short skillId = GameCanvas.itemStats[item][3];
		short setId = GameCanvas.itemStats[item][4];
		int removedAt = 0;
		short attackBonus;
		if ((attackBonus = GameCanvas.itemStats[item][7]) != 0) {
			GameCanvas.attackMax[unit] += amount * attackBonus;
		}
		short defenseBonus;
		if ((defenseBonus = GameCanvas.itemStats[item][8]) != 0) {
			GameCanvas.defenseMax[unit] += amount * defenseBonus;
		}
		short baseStatBonus;
		if ((baseStatBonus = GameCanvas.itemStats[item][9]) != 0) {
			GameCanvas.unitStats[unit][0] += amount * baseStatBonus;
		}
		short attackStatBonus;
		if ((attackStatBonus = GameCanvas.itemStats[item][10]) != 0) {
			GameCanvas.unitStats[unit][GameCanvas.attackStatIndex] += amount * attackStatBonus;
		}
		short statBBonus;
		if ((statBBonus = GameCanvas.itemStats[item][11]) != 0) {
			GameCanvas.unitStats[unit][GameCanvas.attrIndexB] += amount * statBBonus;
		}
		// Items below 90 also grant skillId and count set pieces; a skill id of 99 and a set id of
		// 9 mean none. Every copy of an item raises the reference count in mapData, and the skill
		// is learned on the first copy only.
		if (item < 90 && skillId != 99) {
			if (amount > 0) {
				if (this.mapData[unit][skillId] == 0) {
					data.learnSkill((byte) unit, (byte) skillId);
				}
				this.mapData[unit][skillId]++;
			}
			else {
				// The last copy going away removes the skill from skillLevels by shifting later
				// entries left. If the skill is not found, removedAt stays 0 and the whole row
				// shifts.
				if (this.mapData[unit][skillId] == 1) {
					// drop the skill and close the gap in the list
					for (int slot = 0; slot < this.battle.skillLevels[unit].length; ++slot) {
						if (this.battle.skillLevels[unit][slot] == skillId) {
							this.battle.skillLevels[unit][removedAt = slot] = -1;
							break;
						}
					}
					for (int slot = removedAt; slot < this.battle.skillLevels[unit].length - 1; ++slot) {
						this.battle.skillLevels[unit][slot] = this.battle.skillLevels[unit][slot + 1];
					}
					this.battle.skillMaxLevels[unit]--;
				}
				this.mapData[unit][skillId]--;
			}
		}
		if (item < 90 && setId != 9) {
			if (amount > 0) {
				// comboCounts counts only pieces whose set matches counterTable for this unit. The
				// five-piece bonus is applied when the count reaches 5.
				if (setId == GameCanvas.counterTable[unit]) {
					this.comboCounts[unit]++;
				}
				// bonus for wearing five pieces of one set
				if (this.comboCounts[unit] == 5) {
					if (setId == 0) {
						GameCanvas.attackMax[unit] += 10;
						GameCanvas.defenseMax[unit] += 50;
						GameCanvas.unitStats[unit][0] += 60;
						GameCanvas.unitStats[unit][GameCanvas.attackStatIndex] += 10;
					}
					else if (setId == 1) {
						GameCanvas.attackMax[unit] += 10;
						GameCanvas.defenseMax[unit] += 100;
						GameCanvas.unitStats[unit][GameCanvas.attackStatIndex] += 20;
						GameCanvas.unitStats[unit][GameCanvas.attrIndexB]++;
					}
					else if (setId == 2) {
						GameCanvas.attackMax[unit] += 20;
						GameCanvas.unitStats[unit][0] += 70;
						GameCanvas.unitStats[unit][GameCanvas.attackStatIndex] += 5;
						GameCanvas.unitStats[unit][GameCanvas.attrIndexB]++;
					}
				}
			}
			else {
				// On removal, the bonus comes off before the count is lowered, while the count
				// still reads 5. Swapping these two steps would leave the bonus in place.
				if (this.comboCounts[unit] == 5) {
					if (setId == 0) {
						GameCanvas.attackMax[unit] -= 10;
						GameCanvas.defenseMax[unit] -= 50;
						GameCanvas.unitStats[unit][0] -= 60;
						GameCanvas.unitStats[unit][GameCanvas.attackStatIndex] -= 10;
					}
					else if (setId == 1) {
						GameCanvas.attackMax[unit] -= 10;
						GameCanvas.defenseMax[unit] -= 100;
						GameCanvas.unitStats[unit][GameCanvas.attackStatIndex] -= 20;
						GameCanvas.unitStats[unit][GameCanvas.attrIndexB]--;
					}
					else if (setId == 2) {
						GameCanvas.attackMax[unit] -= 20;
						GameCanvas.unitStats[unit][0] -= 70;
						GameCanvas.unitStats[unit][GameCanvas.attackStatIndex] -= 5;
						GameCanvas.unitStats[unit][GameCanvas.attrIndexB]--;
					}
				}
				if (setId == GameCanvas.counterTable[unit]) {
					this.comboCounts[unit]--;
				}
			}
		}
		// The current values are clamped to the new maxima, because a lowered maximum may now sit
		// below them.
		if (GameCanvas.attackValues[unit] > GameCanvas.attackMax[unit]) {
			GameCanvas.attackValues[unit] = GameCanvas.attackMax[unit];
		}
		if (GameCanvas.currentMp[unit] > GameCanvas.defenseMax[unit]) {
			GameCanvas.currentMp[unit] = GameCanvas.defenseMax[unit];
		}
	}

	static int getItemStat(int row, int col) {
		return GameCanvas.itemStats[row][col];
	}

	static int getItemCost(int row, int col) {
		return GameCanvas.fightSprTable[row][col];
	}

	private void openShop() {
		GameCanvas gcThis = this;
		int arrayIdx = 0;
		byte[] itemIds = null;
		for (int i = 0; i < GameCanvas.armCosts.length; ++i) {
			GameCanvas.armFlags[i] = -1;
			// The shop lists items whose stat in the selected tab column is between 5 and 19 and
			// whose cost is positive. armFlags is refilled with their ids, packed from the front.
			if (gcThis.itemStats[i][gcThis.selectedTab] >= 5 && gcThis.itemStats[i][gcThis.selectedTab] <= 19 && GameCanvas.armCosts[i] > 0) {
				GameCanvas.armFlags[arrayIdx] = (byte) i;
				arrayIdx++;
			}
		}
		if (arrayIdx > 0) {
			itemIds = new byte[arrayIdx];
			for (int i = 0; i < arrayIdx; ++i) {
				itemIds[i] = GameCanvas.armFlags[i];
			}
		}
		byte[] listIds = itemIds;
		String[] labels = null;
		// Labels are built only for itemMode 0. Other modes pass null labels to the list.
		switch (gcThis.itemMode) {

			case 0: {
				arrayIdx = 0;
				GameCanvas gcThis1 = this;
				for (int i = 0; i < GameCanvas.armCosts.length; ++i) {
					GameCanvas.armFlags[i] = -1;
					if (gcThis1.itemStats[i][gcThis1.selectedTab] >= 5 && gcThis1.itemStats[i][gcThis1.selectedTab] <= 19 && GameCanvas.armCosts[i] > 0) {
						GameCanvas.armFlags[arrayIdx] = (byte) i;
						arrayIdx++;
					}
				}
				if (arrayIdx > 0) {
					labels = new String[arrayIdx];
					for (int i = 0; i < arrayIdx; ++i) {
						labels[i] = GameCanvas.itemNames[GameCanvas.armFlags[i]] + " x " + GameCanvas.armCosts[GameCanvas.armFlags[i]];
					}
				}
				break;
			}
		}
		// itemIds and labels stay null when no item qualifies.
		this.bagMenu = new ItemList(labels, gcThis.armImage, listIds, 8, 15, 20 + offsetX, 55 + offsetY, 3, 1, 119);
		this.bagMenu.cellHeight = 20;
		this.bagMenu.visible = false;
		this.bagMenu.focus();
		screenState = 22;
	}

}
