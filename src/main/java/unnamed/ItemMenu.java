/*
 * Builds the shop screens: the first choice between getting and selling, the confirm list, and the
 * priced trade list. The caller sets mode and tradeMode in the fields before each call. mode
 * selects the item id range and backdrop, ids 0 to 89 for mode 0 and 101 to 118 for mode 1.
 * tradeMode 0 lists everything at full price, and tradeMode 1 lists held items at half price. Each
 * method stores its ItemList in a field and sets GameCanvas.screenState.
 */
package unnamed;

public final class ItemMenu {

	private GameCanvas game;
	public ItemMenu(GameCanvas game)
	{
		this.game = game;
	}
	ItemList mainMenu, fetchMenu, choiceMenu;
	int mode, tradeMode, tradeRow ;
	private byte[] itemIds;

	/**
	 * Fills the shared tradeItems and tradePrices arrays with matching items, then opens the list
	 * at screen 112.
	 */
	public final void showTradeList() {
		int count = 0;
		String[] names = null;
		int from = 0;
		// Both bounds are inclusive, giving 90 ids in mode 0 and 18 in mode 1, so tradeItems and
		// tradePrices must hold at least 90 entries.
		int to = 89;
		int i = 0;
		if (mode == 1) {
			from = 101;
			to = 118;
		}
		for (i = from; i <= to; i++) {
			int value = GameCanvas.getItemStat(i, 5);
			// Selling halves the stat with integer division, so a stat of 25 gives 12.
			if (tradeMode == 1)
				value /= 2;
			// freeCounts is recalculated on each pass before the test below reads it. For modes 0
			// and 1 the test keeps every item when tradeMode is 0, and any other mode lists
			// nothing.
			GameCanvas.recalcItemCounts();
			// In trade mode 1 only items with a count above zero in freeCounts are listed.
			if ((mode == 0 && (tradeMode == 0 || (tradeMode == 1 && GameCanvas.freeCounts[i] > 0)))
					|| (mode == 1 && (tradeMode == 0 || (tradeMode == 1 && GameCanvas.freeCounts[i] > 0)))) {
				// The byte cast is exact because the largest id is 118.
				GameCanvas.tradeItems[count] = (byte) i;
				GameCanvas.tradePrices[count] = value;
				count++;
			}
		}
		if (count > 0) {
			names = new String[count];
			itemIds = new byte[count];
			for (i = 0; i < count; i++) {
				// When selling, each name gets its free count appended, for example the item name
				// followed by " x 3".
				if (tradeMode == 1) {
						names[i] = (new StringBuffer()).append(
								GameCanvas.itemNames[GameCanvas.tradeItems[i]]).append(
								" x ").append(
								GameCanvas.freeCounts[GameCanvas.tradeItems[i]]).toString();
				itemIds[i] = GameCanvas.tradeItems[i];
				} else {
					names[i] = GameCanvas.itemNames[GameCanvas.tradeItems[i]];
					itemIds[i] = GameCanvas.tradeItems[i];
				}
			}

		}
		// With nothing to list, mainMenu is cleared, screenState becomes 18 and a notice is shown
		// with a 2000 duration instead of the trade screen.
		if (names == null) {
			mainMenu = null;
			GameCanvas.screenState = 18;
			game.data.showMessage("没有任何物品", 2000, false);
			return;
		}
		// Images are loaded only when missing and are kept on the canvas, so the backdrop picked
		// by mode on first load (/mt7.png for mode 0, /mt6.png for mode 1) stays until backImage
		// is cleared.
		if (game.armImage == null) {
			game.armImage = unnamed.ScriptRunner.defaultPack
					.loadImage("/arm.png");
		}
		if (game.backImage == null) {
			game.backImage = GameCanvas.loadImage((new StringBuffer()).append(
					"/mt").append(7 - mode).append(".png").toString());
			}
		if (game.foregroundImage == null)
			game.foregroundImage = GameCanvas.loadImage("/fg.png");

		if (game.costBar == null)
			game.costBar = GameCanvas.loadImage("/km.png");
		if (GameCanvas.digitImages[0] == null)
			GameCanvas.digitImages[0] = GameCanvas.loadImage("/num1_1.png");
		fetchMenu = new ItemList(names, game.armImage, itemIds,
				8, 15, 15 + 5 + GameCanvas.offsetX,
				24 + 20 + 1 + GameCanvas.offsetY, 3, 1, 135);
		fetchMenu.visible = false;
		fetchMenu.cellHeight = 20;
		String priceText;
		// The price text comes from the selected row of tradePrices, which matches the list order
		// set above.
		if (tradeMode == 1)
			priceText = (new StringBuffer()).append("收购价：").append(
					GameCanvas.tradePrices[fetchMenu.getSelected()]).append(
					"银两").append("\n").toString();
		else
			priceText = (new StringBuffer()).append("售价：").append(
					GameCanvas.tradePrices[fetchMenu.getSelected()]).append(
					"银两").append("\n").toString();
		// The description of the selected row follows its price, so the opening message matches
		// the first shown entry.
		game.createMessage((new StringBuffer()).append(priceText).append(
				GameCanvas.itemDescriptions[GameCanvas.tradeItems[fetchMenu.getSelected()]]).toString(),
						0);
		fetchMenu.focus();
		GameCanvas.screenState = 112;
	}

	/**
	 * Both branches build the same two-entry list and set screenState 111. Only the labels differ:
	 * get or cancel when buying, and sell or cancel when selling.
	 */
	public final void showFetchMenu() {
		if (tradeMode == 0) {
			String[] names = new String[GameConstants.fetchMenuItems.length];
			for (int i = 0; i < GameConstants.fetchMenuItems.length; i++)
				names[i] = GameConstants.fetchMenuItems[i];

			choiceMenu = new ItemList(names, 0, 40, 2, 1, 78, (byte) 0);
			choiceMenu.centerHorizontally();
			GameCanvas.screenState = 111;
		} else {
			String[] names = new String[GameConstants.sellMenuItems.length];
			for (int i = 0; i < GameConstants.sellMenuItems.length; i++)
				names[i] = GameConstants.sellMenuItems[i];

			choiceMenu = new ItemList(names, 0, 40, 2, 1, 78, (byte) 0);
			choiceMenu.centerHorizontally();
			GameCanvas.screenState = 111;
		}
	}

	/**
	 * mode 0 offers the equipment labels and any other mode the item labels. Both lead to
	 * screenState 109.
	 */
	public final void showEquipMenu() {
		if (mode == 0) {
			String[] names = new String[GameConstants.equipMenuItems.length];
			for (int i = 0; i < GameConstants.equipMenuItems.length; i++)
				names[i] = GameConstants.equipMenuItems[i];

			mainMenu = new ItemList(names, 0, 40, 2, 1, 78, (byte) 0);
			mainMenu.centerHorizontally();
			GameCanvas.screenState = 109;
		} else {
			String[] names = new String[GameConstants.itemMenuItems.length];
			for (int i = 0; i < GameConstants.itemMenuItems.length; i++)
				names[i] = GameConstants.itemMenuItems[i];

			mainMenu = new ItemList(names, 0, 40, 2, 1, 78, (byte) 0);
			mainMenu.centerHorizontally();
			GameCanvas.screenState = 109;
		}
	}
}
