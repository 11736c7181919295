/*
 * Runs one level of a match-three game on an 8x8 grid and draws it. loadLevel reads a level file
 * into cellFlags, and newBoard or resumeSavedLevel then fills board with gems. After that the host
 * calls processInput and updateFrame once per frame. processInput drives a state machine held in
 * state and changes board, cellFlags, score and lives: negative values are the pause, menu and
 * result screens, and 0 and up are play phases such as cursor, selection, gravity, match
 * resolution and swap animation. updateFrame repaints only the cells marked in dirtyCells (or
 * everything when fullRedraw is set) and then draws the timer, score, cursor and text on top.
 * Progress is written to SaveStore by saveGame and saveProgress unless restored is set.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelPlayer {
		
	// Move patterns for findMove: each group of 10 holds a bounding offset pair followed by four cell offset pairs.
	private final byte[] neighbourOffsets = {
		3, 0, 0, 0, 1, 0, 2, 0, 
		3, 0, 3, 0, 3, 0, 2, 0, 
		1, 0, 0, 0, 2, 1, 2, 1,
		2, 0, 0, 0, 1, 0, 2, 1, 
		1, 1, 1, 0, 0, 0, 2, 0, 
		2, 1, 0, 1, 0, 0, 1, 0, 
		2, 0, 2, 1, 0, 0, 0, 1, 
		1, 1, 2, 1, 2, 1, 1, 0, 
		1, 1, 0, 1, 2, 1, 2, 1,
		2, 0, 2, 1, 0, 1, 1, 1
	};
		
	/**
	 * Number of gem colours, read from the first byte of the level file; randomColor returns
	 * 1..colorCount for ordinary gems. It is static, so every instance shares it.
	 */
	private static int colorCount;
	/**
	 * Cell size in pixels, taken from the gem image height; a value of 22 selects the wide layout.
	 */
	private int tileSize;
	private int halfTile;
	private int cols;
	private int rows;
	/**
	 * Current cursor cell. prevCursorX and prevCursorY hold the cell it left, so drawAdjacentCells
	 * can erase the cursor image there.
	 */
	private int cursorX;
	private int cursorY;
	private int prevCursorX;
	private int prevCursorY;
	/**
	 * Set by setCursor; updateFrame clears it once the old cursor position has been repainted.
	 */
	private boolean dirty;
	/**
	 * Negative values are screens (-5 end, -4 loss, -3 level complete, -2 pause, -1 menu); 0 is
	 * cursor movement, 1 a selected gem, 2 gravity, 3 match check, 5 the clear animation, 6 a
	 * valid swap, and 7 and 8 a rejected swap going out and back.
	 */
	public int state;
	/**
	 * The two cells that findMove found can be swapped to make a line; animateMatch flashes them
	 * as a hint.
	 */
	private int matchX1;
	private int matchY1;
	private int matchX2;
	private int matchY2;
	/**
	 * Frames until the hint shows. setState(0) resets it to 120, updateFrame decrements it in
	 * every play state, and animateMatch runs while it goes from 0 down to -9.
	 */
	private int countdown;
	/**
	 * Pixel position of the board's top-left cell, computed in loadLevel.
	 */
	private int originX;
	private int originY;
	/**
	 * Top-left cell of the pair being swapped; swapHorizontal tells whether the partner is to its
	 * right or below it.
	 */
	private int swapCol = 0;
	private int swapRow = 0;
	private boolean swapHorizontal;
	/**
	 * Colours drawn by animateSwap: swapColorB travels toward the top-left cell of the pair and
	 * swapColorA away from it.
	 */
	private int swapColorA;
	private int swapColorB;
	/**
	 * Frame counter for states 5 to 8. setState resets it to 0, and processInput leaves the state
	 * when it reaches 3.
	 */
	private int animFrame;
	public Image levelImage;
	private Image stoneTile;
	private Image goldImage;
	private Image silverImage;
	private Image cursorImage;
	private Image[] gemImages;
	private Image cursedImage;
	private Image dirtImage;
	private Image hintImage;
	private Image background;
	private static Image pauseImage;
	private static Image messageImage;
	private static Image lossImageA;
	private static Image lossImageB;
	private static Image lossImage;
	private static Image endImage;
	private static Image endBarImage;
	/**
	 * Gem colour per cell, indexed [col][row], where 0 means empty. resolveMatches exchanges it
	 * with boardTemp, so right after a match boardTemp still holds the gems that were removed.
	 */
	private byte[][] board;
	private byte[][] boardTemp;
	/**
	 * Per-cell flags, indexed [col][row]. 0 is a hole; a low nibble of 1 is a normal cell, and
	 * above 1 a cell drawn with dirt that neither falls nor can be selected and loses one layer
	 * per match. 0x80 and 0x20 mark gold and silver cells, and 0x10 and 0x40 mark cells animating
	 * in the current clear.
	 */
	private byte[][] cellFlags;
	/**
	 * Count of non-hole cells read by loadLevel.
	 */
	private int objectCount;
	/**
	 * Number of cells carrying 0x80. markMatched and unmarkMatched keep it in step; randomColor
	 * reads it in world 2.
	 */
	private int buriedCount;
	/**
	 * Cells to repaint on the next frame; drawColumnRange clears each one it draws and marks again
	 * the cells that are still animating.
	 */
	private boolean[][] dirtyCells;
	/**
	 * Makes the next updateFrame repaint the whole screen and every board cell.
	 */
	private boolean fullRedraw;
	/**
	 * Requests a single drawing of the selection frame around the cursor cell.
	 */
	private boolean highlightCursor;
	public int levelIndex = 0;
	public static int score = 0;
	/**
	 * Score last written into scoreDigits. -1 forces drawScoreBar to rewrite the digits, which
	 * drawLivesAt does because it writes the lives count into the same buffer.
	 */
	private int lastScore = -1;
	/**
	 * Width of the score drawn last, so a shorter new score still clears the old digits.
	 */
	private int lastScoreWidth = -1;
	/**
	 * Chain bonus: each resolveMatches pass adds matched minus 2, capped at 10, and a pass that
	 * finds no match resets it to 0.
	 */
	private int comboCount = 0;
	private byte[] scoreDigits;
	private int timeBonus = 0;
	private byte[] bonusDigits;
	/**
	 * Points floated over each cell for a few frames after a match; -1 means nothing to show.
	 */
	private byte[][] cellScores;
	/**
	 * Frames left for the floating cell scores; resolveMatches sets it to 5.
	 */
	private byte scoreFrameTimer;
	private byte[] ptsDigits;
	/**
	 * Cache for drawCellScores: the value whose digits ptsDigits holds, and half of their width.
	 */
	private int lastDrawnValue = -1;
	private int lastDigitWidth = -1;
	private byte[] moveDigits;
	/**
	 * Frames left in the level, decremented once per processInput call in play states unless
	 * timeFrozen is set; below 0 the level is lost.
	 */
	private int timeLeft;
	private int timeLimit;
	private int livesLeft;
	/**
	 * Score that must be exceeded to earn the next life; it moves up by 50000 each time.
	 */
	private int nextBonusScore;
	/**
	 * Set by startLevel and cleared by resumeSavedLevel. While it is set, saveGame and
	 * saveProgress do nothing, and the result screens exit instead of continuing.
	 */
	private boolean restored;
	/**
	 * Lives lost in a row. loseLife adds one, and advanceLevel, startLevel and finishAttempt reset
	 * it.
	 */
	private int streak = 0;
	private int worldIndex;
	public boolean exitRequested;
	/**
	 * True when the tile height is 22. The score and a horizontal timer then run along the bottom;
	 * otherwise the timer is vertical on the right edge.
	 */
	private boolean wideLayout;    
    
	/**
	 * Cheat toggles set in processInput. shuffleRequested makes the next isBoardClear report a
	 * cleared board, and skipRequested makes the next findMove report no move; each is used once.
	 */
	public boolean timeFrozen = false;
	public boolean shuffleRequested = false;
	public boolean skipRequested = false;
    /**
     * Set by requestPause and consumed at the start of the next processInput, which toggles
     * between pause and play.
     */
    private boolean pendingPause;
	/**
	 * Play state to return to when the pause ends.
	 */
	private int savedState;
	/**
	 * Frames left for the bonus-life text; addScore sets it to 18.
	 */
	private int animTimer = 0;
	/**
	 * Text index for the menu screen, or -1 after an ordinary level; the -5 and -1 screens branch
	 * on it.
	 */
	private int pendingMenu;
	/**
	 * menuSel is returned by the menu drawing; menuPrev is the position passed to the next
	 * drawing.
	 */
	private int menuSel;
	private int menuPrev;
	private boolean menuDirty;
	/**
	 * Menu lines that fit on screen, leaving two line heights free.
	 */
	private int menuRows = GameCanvas.screenHeight / GameCanvas.font.lineHeight - 2;

	/**
	 * Loads the shared images, allocates the 8x8 grids and starts in the pause state with five
	 * lives. updateFrame draws nothing until a level is loaded, because it returns while
	 * levelImage is null.
	 */
	public LevelPlayer() {
		background = GameImages.getParchment();
		gemImages = GameImages.getItemImages();
		cursedImage = GameImages.getCursedAnimation();
		goldImage = GameImages.getGold();
		silverImage = GameImages.getSilver();
		cursorImage = GameImages.getCursor();
		dirtImage = GameImages.getDirt();
		hintImage = GameImages.getHint();
		stoneTile = GameImages.getStoneTile();
		tileSize = GameImages.getItemHeight();
		halfTile = tileSize >> 1;
		state = -2;
		pauseImage = GameImages.getPause();
		messageImage = GameImages.getComplete();
		lossImageA = GameImages.getTimesUp();
		lossImageB = GameImages.getNoMoves();
		ptsDigits = new byte[4];
		scoreDigits = new byte[11];
		bonusDigits = new byte[6];
		moveDigits = new byte[5];
		boardTemp = new byte[8][];
		board = new byte[8][];
		cellFlags = new byte[8][];
		dirtyCells = new boolean[8][];
		cellScores = new byte[8][];
		for (int i = 0; i < 8; i++) {
			boardTemp[i] = new byte[8];
			board[i] = new byte[8];
			cellFlags[i] = new byte[8];
			dirtyCells[i] = new boolean[8];
			cellScores[i] = new byte[8];
		}
		exitRequested = false;
		if (tileSize == 22) wideLayout = true;
		else wideLayout = false;
		livesLeft = 5;
		resetScore();
	}

	/**
	 * Draws one frame for the current state. The board cells are repainted first, then the
	 * per-state overlay, the hint, the cursor erase or frame, the cell scores, the timer, the
	 * score, the footer and the cursor.
	 */
	public final void updateFrame() {
		if (levelImage == null) return;
		// The menu and end screens replace the board, so nothing else is drawn for them.
		if (state == -1) {
			drawMenu();
			return;
		}
		if (state == -5) {
			drawEndScreen();
			return;
		}
		// Only play states advance the hint countdown.
		if (state >= 0) countdown--;

		int redrawFlag = 0;
		if (isCursorDirty()) redrawFlag = 1;

		// A full redraw paints the background over the whole screen and resets dirty and
		// lastScore, so the cursor area and the score are drawn again on top of it.
		if (fullRedraw) {
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			drawBackgroundTiles(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			dirty = true;
			lastScore = -1;
			if (state == 1) highlightCursor = true;
		}

		// While a swap animates, animateSwap draws only the two moving cells; the rest of the
		// board is repainted only on a full redraw.
		if (state == 6 || state == 7 || state == 8) {
			if (fullRedraw) {
				redrawDirtyCells();
				fullRedraw = false;
			}
			animateSwap();
			drawScoreBar();
			drawTimeBar();
			drawFooter();
			return;
		}

		// Cells are repainted before any overlay, so the overlays stay on top.
		redrawDirtyCells();
		fullRedraw = false;

		// Level-complete screen: message image, the time bonus below it and a prompt line, drawn
		// again every frame while in this state.
		if (state == -3) {
			Graphics graphics = GameCanvas.graphics;
			BitmapFont font = GameCanvas.font;
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			int x = (GameCanvas.screenWidth - messageImage.getWidth()) >> 1;
			int y = (GameCanvas.screenHeight - messageImage.getHeight()) >> 1;
			GameCanvas.drawImage(messageImage, x, y);
			int bottom = y + messageImage.getHeight();
			int centerX = GameCanvas.screenWidth >> 1;
			int measured = font.measureIndex(86);
			int left = centerX - measured;
			font.drawGlyphsAt(graphics, left, bottom, 86);
			int afterX = left + measured;
			font.writeNumber(timeBonus, bonusDigits, 0);
			font.drawBytes(graphics, afterX, bottom, bonusDigits);
			int cx = GameCanvas.screenWidth >> 1;
			int cy = bottom + 2 * font.lineHeight;
			font.drawTextCentered(graphics, cx, cy, 66);
			drawBonusText();
		}

		// Loss screen; the prompt line under the image is left out when restored is set.
		if (state == -4) {
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			int x = (GameCanvas.screenWidth - lossImage.getWidth()) >> 1;
			int y = (GameCanvas.screenHeight - lossImage.getHeight()) >> 1;
			GameCanvas.drawImage(lossImage, x, y);
			GameCanvas.font.drawTextCentered(GameCanvas.graphics, 64 + 41, 110 + 35, 76);
			int bottom = y + lossImage.getHeight();
			int cx = GameCanvas.screenWidth >> 1;
			if (!restored) GameCanvas.font.drawTextCentered(GameCanvas.graphics, cx, bottom, 85);
			drawScoreBar();
		}

		// Sound 6 plays one frame before the hint animation starts.
		if (state == 0 || state == 1) {
			if (countdown == 1) GameCanvas.sound.playSimple(6);
			if (countdown <= 0) animateMatch();
		}

		// Repaints the cells under the previous cursor position once after each cursor move.
		if (state >= 0 && (dirty || redrawFlag != 0)) {
			if (dirty) {
				dirty = false;
				drawAdjacentCells();
			}
		}

		// Two nested one-pixel rectangles frame the selected cell.
		if (highlightCursor) {
			highlightCursor = false;
			Graphics graphics = GameCanvas.graphics;
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			graphics.setColor(65280);
			graphics.drawRect(cursorX * tileSize + originX, cursorY * tileSize + originY, tileSize - 1, tileSize - 1);
			graphics.drawRect(cursorX * tileSize + 1 + originX, cursorY * tileSize + 1 + originY, tileSize - 3, tileSize - 3);
		}

		drawCellScores();
		drawTimeBar();
		drawScoreBar();
		if (state == -2) drawPauseScreen();
		drawFooter();

		// The cursor image is placed half a tile right and down from its cell, drawn after all
		// cell repaints.
		if (state >= 0) {
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.drawImage(cursorImage, cursorX * tileSize + originX + halfTile, cursorY * tileSize + originY + halfTile);
		}
		drawBonusText();
	}

	/**
	 * Centres the pause image, leaving two text lines under it, then shows the lives count and a
	 * world-level label such as 2-5 for worldIndex 1 and levelIndex 4, and a prompt line below.
	 */
	private void drawPauseScreen() {
		int x = (GameCanvas.screenWidth - pauseImage.getWidth()) >> 1;
		int y = (GameCanvas.screenHeight - pauseImage.getHeight() - (GameCanvas.font.lineHeight << 1)) >> 1;
		GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.drawImage(pauseImage, x, y);
		int bottom = y + pauseImage.getHeight();
		int measured = GameCanvas.font.measureIndex(81);
		int left = (GameCanvas.screenWidth >> 1) - measured;
		GameCanvas.font.drawGlyphsAt(GameCanvas.graphics, left, bottom, 81);
		drawLivesAt((GameCanvas.screenWidth >> 1) + GameCanvas.font.spaceWidth, bottom);
		int next = bottom + GameCanvas.font.lineHeight;
		int measured2 = GameCanvas.font.measureIndex(82);
		int left2 = (GameCanvas.screenWidth >> 1) - measured2;
		GameCanvas.font.drawGlyphsAt(GameCanvas.graphics, left2, next, 82);
		int x2 = (GameCanvas.screenWidth >> 1) + GameCanvas.font.spaceWidth;
		int len = GameCanvas.font.writeNumber(worldIndex + 1, moveDigits, 0);
		moveDigits[len++] = GameCanvas.font.charMap['-'];
		GameCanvas.font.writeNumber(levelIndex + 1, moveDigits, len);
		GameCanvas.font.drawBytes(GameCanvas.graphics, x2, next, moveDigits);
		int cx = GameCanvas.screenWidth >> 1;
		int cy = next + 2 * GameCanvas.font.lineHeight;
		GameCanvas.font.drawTextCentered(GameCanvas.graphics, cx, cy, 66);
	}

	/**
	 * Redraws only when menuDirty is set. drawTextAt starts text pendingMenu at position menuPrev,
	 * and its result becomes menuSel, which processInput checks when Fire is pressed.
	 */
	private void drawMenu() {
		if (!menuDirty) return;
		menuDirty = false;
		GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (background != null) {
			GameCanvas.drawImage(background, 0, 0);
		} else {
			GameCanvas.graphics.setColor(125, 94, 51);
			GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		menuSel = GameCanvas.font.drawTextAt(GameCanvas.graphics, 10, GameCanvas.font.lineHeight, menuRows, pendingMenu, menuPrev, false, GameCanvas.font.lineHeight);
	}

	/**
	 * Draws the world image, covers it with the gold version up to a height proportional to levels
	 * completed, and shows the lives count and, unless pendingMenu is 73, the world-level label.
	 */
	private void drawEndScreen() {
		GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int x = (GameCanvas.screenWidth - endImage.getWidth()) >> 1;
		int y = ((GameCanvas.screenHeight - endImage.getHeight()) >> 1) - GameCanvas.font.lineHeight;
		GameCanvas.drawImage(endImage, x, y);
		int total;
		int current;
		// World 4 holds 10 levels and the others 25. levelIndex has already moved past the
		// finished level, and 0 means the world wrapped round, which fills the whole bar.
		if (worldIndex == 4) {
			total = 9;
			if (levelIndex == 0) current = 9;
			else current = levelIndex - 1;
		} else {
			total = 24;
			if (levelIndex == 0) current = 24;
			else current = levelIndex - 1;
		}
		// Example: world 0 with levelIndex 13 gives current 12, so the gold part covers half the
		// image height.
		int barHeight = endBarImage.getHeight() * current / total;
		GameCanvas.setClip(0, y, GameCanvas.screenWidth, barHeight);
		GameCanvas.drawImage(endBarImage, x, y);
		GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int bottom = y + endImage.getHeight();
		int measured = GameCanvas.font.measureIndex(81);
		int left = (GameCanvas.screenWidth >> 1) - measured;
		GameCanvas.font.drawGlyphsAt(GameCanvas.graphics, left, bottom, 81);
		drawLivesAt((GameCanvas.screenWidth >> 1) + GameCanvas.font.spaceWidth, bottom);
		if (pendingMenu != 73) {
			int next = bottom + GameCanvas.font.lineHeight;
			int measured2 = GameCanvas.font.measureIndex(82);
			int left2 = (GameCanvas.screenWidth >> 1) - measured2;
			GameCanvas.font.drawGlyphsAt(GameCanvas.graphics, left2, next, 82);
			int x2 = (GameCanvas.screenWidth >> 1) + GameCanvas.font.spaceWidth;
			int len = GameCanvas.font.writeNumber(worldIndex + 1, moveDigits, 0);
			moveDigits[len++] = GameCanvas.font.charMap['-'];
			GameCanvas.font.writeNumber(levelIndex + 1, moveDigits, len);
			GameCanvas.font.drawBytes(GameCanvas.graphics, x2, next, moveDigits);
			int cx = GameCanvas.screenWidth >> 1;
			int cy = next + 2 * GameCanvas.font.lineHeight;
			GameCanvas.font.drawTextCentered(GameCanvas.graphics, cx, cy, 66);
		}
	}

	/**
	 * Covers the rectangle with copies of levelImage on a 64-pixel grid from the screen origin, so
	 * patches match the surrounding background. Example: x 70 and width 20 round out to 64..128,
	 * which is one column of tiles.
	 */
	private void drawBackgroundTiles(int x, int y, int w, int h) {
		int right = x + w;
		int bottom = y + h;
		int startX = x & ~63;
		int startY = y & ~63;
		int endX = right + 64 - 1 & ~63;
		int endY = bottom + 64 - 1 & ~63;
		for (int tx = startX; tx < endX; tx += 64) {
			for (int ty = startY; ty < endY; ty += 64) {
				GameCanvas.drawImage(levelImage, tx, ty);
			}
		}
	}

	/**
	 * Continues a saved session: lives, score, world, streak and level come from SaveStore. A
	 * saved board mid-level is restored as it was; otherwise a fresh board is dealt.
	 */
	public final void resumeSavedLevel() {
		exitRequested = false;
		restored = false;
		livesLeft = SaveStore.getLives();
		score = SaveStore.getScore();
		worldIndex = SaveStore.getWorld();
		streak = SaveStore.getStreak();
		loadLevel(SaveStore.getLevel());
		buriedCount = 0;
		// Rounds up to the next multiple of 50000: a score of 73200 gives 100000, and a score of
		// 100000 gives 150000.
		nextBonusScore = score + 50000 - score % 50000;
		if (SaveStore.isGameSaved()) {
			timeLeft = SaveStore.getTimeLeft();
			SaveStore.loadCellFlags(cellFlags);
			SaveStore.loadBoard(board);
			for (int col = 0; col < cols; col++) {
				for (int row = 0; row < rows; row++) {
					// Rebuilds buriedCount from the saved flags, since it is not stored itself.
					if ((cellFlags[col][row] & 0x80) != 0) buriedCount++;
				}
			}
			// State 2 runs gravity first, so any empty cells of the saved board are filled before
			// matches are checked.
			setState(2);
			comboCount = 0;
			clearCellScores();
			scoreFrameTimer = 0;
			fullRedraw = true;
			saveGame();
			animTimer = 0;
		} else {
			newBoard();
		}
	}

	/**
	 * Plays a single level with one life and a fresh score. Setting restored keeps all saving off,
	 * and the result screens exit.
	 */
	public final void startLevel(int level, int world) {
		restored = true;
		worldIndex = world;
		streak = 0;
		resetScore();
		livesLeft = 1;
		loadLevel(level);
		newBoard();
	}

	/**
	 * Asks the host to leave; during play the board is saved first so it can be resumed.
	 */
	public final void pauseGame() {
		exitRequested = true;
		if (state >= 0) saveGame();
	}

	/**
	 * Stores everything saveProgress stores plus time left, flags and board, which
	 * resumeSavedLevel needs to continue mid-level.
	 */
	public final void saveGame() {
		if (restored) return;
		SaveStore.saveGame(livesLeft, score, levelIndex, worldIndex, streak, timeLeft, cellFlags, board);
		SaveStore.flushGame();
	}

	public final void saveProgress() {
		if (restored) return;
		SaveStore.setProgress(livesLeft, score, levelIndex, worldIndex, streak);
		SaveStore.flushGame();
	}

	/**
	 * Loads the world's images and the level file, places the board on screen and puts the cursor
	 * on a non-hole cell. Level numbers of 25 and above, or above 10 in world 4, only set
	 * exitRequested.
	 */
	public final void loadLevel(int level) {
		if (level >= 25 || (worldIndex == 4 && level > 10)) {
			Log.printError("Attempt to load a nonexistent level!");
			exitRequested = true;
			return;
		}
		fullRedraw = true;
		GameImages.unloadLevelImages();
		GameImages.loadLevelImages(worldIndex);
		levelImage = GameImages.getBackground(worldIndex);
		endImage = GameImages.getRelic(worldIndex);
		endBarImage = GameImages.getRelicGold(worldIndex);
		objectCount = 0;
		try {
			String path;
			// Worlds 0 to 3 read files 1 to 25; world 4 reads from file 26 upward.
			if (worldIndex < 4) path = "/levels/" + (level + 1) + ".dat";
			else path = "/levels/" + (level + 1 + 25) + ".dat";
			InputStream stream = ResourceCache.openStream(getClass(), path);
			exitRequested = false;
			cols = 8;
			rows = 8;
			// File layout: one byte for the colour count, one byte for the time in units of 720
			// frames, then 64 flag bytes row by row.
			colorCount = stream.read();
			timeLimit = stream.read() * 720;
			// Every world after the first gets 1440 extra frames.
			if (worldIndex > 0) timeLimit += 1440;
			int boardW = cols * tileSize >> 1;
			int boardH = rows * tileSize >> 1;
			// Centres the board. The wide layout keeps 32 pixels at the bottom for score and
			// timer; the narrow one keeps 8 pixels on the right for the timer and a text line at
			// the bottom.
			if (wideLayout) {
				originX = (GameCanvas.screenWidth >> 1) - boardW;
				originY = ((GameCanvas.screenHeight - 32) >> 1) - boardH;
				if (originX < 0) originX = 0;
				if (originY < 0) originY = 0;
			} else {
				originX = ((GameCanvas.screenWidth - 8) >> 1) - boardW;
				originY = ((GameCanvas.screenHeight - GameCanvas.font.lineHeight) >> 1) - boardH;
				if (originY < 0) originY = 0;
			}
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					byte value;
					// Worlds 0 and 2 have no dirt: any flag above 1 becomes a normal cell.
					if ((value = (byte) stream.read()) > 1 && (worldIndex == 0 || worldIndex == 2)) value = 1;
					cellFlags[col][row] = value;
					if (value != 0) objectCount++;
				}
			}
			levelIndex = level;
			stream.close();
		} catch (IOException e1) {
			Log.logException(e1);
		}
		
        // Scans from the centre cell rightward, wrapping to column 0 of the next row, for the
        // first non-hole cell. startCol is set to -1 so the loop increment brings it to 0.
        int startCol = cols / 2;
		int startRow = rows / 2;
		for (; cellFlags[startCol][startRow] == 0; startCol++) {
			if (startCol == cols - 1) {
				startCol = -1;
				startRow = (startRow + 1) % rows;
			}
		}

		// The second call also sets prevCursor to the new cell, so no position from the previous
		// level gets erased.
		setCursor(startCol, startRow);
		setCursor(startCol, startRow);
	}

	/**
	 * Fills the board at random up to four times until findMove finds a swap, else throws; then
	 * starts play with full time and saves.
	 */
	public final void newBoard() {
		int attempts = 0;
		buriedCount = 0;
		fillRandom();
		boolean found;
		for (found = findMove(); !found && attempts < 3; found = findMove()) {
			attempts++;
			fillRandom();
		}
		if (!found) {
			Log.printError("Couldn't generate a non-losing level.");
			throw new RuntimeException("Couldn't generate a non-losing level.");
		}
		setState(0);
		clearCellScores();
		scoreFrameTimer = 0;
		animTimer = 0;
		fullRedraw = true;
		timeLeft = timeLimit;
		saveGame();
	}

	/**
	 * Runs one frame of game logic: time, the back, pause and sound keys, then the handler for the
	 * current state.
	 */
	public final void processInput() {
		if (state >= 0 && !timeFrozen) timeLeft--;

		if (KeyInput.testKeys(TitleScreen.KEY_BACK) != 0) {
			exitRequested = true;
			if (state >= 0) saveGame();
			return;
		}
		// Key 131072 only requests a pause; the pending flag below toggles between pause and play.
		if (KeyInput.testKeys(131072) != 0) requestPause();
		if (pendingPause) {
			pendingPause = false;
			if (state != -2) pauseToMenu();
			else resumeFromPause();
		}
		// Toggles sound, keeps the choice in the saved options, and plays sound 2 when sound is
		// turned on.
		if (KeyInput.testKeys(128) != 0) {
			if (SaveStore.hasOption(TitleScreen.OPTION_SOUND)) {
				SaveStore.clearOption(TitleScreen.OPTION_SOUND);
				GameCanvas.sound.stopPlayback();
				GameCanvas.sound.setEnabled(false);
			} else {
				SaveStore.setOption(TitleScreen.OPTION_SOUND);
				GameCanvas.sound.setEnabled(true);
				GameCanvas.sound.playSimple(2);
			}
		}

		switch (state) {
			// End screen: Fire opens the menu after a finished world, otherwise it starts the next
			// level.
			case -5:
				if (KeyInput.testKeys(TitleScreen.KEY_FIRE) == 0) break;
				if (pendingMenu != -1) {
					setState(-1);
					return;
				}
				loadLevel(levelIndex);
				newBoard();
				return;
			// Loss screen. Fire exits a restored session, opens menu 74 with no lives left, sets
			// GameCanvas.pendingAlternate after three losses in a row with at least two lives left
			// (except world 4 level index 9), and otherwise replays the level.
			case -4:
				if (KeyInput.testKeys(TitleScreen.KEY_FIRE) == 0) break;
				if (restored) {
					exitRequested = true;
					return;
				}
				if (livesLeft <= 0) {
					setState(-1);
					pendingMenu = 74;
					return;
				}
				if (streak >= 3 && livesLeft >= 2 && (worldIndex != 4 || levelIndex != 9)) {
					GameCanvas.pendingAlternate = true;
					exitRequested = true;
					return;
				}
				loadLevel(levelIndex);
				newBoard();
				return;
			case -3:
				if (KeyInput.testKeys(TitleScreen.KEY_FIRE) == 0) break;
				if (restored) {
					exitRequested = true;
					return;
				}
				setState(-5);
				return;
			case -2:
				if (KeyInput.testKeys(TitleScreen.KEY_FIRE) == 0) break;
				resumeFromPause();
				return;
			// Menu: entry 0 continues or leaves; any other result becomes the start position of
			// the next drawing.
			case -1:
				if (KeyInput.testKeys(TitleScreen.KEY_FIRE) == 0) break;
				if (menuSel == 0) {
					if (pendingMenu == 73) {
						GameCanvas.pendingLevelStart = true;
						exitRequested = true;
						return;
					}
					if (livesLeft <= 0) {
						exitRequested = true;
						return;
					}
					loadLevel(levelIndex);
					newBoard();
					return;
				}
				menuPrev = menuSel;
				menuDirty = true;
				return;
			case 0:
				if (timeLeft < 0) {
					loseLife(0);
					return;
				}
				int col = cursorX;
				int row = cursorY;
				// Repeats the pressed key's step until the cursor lands on a non-hole cell,
				// wrapping at the edges. With no key pressed the loop ends at once, because the
				// cursor always sits on a non-hole cell.
				do {
					if (KeyInput.testKeys(TitleScreen.KEY_UP) != 0) {
						if (--row < 0) row = rows - 1;
					} else if (KeyInput.testKeys(TitleScreen.KEY_DOWN) != 0) {
						row++;
						if (row >= rows) row = 0;
					} else if (KeyInput.testKeys(TitleScreen.KEY_LEFT) != 0) {
						if (--col < 0) col = cols - 1;
					} else if (KeyInput.testKeys(TitleScreen.KEY_RIGHT) != 0) {
						col++;
						if (col >= cols) col = 0;
					}
				} while (cellFlags[col][row] == 0);
				// Cheat keys, active only when the cheat flag is set; the shuffle and skip
				// requests take effect in state 3.
				if (KeyInput.testKeys(32) != 0 && JewelQuestdbi.cheatsEnabled) {
					shuffleRequested = true;
					setState(3);
					return;
				}
				if (KeyInput.testKeys(TitleScreen.KEY_NUM9) != 0 && JewelQuestdbi.cheatsEnabled) {
					timeFrozen = !timeFrozen;
				}
				if (KeyInput.testKeys(TitleScreen.KEY_NUM0) != 0 && JewelQuestdbi.cheatsEnabled) {
					skipRequested = true;
					setState(3);
				}
				if (col != cursorX || row != cursorY) setCursor(col, row);
				// Only a normal cell holding a gem can be selected.
				if (KeyInput.testKeys(TitleScreen.KEY_FIRE) != 0 && (cellFlags[cursorX][cursorY] & 0xF) == 1 && board[cursorX][cursorY] != 0) {
					setState(1);
					return;
				}
				break;
			case 1:
				if (timeLeft < 0) {
					loseLife(0);
					return;
				}
				// A direction swaps the selected gem with its neighbour; a direction pointing off
				// the board does nothing.
				if (KeyInput.testKeys(TitleScreen.KEY_UP) != 0) {
					if (cursorY > 0) {
						trySwap(cursorX, cursorY, cursorX, cursorY - 1);
						return;
					}
				} else if (KeyInput.testKeys(TitleScreen.KEY_DOWN) != 0) {
					if (cursorY < rows - 1) {
						trySwap(cursorX, cursorY, cursorX, cursorY + 1);
						return;
					}
				} else if (KeyInput.testKeys(TitleScreen.KEY_LEFT) != 0) {
					if (cursorX > 0) {
						trySwap(cursorX, cursorY, cursorX - 1, cursorY);
						return;
					}
				} else if (KeyInput.testKeys(TitleScreen.KEY_RIGHT) != 0) {
					if (cursorX < cols - 1) {
						trySwap(cursorX, cursorY, cursorX + 1, cursorY);
						return;
					}
				} else if (KeyInput.testKeys(TitleScreen.KEY_FIRE) != 0) {
					setState(0);
					dirtyCells[cursorX][cursorY] = true;
					return;
				}
				break;
			// Gravity runs one step per frame until applyGravity returns false.
			case 2:
				if (!applyGravity()) {
					setState(3);
					return;
				}
				break;
			// Matches are checked first, then a cleared board, then a missing move; only when all
			// three fail does play return to state 0.
			case 3:
				if (resolveMatches()) {
					setState(5);
					return;
				}
				if (isBoardClear()) {
					advanceLevel();
					return;
				}
				if (!findMove()) {
					loseLife(1);
					return;
				}
				setState(0);
				return;
			// After three frames of the clear animation, flags 0x10 and 0x40 are cleared and
			// gravity runs.
			case 5:
				animFrame++;
				if (animFrame >= 3) {
					clearHighlights();
					setState(2);
					return;
				}
				break;
			case 6:
				animFrame++;
				if (animFrame >= 3) {
					advanceSelection();
					setState(3);
					return;
				}
				break;
			// The rejected swap has reached its far point; exchanging the colours makes state 8
			// animate the gems back.
			case 7:
				animFrame++;
				if (animFrame >= 3) {
					advanceSelection();
					int swapTmp = swapColorA;
					swapColorA = swapColorB;
					swapColorB = swapTmp;
					setState(8);
					return;
				}
				break;
			case 8:
				animFrame++;
				if (animFrame >= 3) {
					advanceSelection();
					setState(0);
					return;
				}
				break;
			default:
				Log.printError("Unknown state!");
				break;
		}
	}

	/**
	 * Draws the lives count with the main font. It reuses scoreDigits, so lastScore is reset and
	 * the score digits are rewritten next time.
	 */
	private void drawLivesAt(int x, int y) {
		lastScore = -1;
		GameCanvas.font.writeNumber(livesLeft, scoreDigits, 0);
		GameCanvas.font.drawBytes(GameCanvas.graphics, x, y, scoreDigits);
	}

	/**
	 * Wide layout only: rewrites the digits only when the score changed, clears the larger of the
	 * old and new widths, and draws at the bottom left.
	 */
	private void drawScoreBar() {
		if (wideLayout) {
			if (lastScore != score) {
				lastScore = score;
				GameCanvas.smallFont.writeNumber(score, scoreDigits, 0);
			}
			int top = GameCanvas.screenHeight - GameCanvas.font.lineHeight - GameCanvas.smallFont.lineHeight;
			int measured;
			int clearWidth = (measured = GameCanvas.smallFont.measureBytes(scoreDigits)) > lastScoreWidth ? measured : lastScoreWidth;
			int height = GameCanvas.screenHeight - top;
			GameCanvas.setClip(4, top, clearWidth, height);
			drawBackgroundTiles(4, top, clearWidth, height);
			lastScoreWidth = measured;
			GameCanvas.smallFont.drawBytes(GameCanvas.graphics, 4, top, scoreDigits);
		}
	}

	/**
	 * Floats the bonus-life text up toward the screen centre for 18 frames: y is the centre plus
	 * the frames left.
	 */
	private void drawBonusText() {
		if (animTimer > 0) {
			animTimer--;
			int x = (GameCanvas.screenWidth - GameCanvas.font.measureIndex(84)) >> 1;
			int y = ((GameCanvas.screenHeight - GameCanvas.font.lineHeight) >> 1) + animTimer;
			byte lineH = GameCanvas.font.lineHeight;
			int measured = GameCanvas.font.measureIndex(84);
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.font.drawGlyphsAt(GameCanvas.graphics, x, y, 84);
			// Marks the board cells around the text dirty, so the next frame repaints where it
			// was.
			int col0 = (x - originX) / tileSize;
			int row0 = (y - originY) / tileSize;
			int col1 = col0 + measured / tileSize + 1;
			int row1 = row0 + lineH / tileSize + 1;
			for (int col = col0; col <= col1; col++) {
				dirtyCells[col][row0] = true;
				dirtyCells[col][row1] = true;
			}
		}
	}

	/**
	 * Floats each cell's points upward over 5 frames, with y offset by the frames left, and marks
	 * the cells dirty so the next frame erases the old position. On the last frame every entry is
	 * reset to -1.
	 */
	private void drawCellScores() {
		if (scoreFrameTimer > 0) {
			scoreFrameTimer--;
			GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			for (int col = 0; col < cols; col++) {
				int x = originX + col * tileSize + (tileSize >> 1);
				int rowY = originY;
				for (int row = 0; row < rows; row++) {
					byte value;
					if ((value = cellScores[col][row]) != -1) {
						// Digits are rebuilt only when the value differs from the previous one;
						// matched cells often share a value such as 51.
						if (value != lastDrawnValue) {
							lastDrawnValue = value;
							GameCanvas.smallFont.writeNumber(value, ptsDigits, 0);
							lastDigitWidth = GameCanvas.smallFont.measureBytes(ptsDigits) >> 1;
						}
						GameCanvas.smallFont.drawBytes(GameCanvas.graphics, x - lastDigitWidth, rowY + scoreFrameTimer, ptsDigits);
						dirtyCells[col][row] = true;
					}
					rowY += tileSize;
					if (scoreFrameTimer == 0) cellScores[col][row] = -1;
				}
			}
		}
	}

	/**
	 * Draws the back label right-aligned at the bottom and a left label that differs between pause
	 * and play.
	 */
	private void drawFooter() {
		GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int x = GameCanvas.screenWidth - 4 - GameCanvas.font.measureIndex(TitleScreen.TXT_BACK);
		int y = GameCanvas.screenHeight - GameCanvas.font.lineHeight;
		GameCanvas.font.drawGlyphsAt(GameCanvas.graphics, x, y, TitleScreen.TXT_BACK);
		if (state == -2) GameCanvas.font.drawGlyphsAt(GameCanvas.graphics, 4, y, 79);
		else if (state >= 0) GameCanvas.font.drawGlyphsAt(GameCanvas.graphics, 4, y, 78);
	}

	/**
	 * Paints one cell's stone background. The stone image covers 2x2 cells, so it is drawn from
	 * the even column and row and clipped to this cell.
	 */
	private void drawCellBackground(int col, int row) {
		GameCanvas.setClip(originX + col * tileSize, originY + row * tileSize, tileSize, tileSize);
		int baseX = originX + (col & ~1) * tileSize;
		int baseY = originY + (row & ~1) * tileSize;
		GameCanvas.drawImage(stoneTile, baseX, baseY);
	}

	/**
	 * Draws one swap frame: erases the old cursor, repaints both cells' backgrounds with any gold
	 * or silver, then slides the two gems past each other and draws the cursor on the gem it
	 * follows.
	 */
	private void animateSwap() {
		drawAdjacentCells();
		prevCursorX = cursorX;
		prevCursorY = cursorY;
		int x1 = swapCol * tileSize + originX;
		int y1 = swapRow * tileSize + originY;
		drawCellBackground(swapCol, swapRow);
		if ((cellFlags[swapCol][swapRow] & 0x80) != 0) GameCanvas.drawImage(goldImage, x1, y1);
		else if ((cellFlags[swapCol][swapRow] & 0x20) != 0) GameCanvas.drawImage(silverImage, x1, y1);
		if (swapHorizontal) {
			drawCellBackground(swapCol + 1, swapRow);
			if ((cellFlags[swapCol + 1][swapRow] & 0x80) != 0) GameCanvas.drawImage(goldImage, x1 + tileSize, y1);
			else if ((cellFlags[swapCol + 1][swapRow] & 0x20) != 0) GameCanvas.drawImage(silverImage, x1 + tileSize, y1);
		} else {
			drawCellBackground(swapCol, swapRow + 1);
			if ((cellFlags[swapCol][swapRow + 1] & 0x80) != 0) GameCanvas.drawImage(goldImage, x1, y1 + tileSize);
			else if ((cellFlags[swapCol][swapRow + 1] & 0x20) != 0) GameCanvas.drawImage(silverImage, x1, y1 + tileSize);
		}
		// Example: with tileSize 22 and animFrame 1 each gem is 7 pixels from its starting cell;
		// animFrame reaches 3 only as the state ends.
		int offset = tileSize * animFrame / 3;
		int gemX2;
		int gemX1;
		int gemY1;
		int gemY2;
		if (swapHorizontal) {
			gemX2 = x1 + offset;
			gemX1 = x1 + tileSize - offset;
			gemY1 = y1;
			gemY2 = y1;
			dirtyCells[swapCol + 1][swapRow] = true;
		} else {
			gemX1 = x1;
			gemX2 = x1;
			gemY2 = y1 + offset;
			gemY1 = y1 + tileSize - offset;
			dirtyCells[swapCol][swapRow + 1] = true;
		}
		dirtyCells[swapCol][swapRow] = true;
		GameCanvas.setClip(gemX1, gemY1, tileSize, tileSize);
		GameCanvas.drawImage(gemImages[swapColorB], gemX1, gemY1);
		GameCanvas.setClip(gemX2, gemY2, tileSize, tileSize);
		GameCanvas.drawImage(gemImages[swapColorA], gemX2, gemY2);
		GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The cursor travels with gem A if it sat on the top-left cell, otherwise with gem B.
		if (cursorX == swapCol && cursorY == swapRow) GameCanvas.drawImage(cursorImage, gemX2 + halfTile, gemY2 + halfTile);
		else GameCanvas.drawImage(cursorImage, gemX1 + halfTile, gemY1 + halfTile);
	}

	/**
	 * Draws the remaining time as a bar whose length is proportional to timeLeft / timeLimit:
	 * horizontal along the bottom in the wide layout, vertical on the right otherwise.
	 */
	private void drawTimeBar() {
        int flash = 0;
        // Under 120 frames in play the bar flashes every 2 frames; under 360 it flashes in 8-frame
        // periods.
        if (timeLeft < 120 && state >= 0) {
            if ((timeLeft >> 1 & 1) != 0) flash = 1;
		} else if (timeLeft < 360 && (timeLeft >> 3 & 1) != 0) {
            flash = 1;
		}

		if (wideLayout) {
			Image image = GameImages.getTimerHead();
			Image image1 = GameImages.getTimerEnd();
			int baseY = GameCanvas.screenHeight - 2 - (image.getHeight() >> 1);
			int barWidth;
			// Example: a 100-pixel bar with 360 of 1440 frames left fills 25 pixels.
			int filledWidth = (barWidth = GameCanvas.screenWidth - 36 - 10 - (image.getWidth() >> 1) - image1.getWidth()) * timeLeft / timeLimit;
			Graphics graphics = GameCanvas.graphics;
			int top = baseY - (image.getHeight() >> 1);
			int clipW = image.getWidth() + image1.getWidth() + barWidth;
			int clipH = image.getHeight();
			graphics.setClip(36, top - 4, clipW, clipH);
			drawBackgroundTiles(36, top - 4, clipW, clipH);
			if (flash != 0) {
				graphics.setColor(255, 0, 0);
			} else {
				graphics.setColor(113, 108, 108);
			}
			int startX = 36 + (image.getWidth() >> 1);
			graphics.fillRect(startX, baseY - 4, barWidth, 1);
			if (flash != 0) {
				graphics.setColor(255, 0, 0);
			} else {
				graphics.setColor(128, 124, 124);
			}
			graphics.fillRect(startX, baseY + 1 - 4, barWidth, 1);
			if (flash != 0) {
				graphics.setColor(128, 0, 0);
			} else {
				graphics.setColor(75, 73, 73);
			}
			graphics.fillRect(startX, baseY + 2 - 4, barWidth, 1);
			graphics.setColor(241, 199, 67);
			graphics.fillRect(startX, baseY - 4, filledWidth, 1);
			graphics.setColor(176, 88, 15);
			graphics.fillRect(startX, baseY + 1 - 4, filledWidth, 1);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(startX, baseY + 2 - 4, filledWidth, 1);
			int capX = 36 + (image.getWidth() >> 1) + filledWidth;
			graphics.drawImage(image1, capX, baseY + 1 - 4, Graphics.LEFT | Graphics.VCENTER);
			graphics.drawImage(image, 36, baseY - 4, Graphics.LEFT | Graphics.VCENTER);
		} else {
			Image image = GameImages.getTimerHead();
			Image image1 = GameImages.getTimerEnd();
			int baseY = GameCanvas.font.lineHeight >> 1;
			int endX = GameCanvas.screenWidth - 2 - (image.getWidth() >> 1);
			int barHeight;
			// The vertical bar empties from the top: the filled part starts emptyHeight pixels
			// below the top of the bar.
			int filledHeight = (barHeight = GameCanvas.screenHeight - 4 - image.getHeight() - baseY) * timeLeft / timeLimit;
			int emptyHeight = barHeight - filledHeight;
			Graphics graphics = GameCanvas.graphics;
			graphics.setClip(GameCanvas.screenWidth - image.getWidth(), 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			drawBackgroundTiles(GameCanvas.screenWidth - image.getWidth(), 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (flash != 0) {
				graphics.setColor(255, 0, 0);
			} else {
				graphics.setColor(113, 108, 108);
			}
			graphics.fillRect(endX + 1, 4 + image1.getHeight() - baseY, 2, barHeight);
			if (flash != 0) {
				graphics.setColor(255, 0, 0);
			} else {
				graphics.setColor(128, 124, 124);
			}
			graphics.fillRect(endX + 1, 4 + image1.getHeight() - baseY + 2, 1, barHeight);
			graphics.setColor(241, 199, 67);
			graphics.fillRect(endX + 1, 4 + image1.getHeight() - baseY + emptyHeight, 1, filledHeight);
			graphics.setColor(176, 88, 15);
			graphics.fillRect(endX + 1 + 1, 4 + image1.getHeight() - baseY + emptyHeight, 1, filledHeight);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(endX + 1 + 2, 4 + image1.getHeight() - baseY + emptyHeight, 1, filledHeight);
			graphics.drawImage(image1, GameCanvas.screenWidth - (image1.getWidth() >> 1), 4 + image1.getHeight() - baseY + emptyHeight, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage(image, GameCanvas.screenWidth - (image1.getWidth() >> 1), GameCanvas.screenHeight - 4 - baseY, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/**
	 * Plays the hint on the two cells. hintImage is a horizontal strip of frames seen through a
	 * one-cell clip, and shifting it left by k tiles shows frame k. The second cell lags three
	 * frames, so at countdown 0 its strip sits three tiles right and nothing shows. At -10 the
	 * countdown restarts at 120.
	 */
	private void animateMatch() {
		if (countdown <= -10) {
			countdown = 120;
			return;
		}
		int shift1 = -countdown * tileSize;
		int shift2 = (-countdown - 3) * tileSize;
		int x1 = originX + matchX1 * tileSize;
		int y1 = originY + matchY1 * tileSize;
		GameCanvas.setClip(x1, y1, tileSize, tileSize);
		GameCanvas.drawImage(hintImage, x1 - shift1, y1);
		dirtyCells[matchX1][matchY1] = true;
		int x2 = originX + matchX2 * tileSize;
		int y2 = originY + matchY2 * tileSize;
		GameCanvas.setClip(x2, y2, tileSize, tileSize);
		GameCanvas.drawImage(hintImage, x2 - shift2, y2);
		dirtyCells[matchX2][matchY2] = true;
	}

	/**
	 * Moves the cursor and remembers the old cell for erasing.
	 */
	private void setCursor(int col, int row) {
		dirty = true;
		prevCursorY = cursorY;
		prevCursorX = cursorX;
		cursorY = row;
		cursorX = col;
	}

	/**
	 * Pauses only from a play state, keeping that state for resumeFromPause and saving the board.
	 */
	public final void pauseToMenu() {
		if (state >= 0) {
			savedState = state;
			setState(-2);
			saveGame();
		}
	}

	/**
	 * Needs a full redraw because drawColumnRange hides the gems while paused.
	 */
	private void resumeFromPause() {
		if (state == -2) {
			fullRedraw = true;
			setState(savedState);
		}
	}

	/**
	 * Defers the pause toggle to the next processInput, so it can be requested from outside the
	 * frame loop.
	 */
	public final void requestPause() {
		pendingPause = true;
	}

	/**
	 * Every board write that must show on screen goes through here, so the cell is redrawn.
	 */
	private void setCell(int x, int y, int value) {
		dirtyCells[x][y] = true;
		board[x][y] = (byte) value;
	}

	/**
	 * The board is clear when every non-hole cell carries 0x80.
	 */
	private boolean isBoardClear() {
		if (shuffleRequested) {
			shuffleRequested = false;
			return true;
		}
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if ((cellFlags[col][row] & 0x80) == 0 && cellFlags[col][row] != 0) return false;
			}
		}
		return true;
	}

	/**
	 * Moves gems down one row where a normal cell is empty and the normal cell above is not a
	 * hole, scanning bottom-up, and spawns gems in empty top cells. Returns true only when the
	 * pass both shifted an empty slot down and moved or spawned a gem. Example: one gap at row 5
	 * under a full column is closed in one pass, since each emptied cell is refilled as the scan
	 * rises, so only movedB is set and false is returned.
	 */
	private boolean applyGravity() {
		int movedA = 0;
		int movedB = 0;
		for (int row = rows - 1; row >= 1; row--) {
			for (int col = cols - 1; col >= 0; col--) {
				byte value;
				if (board[col][row] == 0 && (cellFlags[col][row] & 0xf) == 1 && (cellFlags[col][row - 1] & 0xf) == 1) {
					if ((value = board[col][row - 1]) == 0) movedA = 1;
					else movedB = 1;
					setCell(col, row, value);
					setCell(col, row - 1, 0);
				}
			}
		}
		for (int col = cols - 1; col >= 0; col--) {
			if ((cellFlags[col][0] & 0xf) == 1 && board[col][0] == 0) {
				setCell(col, 0, randomColor());
				movedB = 1;
			}
		}
		if (movedA != 0 && movedB != 0) return true;
		return false;
	}

	/**
	 * In world 2, once more than 25 cells are gold, about 1 draw in 16 (a 7-bit value below 8)
	 * gives gem 10; otherwise the result is 1..colorCount.
	 */
	private final byte randomColor() {
		if (worldIndex == 2 && buriedCount > 25 && GameCanvas.random.nextInt() >>> 25 < 8) return 10;
		return (byte) ((GameCanvas.random.nextInt() >>> 16) % colorCount + 1);
	}

	/**
	 * Swaps the selected gem with a neighbour. The swap stays if either cell then lies in a line
	 * and goes to state 6; otherwise the board is swapped back and states 7 and 8 animate the
	 * attempt there and back.
	 */
	private void trySwap(int fromX, int fromY, int toX, int toY) {
		if (board[toX][toY] == 0) {
			Log.printError("Can't match an empty square!");
			dirtyCells[fromX][fromY] = true;
			setState(0);
			return;
		}
		if ((cellFlags[toX][toY] & 0xf) != 1) {
			Log.printError("Can't switch buried object!");
			dirtyCells[fromX][fromY] = true;
			setState(0);
			return;
		}
		byte tmp = board[fromX][fromY];
		setCell(fromX, fromY, board[toX][toY]);
		setCell(toX, toY, tmp);
		// Records the pair by its top-left cell, read after the swap, so swapColorB is the gem
		// that now sits there.
		swapCol = fromX < toX ? fromX : toX;
		swapRow = fromY < toY ? fromY : toY;
		swapColorB = board[swapCol][swapRow];
		if (fromY == toY) {
			swapColorA = board[swapCol + 1][swapRow];
			swapHorizontal = true;
		} else {
			swapColorA = board[swapCol][swapRow + 1];
			swapHorizontal = false;
		}
		if (!isInMatch(fromX, fromY) && !isInMatch(toX, toY)) {
			byte tmp2 = board[fromX][fromY];
			setCell(fromX, fromY, board[toX][toY]);
			setCell(toX, toY, tmp2);
			setState(7);
			return;
		}
		setState(6);
	}

	/**
	 * Moves the cursor to the other cell of the swapped pair. A rejected swap calls this twice,
	 * bringing the cursor back.
	 */
	private void advanceSelection() {
		if (swapHorizontal) {
			if (cursorX == swapCol) setCursor(cursorX + 1, cursorY);
			else setCursor(cursorX - 1, cursorY);
		} else if (cursorY == swapRow) {
			setCursor(cursorX, cursorY + 1);
		} else {
			setCursor(cursorX, cursorY - 1);
		}
	}

	/**
	 * Erases the cursor image at prevCursor. It overlaps the cell to the right and the row below,
	 * so those cells are repainted, and past the board edge the level background is painted
	 * instead.
	 */
	private void drawAdjacentCells() {
		if (prevCursorY == rows - 1) {
			int x = originX + prevCursorX * tileSize;
			int y = originY + (prevCursorY + 1) * tileSize;
			GameCanvas.setClip(x, y, tileSize * 2, halfTile);
			drawBackgroundTiles(x, y, tileSize * 2, halfTile);
		}
		if (prevCursorX == cols - 1) {
			int x = originX + (prevCursorX + 1) * tileSize;
			int y = originY + prevCursorY * tileSize;
			GameCanvas.setClip(x, y, tileSize, tileSize * 2);
			drawBackgroundTiles(x, y, tileSize, tileSize * 2);
		} else {
			drawColumnRange(prevCursorX + 1, prevCursorY, nextIndex(prevCursorY, rows));
		}
		drawColumnRange(prevCursorX, prevCursorY, nextIndex(prevCursorY, rows));
	}

	/**
	 * Repaints, for each column, the span from its first to its last dirty row in one call; clean
	 * cells between them are repainted too.
	 */
	private void redrawDirtyCells() {
		if (fullRedraw) {
			for (int col = 0; col < cols; col++) drawColumnRange(col, 0, rows - 1);
			return;
		}
		for (int col = 0; col < cols; col++) {
			int found = 0;
			int firstRow = 0;
			for (int row = 0; row < rows; row++) {
				if (dirtyCells[col][row]) {
					found = 1;
					firstRow = row;
					break;
				}
			}
			if (found != 0) {
				int lastRow = firstRow;
				for (int r = firstRow + 1; r < rows; r++) {
					if (dirtyCells[col][r]) lastRow = r;
				}
				drawColumnRange(col, firstRow, lastRow);
			}
		}
	}

	/**
	 * Repaints rows firstRow..lastRow of a column, with the clip held to that strip: stone, gold
	 * or silver, then a hole background, a gem or a vanishing gem, then dirt.
	 */
	private void drawColumnRange(int col, int firstRow, int lastRow) {
		int x = originX + col * tileSize;
		int y = originY + firstRow * tileSize;
		int clipX = x;
		int clipY = y;
		int clipW = tileSize;
		int clipH = (lastRow - firstRow + 1) * tileSize;
		GameCanvas.setClip(clipX, clipY, clipW, clipH);
		int tileX = x;
		// Odd columns draw the two-cell stone image one tile left, so its right half lines up.
		if ((col & 1) != 0) tileX -= tileSize;
		// Stone tiles cover 2x2 cells, so start from the even row above.
		int startRow = firstRow & ~1;
		int tileY = originY + startRow * tileSize;
		for (int r = startRow; r <= lastRow; r += 2) {
			GameCanvas.drawImage(stoneTile, tileX, tileY);
			tileY += tileSize << 1;
		}
		// Animated images are horizontal frame strips, and drawing one tile further left shows the
		// next frame; slideX shows frame animFrame + 1.
		int slideX = x - (animFrame + 1) * tileSize;
		for (int row = firstRow; row <= lastRow; row++) {
			dirtyCells[col][row] = false;
			if ((cellFlags[col][row] & 0x80) != 0) GameCanvas.drawImage(goldImage, x, y);
			else if ((cellFlags[col][row] & 0x20) != 0) GameCanvas.drawImage(silverImage, x, y);
			if (cellFlags[col][row] == 0) {
				GameCanvas.setClip(x, y, tileSize, tileSize);
				drawBackgroundTiles(x, y, tileSize, tileSize);
				GameCanvas.setClip(clipX, clipY, clipW, clipH);
			} else if (board[col][row] == 0) {
				// During the clear animation, a cell emptied this pass still shows the removed gem
				// from boardTemp fading out, or the cursed image for cells flagged 0x10, and stays
				// dirty.
				if (state == 5 && boardTemp[col][row] != 0) {
					if ((cellFlags[col][row] & 0x10) != 0) {
						GameCanvas.drawImage(cursedImage, slideX + tileSize, y);
						dirtyCells[col][row] = true;
					} else {
						GameCanvas.drawImage(gemImages[boardTemp[col][row]], slideX, y);
						dirtyCells[col][row] = true;
					}
				}
			} else if (state != -2) {
				GameCanvas.drawImage(gemImages[board[col][row]], x, y);
			}
			// Dirt that just lost a layer animates with a frame picked by animFrame, dirt that
			// just reached layer 1 plays its uncover frames, and other covered cells show the
			// static dirt frame.
			if ((cellFlags[col][row] & 0x40) != 0 && (cellFlags[col][row] & 0xf) > 1) {
				int dirtX;
				if (animFrame == 2) dirtX = x - tileSize;
				else if (animFrame == 3) dirtX = x;
				else dirtX = slideX;
				GameCanvas.drawImage(dirtImage, dirtX, y);
				dirtyCells[col][row] = true;
			} else if ((cellFlags[col][row] & 0x40) != 0) {
				GameCanvas.drawImage(dirtImage, slideX, y);
				dirtyCells[col][row] = true;
			} else if ((cellFlags[col][row] & 0xf) > 1) {
				GameCanvas.drawImage(dirtImage, x, y);
			}
			y += tileSize;
		}
	}

	/**
	 * Drops the per-clear animation flags 0x40 and 0x10 once state 5 finishes.
	 */
	private void clearHighlights() {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				cellFlags[col][row] = (byte) (cellFlags[col][row] & ~0x50);
			}
		}
	}

	/**
	 * Sets gold and silver together and counts the cell only the first time.
	 */
	private void markMatched(int col, int row) {
		if ((cellFlags[col][row] & 0x80) == 0) {
			buriedCount++;
			cellFlags[col][row] = (byte) (cellFlags[col][row] | 0xa0);
		}
	}

	private void markBonus(int col, int row) {
		cellFlags[col][row] = (byte) (cellFlags[col][row] | 0x20);
	}

	/**
	 * Clears gold and silver and keeps buriedCount in step.
	 */
	private void unmarkMatched(int col, int row) {
		if ((cellFlags[col][row] & 0x80) != 0) buriedCount--;
		cellFlags[col][row] &= ~0xa0;
	}

	private void markLocked(int col, int row) {
		cellFlags[col][row] = (byte) (cellFlags[col][row] | 0x10);
	}

	private void markArmored(int col, int row) {
		cellFlags[col][row] = (byte) (cellFlags[col][row] | 0x40);
	}

	/**
	 * Scans every cell against the current board and builds the next board in boardTemp. Normal
	 * cells in a line are removed and scored, while covered cells keep their gem and lose a layer.
	 * After the exchange, boardTemp holds the pre-match board for the clear animation. Returns
	 * whether anything matched.
	 */
	private boolean resolveMatches() {
		int matched = 0;
		int normals = 0;
		int points = 0;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (board[col][row] == 0 || !isInMatch(col, row)) {
					boardTemp[col][row] = board[col][row];
					continue;
				}
				if ((cellFlags[col][row] & 0xf) == 1) {
					boardTemp[col][row] = 0;
					cellScores[col][row] = 0;
					// Gem 10 matched on the first pass after a swap costs 75 points. It turns gold
					// only under a hole; otherwise it loses gold and silver and is flagged 0x10.
					if (board[col][row] == 10 && comboCount == 0) {
						cellScores[col][row] = -75;
						points -= 75;
						if (row > 0 && cellFlags[col][row - 1] == 0) {
							markMatched(col, row);
						} else {
							unmarkMatched(col, row);
							markLocked(col, row);
						}
					} else if ((cellFlags[col][row] & 0x80) == 0) {
						// In world 3 a cell turns gold only with a hole above it, which gives 50
						// points; otherwise it turns silver for 25 points. Cells already gold
						// score only the combo.
						if (worldIndex == 3 && (cellFlags[col][row] & 0x20) == 0) {
							if (row > 0 && cellFlags[col][row - 1] == 0) {
								markMatched(col, row);
								points += 50;
								cellScores[col][row] += 50;
							} else {
								markBonus(col, row);
								points += 25;
								cellScores[col][row] += 25;
							}
						} else {
							markMatched(col, row);
							points += 50;
							cellScores[col][row] += 50;
						}
					}
					matched++;
					normals++;
					dirtyCells[col][row] = true;
					continue;
				}
				// A covered cell's gem stays. It counts toward the combo but not toward normals.
				boardTemp[col][row] = board[col][row];
				cellFlags[col][row] = (byte) (cellFlags[col][row] - 1);
				markArmored(col, row);
				dirtyCells[col][row] = true;
				matched++;
			}
		}
		byte[][] swapTmp = boardTemp;
		boardTemp = board;
		board = swapTmp;
		if (matched == 0) {
			comboCount = 0;
			return false;
		}
		// Example: a first pass of 3 cells gives comboCount 1, and a cascade of 4 after it gives 1
		// + 2 = 3.
		comboCount += matched - 3 + 1;
		if (comboCount > 10) comboCount = 10;
		if (scoreFrameTimer > 0) Log.printError("Internal Error: score frame over flow.");
		scoreFrameTimer = 5;
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				if (cellScores[col][row] >= 0) cellScores[col][row] += comboCount;
			}
		}
		// Three plain gems with comboCount 1 score 3 * 50 + 3 * 1 = 153, and each shows 51.
		addScore(points + normals * comboCount);
		return true;
	}

	/**
	 * Crossing nextBonusScore adds one life and starts the bonus text; one threshold is passed per
	 * call.
	 */
	private void addScore(int points) {
		score += points;
		if (score > nextBonusScore) {
			livesLeft++;
			animTimer = 18;
			fullRedraw = true;
			nextBonusScore += 50000;
		}
	}

	private void resetScore() {
		score = 0;
		nextBonusScore = 50000;
	}

	private void clearCellScores() {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				cellScores[col][row] = -1;
			}
		}
	}

	/**
	 * Counts the run of equal values through the cell horizontally, then vertically, including the
	 * cell itself. Example: colours 3,3,3 at columns 2 to 4 give 2 + 1 = 3 for column 3, so it
	 * returns true.
	 */
	private boolean isInMatch(int col, int row) {
		byte value = board[col][row];
		int horizontal = 0;
		for (int c2 = col; c2 >= 0 && board[c2][row] == value; c2--) horizontal++;
		for (int c2 = col + 1; c2 < cols && board[c2][row] == value; c2++) horizontal++;
		if (horizontal >= 3) return true;
		int vertical = 0;
		for (int r2 = row; r2 >= 0 && board[col][r2] == value; r2--) vertical++;
		for (int r2 = row + 1; r2 < rows && board[col][r2] == value; r2++) vertical++;
		if (vertical >= 3) return true;
		return false;
	}

	/**
	 * Steps an index forward, clamped to the last valid value: nextIndex(3, 8) is 4 and
	 * nextIndex(7, 8) stays 7.
	 */
	private static final int nextIndex(int index, int limit) {
		if (index >= limit - 1) return limit - 1;
		return index + 1;
	}

	/**
	 * Deals new gems row by row, so the cells to the left and above are already set. A colour is
	 * redrawn while it would complete three in a row with the two cells before it. Holes get 0,
	 * and every cell is marked dirty.
	 */
	private void fillRandom() {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				dirtyCells[col][row] = true;
				if (cellFlags[col][row] != 0) {
					while (true) {
						byte value = randomColor();
						if (col >= 2) {
							int run = 0;
							for (int c2 = col - 1; c2 >= 0 && board[c2][row] == value; c2--) run++;
							if (run == 2) continue;
						}
						if (row >= 2) {
							int run = 0;
							for (int r2 = row - 1; r2 >= 0 && board[col][r2] == value; r2--) run++;
							if (run == 2) continue;
						}
						board[col][row] = value;
						break;
					}
				} else {
					board[col][row] = 0;
				}
			}
		}
	}

	/**
	 * Searches from the bottom row up for a swap that makes a line and stores the first one found
	 * for the hint. Each pattern gives a bound and four offsets: the first two cells are swapped,
	 * and the moved gem must equal the other two. Example: pattern 0 checks cells
	 * (0,0),(1,0),(2,0),(3,0), where moving gem (0,0) to (1,0) joins (2,0) and (3,0).
	 */
	private boolean findMove() {
		if (skipRequested) {
			skipRequested = false;
			return false;
		}
		for (int row = rows - 1; row >= 0; row--) {
			for (int col = 0; col < cols; col++) {
				for (int dir = 0; dir < 8; dir++) {
					int off = dir * 10;
					// All offsets are non-negative, so bounding col and row keeps every probe on
					// the board. Holes hold 0 and never equal the nonzero first gem.
					if (col + neighbourOffsets[off] < cols && row + neighbourOffsets[off + 1] < rows) {
						int x1 = col + neighbourOffsets[off + 2];
						int y1 = row + neighbourOffsets[off + 3];
						int x2 = col + neighbourOffsets[off + 4];
						int y2 = row + neighbourOffsets[off + 5];
						int x3 = col + neighbourOffsets[off + 6];
						int y3 = row + neighbourOffsets[off + 7];
						int x4 = col + neighbourOffsets[off + 8];
						int y4 = row + neighbourOffsets[off + 9];
						byte b1 = board[x1][y1];
						if ((cellFlags[x1][y1] & 0xf) == 1 && board[x1][y1] != 0 && board[x2][y2] != 0 && (cellFlags[x2][y2] & 0xf) == 1 && b1 == board[x3][y3] && b1 == board[x4][y4]) {
							matchX1 = x1;
							matchY1 = y1;
							matchX2 = x2;
							matchY2 = y2;
							return true;
						}
					}
					// The same pattern transposed, with x and y offsets exchanged, covers the
					// vertical case.
					if (col + neighbourOffsets[off + 1] < cols && row + neighbourOffsets[off] < rows) {
						int x1 = col + neighbourOffsets[off + 3];
						int y1 = row + neighbourOffsets[off + 2];
						int x2 = col + neighbourOffsets[off + 5];
						int y2 = row + neighbourOffsets[off + 4];
						int x3 = col + neighbourOffsets[off + 7];
						int y3 = row + neighbourOffsets[off + 6];
						int x4 = col + neighbourOffsets[off + 9];
						int y4 = row + neighbourOffsets[off + 8];
						byte b1 = board[x1][y1];
						if ((cellFlags[x1][y1] & 0xf) == 1 && (cellFlags[x2][y2] & 0xf) == 1 && board[x1][y1] != 0 && board[x2][y2] != 0 && b1 == board[x3][y3] && b1 == board[x4][y4]) {
							matchX1 = x1;
							matchY1 = y1;
							matchX2 = x2;
							matchY2 = y2;
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Reports whether a cell under the cursor's footprint is waiting to be repainted.
	 */
	private boolean isCursorDirty() {
		if (dirtyCells[cursorX][cursorY]) return true;
		if (cursorX < cols - 1 && dirtyCells[cursorX + 1][cursorY]) return true;
		if (cursorY < rows - 1 && dirtyCells[cursorX][cursorY]) return true;
		if (cursorX < cols - 1 && cursorY < rows - 1 && dirtyCells[cursorX + 1][cursorY + 1]) return true;
		return false;
	}

	/**
	 * Takes a life and shows the loss screen, with the image chosen by cause: 0 for time out, 1
	 * for no moves. The last life of a saved game resets the save; otherwise progress is saved.
	 */
	private void loseLife(int cause) {
		livesLeft--;
		streak++;
		GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (livesLeft <= 0 && !restored) {
			GameCanvas.pendingLevelStart = true;
			SaveStore.resetGame(false);
			SaveStore.flushGame();
		} else {
			saveProgress();
		}
		switch (cause) {
			case 0:
				lossImage = lossImageA;
				break;
			case 1:
				lossImage = lossImageB;
				break;
			default:
				Log.printError("Unknown loss cause!");
				break;
		}
		setState(-4);
	}

	/**
	 * Records the finished level, adds a time bonus (10000 * timeLeft / timeLimit; 720 of 1440
	 * frames gives 5000) and moves to the next level. After the last level of a world it wraps to
	 * level 0 and picks the next world, with nextIndex keeping it at 4.
	 */
	private void advanceLevel() {
		SaveStore.recordBest(worldIndex, levelIndex);
		levelIndex++;
		streak = 0;
		timeBonus = 10000 * timeLeft / timeLimit;
		if (timeBonus < 0) timeBonus = 0;
		addScore(timeBonus);
		if (levelIndex == 25 || (worldIndex == 4 && levelIndex == 10)) {
			GameCanvas.sound.playSimple(5);
			pendingMenu = 69 + worldIndex;
			levelIndex = 0;
			// Finishing world 4 outside a restored session resets the saved game and shows the
			// level-complete screen without saving progress.
			if (!restored && worldIndex == 4) {
				GameCanvas.pendingLevelStart = true;
				SaveStore.resetGame(false);
				SaveStore.flushGame();
				setState(-3);
				return;
			}
			worldIndex = nextIndex(worldIndex, 5);
		} else {
			pendingMenu = -1;
		}
		saveProgress();
		setState(-3);
	}

	/**
	 * Skips the current level at the cost of a life and shows the end screen, wrapping to the next
	 * world after level 25.
	 */
	public final void finishAttempt() {
		streak = 0;
		livesLeft--;
		levelIndex++;
		if (levelIndex == 25) {
			pendingMenu = 69 + worldIndex;
			levelIndex = 0;
			worldIndex = nextIndex(worldIndex, 5);
			setState(-5);
			saveProgress();
			return;
		}
		pendingMenu = -1;
		setState(-5);
		saveProgress();
	}

	/**
	 * Switches state and sets its entry values. Every negative state forces a full redraw; -2 does
	 * so in its own case.
	 */
	private void setState(int state) {
		this.state = state;
		if (this.state < 0 && this.state != -2) fullRedraw = true;
		switch (this.state) {
			case -2:
				fullRedraw = true;
				break;
			case -1:
				menuPrev = 0;
				menuSel = 0;
				menuDirty = true;
				return;
			case 0:
				countdown = 120;
				return;
			case 1:
				highlightCursor = true;
				return;
			// State 5 plays sound 2 and falls through to reset animFrame like states 6 and 7.
			case 5:
				GameCanvas.sound.playSimple(2);
			case 6:
			case 7:
				animFrame = 0;
				return;
			case 8:
				GameCanvas.sound.playSimple(4);
				animFrame = 0;
				return;
			default:
				break;
		}
	}

	/**
	 * Shows the menu with text 67; setState runs first and resets the menu position.
	 */
	public final void openMenu() {
		setState(-1);
		pendingMenu = 67;
	}
}
