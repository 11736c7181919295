/*
 * Runs the game's title screens as a state machine: a static state code set through setState picks
 * what update does with key input and what paint draws each frame. update reads KeyInput bits,
 * moves one shared cursor with wrap-around, and on fire either changes state, calls into
 * SaveStore, HighScores or GameCanvas.levelPlayer, or sets the switching flag for the outer loop
 * to read. paint redraws the whole screen from the same state, cursor and static fields, so a
 * change made in update shows on the next paint. setState zeroes the cursor on every call and, on
 * the first visit to the how-to-play state, builds the paged help text from the font's string
 * data. Initials are typed with phone-keypad letter cycling, kept in static fields between frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen {

	/**
	 * State codes stored in state and switched on by update and paint; TS_VOLUME and TS_ASSETS
	 * have cases only in paint, so input is ignored while either is showing.
	 */
	public static final byte TS_SPLASH = 0, TS_MAIN_MENU = 1, TS_INSTRUCTIONS = 2, TS_HOW_TO_PLAY = 3, TS_UPDATING_TS = 4, TS_ERROR = 5, TS_LOADING = 6, TS_VOLUME = 8, TS_ASSETS = 9, TS_OPTIONS = 13, TS_SAVE_GAME = 14, TS_EXIT_CONFIRM = 15, TS_OVERWRITE_CONFIRM = 16, TS_SAVE_MENU = 17, TS_CONTINUE_MENU = 18, TS_LEVEL_SELECT = 19, TS_ENTER_INITIALS = 20,
	TS_CONTINUE = 21,
	TS_LOAD_GAME_CONFIRM = 22,
			   TS_EXIT_GAME_CONFIRM = 23,
			   TS_HIGHSCORES = 24;
	/**
	 * state and cursor are static because the static setState writes them; cursor is a single
	 * index shared by every menu, and volume is read only when the volume screen fills its ten
	 * cells.
	 */
	private static int state = TS_MAIN_MENU,
					   volume = 5,
					   cursor;
	/**
	 * timer counts the frames left for the current splash image, and splashIndex picks that image
	 * from GameImages.buttons.
	 */
	private int timer,
				splashIndex;
	/**
	 * Set true by update when a choice hands control to the level player; nothing in this class
	 * sets it back to false.
	 */
	public boolean switching = false;
	/**
	 * nextState is where fire leads from the high-score list and error screens; scrollPos and
	 * scrollLimit are start positions passed to and returned by drawTextAt for the scrolling about
	 * text.
	 */
	public static int errorCode,
					  nextState,
					  scrollPos,
					  scrollLimit;
	public static boolean newGame;
	/**
	 * level and world are the 1-based values shown on the level-select screen; the limits are the
	 * highest values reachable and are set when that screen opens.
	 */
	public static int level,
					  levelLimit,
					  world,
					  worldLimit;
	/**
	 * visibleLines is how many whole text rows fit on screen; itemCount is written by paint for
	 * each state.
	 */
	public static int visibleLines, itemCount;
	/**
	 * Font-coded digits written by writeNumber and drawn with drawBytesCentered, sized for three
	 * level digits and two world digits.
	 */
	public static byte[] levelDigits = new byte[3],
						 worldDigits = new byte[2];
	/**
	 * Per-row image offsets for the level-select arrows; a non-zero entry draws that arrow's
	 * pressed frame.
	 */
	public static int[] leftOffsets = new int[2],
						rightOffsets = new int[2];
	public static int contentTop;
	/**
	 * Sound toggles set in the options screen and handled at the start of the next update, which
	 * writes the setting to SaveStore.
	 */
	private boolean soundOffRequested = false, soundOnRequested = false;
	public static int[] menuItems;
	/**
	 * textBuf holds the joined help text; textOffsets holds each page's start offset, and a zero
	 * after page 0 marks the end of the pages.
	 */
	private static byte[] textBuf;
	private static short[] textOffsets;
	private static int helpPage;
	/**
	 * The state to return to when back is pressed on the high-score screen.
	 */
	private static int savedState;
	/**
	 * Main menu with the continue item, used only when SaveStore reports at least one profile.
	 */
	public static final int[] menuWithSave = {TitleScreen.TXT_PLAY_GAME, TitleScreen.TXT_CONTINUE, TitleScreen.TXT_OPTIONS, TitleScreen.TXT_HOW_TO_PLAY,
		TitleScreen.TXT_HIGHSCORES, TitleScreen.TXT_RELOAD_SCORES, TitleScreen.TXT_ABOUT, TitleScreen.TXT_EXIT};
	public static final int[] menuNoSave = {TitleScreen.TXT_PLAY_GAME, TitleScreen.TXT_OPTIONS, TitleScreen.TXT_HOW_TO_PLAY,
		TitleScreen.TXT_HIGHSCORES, TitleScreen.TXT_RELOAD_SCORES, TitleScreen.TXT_ABOUT, TitleScreen.TXT_EXIT};
	/**
	 * Points at soundMenu, whose element 0 is rewritten to show the current sound label.
	 */
	public int[] optionItems;
	public int[] soundMenu = {
		TXT_SOUND_OFF,
		TXT_BACK
	};
	public int[] confirmMenu = {
		TXT_YES,
		TXT_NO
	};
	/**
	 * Acted on by position, not by value: cursor 0 resumes, 1 opens level select and 2 goes back
	 * to the slot list.
	 */
	public int[] recordMenu = {
		54,
		55,
		TXT_BACK
	};
	/**
	 * Profile names fetched when the slot list opens; a first byte of 0 marks an empty slot.
	 */
	private byte[][] slotNames;
	/**
	 * scrollY is the y of the first line on the scrolling screens; scrollLines is how many lines
	 * the about screen draws.
	 */
	private int scrollY,
				scrollLines;
	private HighScores highScores;
	private static Thread loader;
	// Text entry state
	private static StringBuffer nameBuffer = new StringBuffer(10), initialsBuffer = new StringBuffer(3);
	/**
	 * charIndex is the position in the current key's letter cycle, -1 when no letter is pending;
	 * lastKey is the last keypad bit handled; blinkTimer counts the frames until a pending letter
	 * is committed.
	 */
	private static int charIndex = -1, lastKey = -1, blinkTimer = -1;
	/**
	 * While true, the next letter key appends a new character instead of replacing the last one.
	 */
	private static boolean dirty = true;

	// =========================================================================
	// Constructor
	// =========================================================================
	public TitleScreen() {
		// The UI images must be loaded here because tstImage's height is read a few lines below.
		GameImages.loadUiImages();
		highScores = new HighScores();

		// Choose menu depending on whether a profile exists
		if (SaveStore.hasProfiles()) {
			menuItems = menuWithSave;
		} else {
			menuItems = menuNoSave;
		}

		// Integer division drops any partial row, e.g. a 320-pixel screen with 16-pixel lines
		// gives 20.
		visibleLines = GameCanvas.screenHeight / GameCanvas.font.lineHeight;
		// Menus start half a line below the title frame, e.g. a 60-pixel frame and 16-pixel lines
		// give 68.
		contentTop = GameImages.tstImage.getHeight() + (GameCanvas.font.lineHeight >> 1);
	}
	// =========================================================================
	// Public state control
	// =========================================================================

	public final void reset() {
		// setState runs first; the splash fields are set afterwards, and with timer at 30 each
		// image stays for 31 updates before timer drops below zero.
		setState(TS_SPLASH);
		splashIndex = 0;
		timer = 30;
	}

	public static final void setState(int newState) {
		// The menu is chosen again on every return because a profile may have been created since
		// the last visit.
		if (newState == TS_MAIN_MENU) {
			if (SaveStore.hasProfiles()) {
				menuItems = menuWithSave;
			} else {
				menuItems = menuNoSave;
			}
		}
		if (newState == TS_CONTINUE) {
			GameCanvas.sound.playSimple(7);
		}
		// savedState is taken only on entry, so re-entering the high-score state from itself keeps
		// the original return state.
		if (newState == TS_HIGHSCORES && state != TS_HIGHSCORES) {
			savedState = state;
		}
		if (newState == TS_HOW_TO_PLAY) {
			helpPage = 0;
			// The help text is built once; later visits reuse the buffer and only reset helpPage.
			if (textBuf == null) {
				int offset = 0;
				textBuf = new byte[2048];

				// 1. Copy text entries 13, 14 and 17 into a contiguous block
				textOffsets = new short[32]; // Up to 32 pages
				int srcIndex = 0;
				byte[] fontData = GameCanvas.font.glyphData;
				short[] fontOffsets = GameCanvas.font.glyphOffsets;

				// Copies font strings 13, 14 and 17 up to their zero terminators, which are not
				// copied, so the three texts run straight on and the buffer's zero fill ends the
				// result.
				while (fontData[fontOffsets[13] + srcIndex] != 0) {
					textBuf[offset++] = fontData[fontOffsets[13] + srcIndex++];
				}
				srcIndex = 0;
				while (fontData[fontOffsets[14] + srcIndex] != 0) {
					textBuf[offset++] = fontData[fontOffsets[14] + srcIndex++];
				}
				srcIndex = 0;
				while (fontData[fontOffsets[17] + srcIndex] != 0) {
					textBuf[offset++] = fontData[fontOffsets[17] + srcIndex++];
				}

				// 2. Split into pages by line breaks
				int lineCount = 0, pageIndex = 1, i = 0;
				textOffsets[0] = 0;
				while (textBuf[i] != 0) {
					if (textBuf[i] == 1) { // 1 = line break
						lineCount++;
						// The first page holds visibleLines - 1 lines and later pages visibleLines
						// - 2, matching the rows paint leaves for the arrows; with 20 visible
						// lines, page 0 breaks after its 19th line break and later pages after 18.
						if ((pageIndex == 1 && lineCount == visibleLines - 1) || (pageIndex != 1 && lineCount == visibleLines - 2)) {
							// End of page
							if (textBuf[i + 1] != 0) {
								textOffsets[pageIndex++] = (short) (i + 1);
								lineCount = 0;
							}
						}
					}
					i++;
				}
				// The zero end marker is what update and paint test at textOffsets[helpPage + 1]
				// to find the last page.
				textOffsets[pageIndex] = 0; // End marker
			}

		}
		// The cursor is zeroed on every call, including re-entry into the same state, so each menu
		// opens on its first item.
		state = newState;
		cursor = 0;
	}

	public static final void drawSelectionBar(Graphics g, int textWidth, int y) {
		int barWidth = textWidth + 20;
		// Subtraction binds before the shift, so the bar is centred with 10 pixels on each side; a
		// 176-pixel screen and 60-pixel text give barX 48 and width 80.
		int barX = (GameCanvas.screenWidth - textWidth >> 1) - 10;
		int barHeight = GameCanvas.font.lineHeight;
		g.setColor(0xCC9967);
		g.fillRect(barX, y, barWidth, barHeight);
	}
	// =========================================================================
	// Input update
	// =========================================================================

	public final void update() {
		// The deferred sound flags are handled before the state switch, so the stored option
		// changes on the update after the toggle.
		if (soundOffRequested) {
			soundOffRequested = false;
			SaveStore.clearOption(OPTION_SOUND);
		}
		if (soundOnRequested) {
			soundOnRequested = false;
			GameCanvas.sound.playSimple(7);
			SaveStore.setOption(OPTION_SOUND);
		}
		switch (state) {

			case TS_SPLASH:
				timer--;
				if (timer < 0) {
					splashIndex++;
					// Each splash image stays for 31 updates; after the last one the UI images are
					// unloaded, the level player is set up and the continue prompt is shown.
					if (splashIndex < GameImages.buttons.length) {
						timer = 30;
					} else {
						GameImages.unloadUiImages();
						GameCanvas.initLevelPlayer();
						setState(TS_CONTINUE);
					}
				}
				break;

			case TS_MAIN_MENU: {
				// Each key test returns after acting, so at most one menu action happens per
				// frame.
				if (KeyInput.testKeys(KEY_UP) != 0) {
					moveCursor(TitleScreen.UP, menuItems.length);
					return;
				}
				if (KeyInput.testKeys(KEY_DOWN) != 0) {
					moveCursor(TitleScreen.DOWN, menuItems.length);
					return;
				}
				if (KeyInput.testKeys(KEY_FIRE) != 0) {
					switch (menuItems[cursor]) {
						case TXT_PLAY_GAME: // 4
						case TXT_CONTINUE: // 5
							// newGame records which item was picked, because the slot list acts
							// differently for a new game and for continuing.
							newGame = (menuItems[cursor] == TXT_PLAY_GAME);
							setState(TS_SAVE_MENU);
							// Fetched after setState, but before the next paint, which reads
							// slotNames.
							slotNames = SaveStore.getProfiles();
							return;
						case TXT_OPTIONS: // 6
							// Both branches reuse soundMenu and only change its first label to
							// match the stored sound option; firing on it toggles the setting.
							if (SaveStore.hasOption(OPTION_SOUND)) {
								optionItems = soundMenu;
								optionItems[0] = TXT_SOUND_ON;
							} else {
								optionItems = soundMenu;
								optionItems[0] = TXT_SOUND_OFF;
							}
							setState(TS_OPTIONS);
							return;
						case TXT_HOW_TO_PLAY: // 7
							setState(TS_HOW_TO_PLAY);
							return;
						case TXT_HIGHSCORES: // 8
							// With the lobby enabled, the state switch runs on a new thread while
							// TS_LOADING shows a title and ignores input; an exception sends the
							// screen to the error state with errorCode 38.
							if (JewelQuestdbi.lobbyEnabled) {
								setState(TS_LOADING);
								loader = new Thread() {
									public final void run() {
										try {
											setState(TS_UPDATING_TS);
											nextState = TS_MAIN_MENU;
											scrollY = GameCanvas.screenHeight;
										} catch (Exception e) {
											Log.logException(e);
											errorCode = 38;
											setState(TS_ERROR);
											nextState = TS_MAIN_MENU;
										}
									}
								};
								loader.start();
								return;
							}
							setState(TS_UPDATING_TS);
							nextState = TS_MAIN_MENU;
							return;
						case TXT_ABOUT: // 9
							scrollY = GameCanvas.screenHeight;
							// Two extra rows beyond the whole visible rows, e.g. 320 / 16 + 2 =
							// 22, so lines partly off the top and bottom edges still get drawn.
							scrollLines = GameCanvas.screenHeight / GameCanvas.font.lineHeight + 2;
							setState(TS_INSTRUCTIONS);
							scrollPos = 0;
							return;

						case TXT_EXIT: // 10
							setState(TS_EXIT_CONFIRM);
							return;
						case TXT_RELOAD_SCORES: // 49
							scrollY = GameCanvas.screenHeight;
							// Reload the scores and show them
							highScores.load();
							setState(TS_UPDATING_TS);
							nextState = TS_MAIN_MENU;
							return;
						default:
							Log.printError("Unknown TitleScreen State!");
					}
					return;
				}
			}
			break;

			case TS_INSTRUCTIONS: {
				// scroll the text upwards
				scrollY -= 2;
				if (scrollY < 0 - GameCanvas.font.lineHeight) {
					scrollY = (scrollLimit == 0) ? GameCanvas.screenHeight : 0;
					scrollPos = scrollLimit;
				}
				if (KeyInput.testKeys(KEY_FIRE) != 0) {
					setState(TS_MAIN_MENU);
					return;
				}
			}
			break;


			case TS_HOW_TO_PLAY: {
				// back button
				if (KeyInput.testKeys(KEY_BACK) != 0) {
					setState(TS_MAIN_MENU);
				}
				// Fire or down goes to the next page if there is one
				if (KeyInput.testKeys(KEY_FIRE | KEY_DOWN) != 0) {
					// On the last page only fire leaves; down does nothing because there is no
					// next page.
					if (textOffsets[helpPage + 1] == 0) {
						if (KeyInput.testKeys(KEY_FIRE) != 0) {
							setState(TS_MAIN_MENU);
						}
					} else {
						helpPage++;
					}
				}
				// up goes back one page
				if (KeyInput.testKeys(KEY_UP) != 0) {
					if (helpPage > 0) {
						helpPage--;
					}
				}
			}
			break;

			case TS_UPDATING_TS: {
				// The list rises 1 pixel per frame and wraps once its last line passes the clip
				// top; with a 320-pixel screen, 16-pixel lines and 10 scores, top is 176 and
				// bottom is 0.
				scrollY--;
				int firstLineOffset = GameCanvas.font.lineHeight;
				int top = (GameCanvas.screenHeight >> 1) + firstLineOffset;
				int bottom = top - firstLineOffset - firstLineOffset * highScores.count;
				if (scrollY < bottom) {
					scrollY = GameCanvas.screenHeight;
				}
			}
			// falls through

			case TS_ERROR:
				// Fire sends both the high-score list and the error screen to nextState.
				if (KeyInput.testKeys(KEY_FIRE) != 0) {
					setState(nextState);
				}
				break;

			case TS_LOADING:
				// a loader thread is busy
				break;

			case TS_OPTIONS: {
				// Options loop
				if (KeyInput.testKeys(KEY_UP) != 0) {
					moveCursor(TitleScreen.UP, optionItems.length);
					return;
				}
				if (KeyInput.testKeys(KEY_DOWN) != 0) {
					moveCursor(TitleScreen.DOWN, optionItems.length);
					return;
				}
				if (KeyInput.testKeys(KEY_FIRE) != 0) {
					switch (optionItems[cursor]) {
						// Playback is stopped and disabled at once, while the stored option is
						// cleared through the flag on the next update.
						case TXT_SOUND_ON:
							optionItems[0] = TXT_SOUND_OFF;
							GameCanvas.sound.stopPlayback();
							GameCanvas.sound.setEnabled(false);
							soundOffRequested = true;
							break;
						case TXT_SOUND_OFF:
							optionItems[0] = TXT_SOUND_ON;
							GameCanvas.sound.setEnabled(true);
							soundOnRequested = true;
							break;
						case TXT_BACK:
							setState(TS_MAIN_MENU);
							break;
					}
					return;
				}
			}
			break;

			case TS_EXIT_GAME_CONFIRM:
			case TS_SAVE_GAME:
			case TS_EXIT_CONFIRM:
			case TS_LOAD_GAME_CONFIRM:
			case TS_OVERWRITE_CONFIRM: {
				// Confirmation screen loop
				if (KeyInput.testKeys(KEY_UP) != 0) {
					moveCursor(TitleScreen.UP, confirmMenu.length);
					return;
				}
				if (KeyInput.testKeys(KEY_DOWN) != 0) {
					moveCursor(TitleScreen.DOWN, confirmMenu.length);
					return;
				}
				if (KeyInput.testKeys(KEY_FIRE) != 0) {
					// On yes, save stores the high scores, load finishes the current attempt, exit
					// asks the canvas to quit, and overwrite or exit-game go to initials entry.
					if (confirmMenu[cursor] == TXT_YES) {
						if (state == TS_SAVE_GAME) {
							highScores.save();
						} else if (state == TS_LOAD_GAME_CONFIRM) {
							GameCanvas.levelPlayer.finishAttempt();
							switching = true;
						} else if (state == TS_EXIT_CONFIRM) {
							GameCanvas.requestExit();
						} else {
							setState(TS_ENTER_INITIALS);
						}
						return;
					}
					// On no, overwrite returns to the slot list, load starts a new board,
					// exit-game returns to options and the rest return to the main menu.
					if (state == TS_OVERWRITE_CONFIRM) {
						setState(TS_SAVE_MENU);
					} else if (state == TS_LOAD_GAME_CONFIRM) {
						GameCanvas.levelPlayer.newBoard();
						switching = true;
					} else if (state == TS_EXIT_GAME_CONFIRM) {
						setState(TS_OPTIONS);
					} else {
						setState(TS_MAIN_MENU);
					}
					return;
				} /*fire*/
			}
			break;

			case TS_SAVE_MENU: // profile slots and back
			{
				// Cursor positions 0 to 2 are profile slots and 3 is back.
				int slotCount = 4; // three slots and the back button
				if (KeyInput.testKeys(KEY_UP) != 0) {
					moveCursor(TitleScreen.UP, slotCount);
					return;
				}
				if (KeyInput.testKeys(KEY_DOWN) != 0) {
					moveCursor(TitleScreen.DOWN, slotCount);
					return;
				}
				if (KeyInput.testKeys(KEY_FIRE) != 0) {

					if (cursor >= 3) { // Back
						setState(TS_MAIN_MENU);
						return;
					}
					// The cursor is on a profile slot: now type depends on the previous menu
					if (newGame) {
						// For a new game the slot is selected first; an occupied slot asks before
						// overwriting and an empty one goes straight to initials entry.
						SaveStore.selectProfile(cursor);
						if (slotNames[cursor][0] != 0) {
							setState(TS_OVERWRITE_CONFIRM); // confirm overwrite
						} else { // Profile slot is empty so proceed to name entry
							setState(TS_ENTER_INITIALS);
						}
					} else {
						// When continuing, firing on an empty slot does nothing.
						if (slotNames[cursor][0] != 0) // user selection
						{
							SaveStore.selectProfile(cursor); // tell SaveStore model which save we are using
							setState(TS_CONTINUE_MENU);
						}
					}// Load Profile menu
				} // Fire key handler
			} // Case Block
			break;

			case TS_CONTINUE_MENU: // Continue, Level Select, Back
			{
				if (KeyInput.testKeys(KEY_UP) != 0) {
					moveCursor(TitleScreen.UP, recordMenu.length);
					return;
				} else if (KeyInput.testKeys(KEY_DOWN) != 0) {
					moveCursor(TitleScreen.DOWN, recordMenu.length);
					return;
				} else if (KeyInput.testKeys(KEY_FIRE) != 0) {
					switch (cursor) {
						case 0:
							switching = true; // Tell game loop to resume
							GameCanvas.levelPlayer.resumeSavedLevel();
							break;

						case 1:
							setState(TS_LEVEL_SELECT); // Choose Level


							// Both limits are one above the saved bests, and the screen opens on
							// them; best world 2 and best level 4 show world 3, level 5.
							levelLimit = SaveStore.getBestLevel() + 1;
							worldLimit = SaveStore.getBestWorld() + 1;
							world = worldLimit;
							
							// The digits are rewritten after every change because paint only draws
							// worldDigits and levelDigits.
							GameCanvas.font.writeNumber(world, worldDigits, 0);
							level = levelLimit;
							GameCanvas.font.writeNumber(level, levelDigits, 0);

							break;
						case 2:

							setState(TS_SAVE_MENU); // set return state
							break;
					}
					return;
				} // Fire key handler
			} // Case Block
			break;


			case TS_LEVEL_SELECT: // Level #, Select      
			{
				// The offsets are cleared every frame, so an arrow shows its pressed frame only on
				// the frame its key was handled.
				leftOffsets[0] = 0;
				leftOffsets[1] = 0;
				rightOffsets[0] = 0;
				rightOffsets[1] = 0;

				if (KeyInput.testKeys(KEY_UP) != 0) {
					// Four rows: world, level, start and back.
					moveCursor(TitleScreen.UP, 4);
				} else if (KeyInput.testKeys(KEY_DOWN) != 0) {
					moveCursor(TitleScreen.DOWN, 4);
				} else if (KeyInput.testKeys(KEY_FIRE) != 0) {
					// Button pushed
					if (cursor == 2) {
						// Level number selected                            
						GameCanvas.levelPlayer.startLevel(level - 1, world - 1);
						switching = true;
					} else if (cursor == 3) {
						// Back confirmed
						setState(TS_CONTINUE_MENU);
					}
				} else if (KeyInput.testKeys(KEY_LEFT) != 0) {
					if (cursor == 0) {
						// Half the arrow image's height shifts the image up so paint shows the
						// pressed frame.
						leftOffsets[0] = GameImages.leftRightArrows.getHeight() >>
								1;
						world--;
						// World 1 going left wraps to worldLimit.
						if (world == 0) {
							world = worldLimit; // Wraparound to max progressed
						}
						GameCanvas.font.writeNumber(world, worldDigits, 0);
					} else if (cursor == 1) {
						leftOffsets[1] = GameImages.leftRightArrows.getHeight() >>
								1;
						level--;
						if (level == 0) {
							// Level 1 going left wraps to levelLimit in the last reachable world
							// and to 25 in earlier ones.
							if (world == worldLimit) {
								level = levelLimit;
							} else {
								level = 25;
							}
						}
						GameCanvas.font.writeNumber(level, levelDigits, 0);

					}

				} // Left handler
				else if (KeyInput.testKeys(KEY_RIGHT) != 0) {
					if (cursor == 0) {
						rightOffsets[0] = GameImages.leftRightArrows.getHeight() >>
								1;
						world++;
						if (world > worldLimit) {
							world = 1; // Wraparound to the first
						}
						GameCanvas.font.writeNumber(world, worldDigits, 0);
					} else if (cursor == 1) {
						rightOffsets[1] = GameImages.leftRightArrows.getHeight() >>
								1;
						level++;
						// Going right wraps to 1 past levelLimit in the last reachable world and
						// past 25 elsewhere.
						if (world == worldLimit && level > levelLimit) {
							level = 1;
						} else if (level > 25) {
							level = 1;
						}
						GameCanvas.font.writeNumber(level, levelDigits, 0);

					}

				} // Right handler          


				// Clamps after a world change; world 2, level 20 with levelLimit 5 moves to world
				// 3, level 5.
				if (world == worldLimit && level > levelLimit) {
					level = levelLimit;
					GameCanvas.font.writeNumber(level, levelDigits, 0);

				}


			} // case block
			break;

			case TS_ENTER_INITIALS:
				// Rows are initials, confirm and back; the row's own input is handled only when
				// neither navigation key is pressed.
				if (KeyInput.testKeys(KEY_PREV_ITEM) != 0) {
					moveCursor(UP, 3);
				} else if (KeyInput.testKeys(KEY_NEXT_ITEM) != 0) {
					moveCursor(DOWN, 3);
				} else {
					switch (cursor) {
						case 0:
							// When the blink timer runs out, the pending letter is committed by
							// setting dirty and clearing charIndex, so the next key press starts a
							// new character.
							if (blinkTimer >= 0) {
								blinkTimer--;
								if (blinkTimer < 0) {
									dirty = true;

									charIndex = -1;
								}
							}
							handleNameInput(initialsBuffer);
							break;
						case 1:
							if (KeyInput.testKeys(KEY_FIRE) != 0) {
								// At least one character is needed; otherwise sound 4 plays and
								// the screen stays.
								if (initialsBuffer.length() > 0) {

									// The initials are saved in font encoding before the game is
									// reset and the level player resumes.
									SaveStore.saveCurrentName(GameCanvas.font.encode(initialsBuffer.toString()));

									SaveStore.resetGame(true);
									GameCanvas.levelPlayer.resumeSavedLevel();
									GameCanvas.levelPlayer.openMenu();
									// A profile now exists, so the main menu should offer
									// continue.
									menuItems = menuWithSave;
									switching = true;
								} else {
									// No initials entered
									GameCanvas.sound.playSimple(4);
								}
							}
							break;
						case 2:
							if (KeyInput.testKeys(KEY_FIRE) != 0) {
								setState(TS_SAVE_MENU);
							}
							break;
					}
				}
				break;

			case TS_CONTINUE:
				if (KeyInput.testKeys(KEY_FIRE) != 0) {
					setState(TS_MAIN_MENU);
				}
				break;

			case TS_HIGHSCORES:
				if (KeyInput.testKeys(KEY_BACK) != 0) {
					// Returns to the state saved when the high-score screen was entered.
					setState(savedState);
				}

		} // Switch
	} // Update

	// =========================================================================
	// Public render
	// =========================================================================

	public final void paint() {
		// Every case redraws the whole screen, so paint keeps no picture between frames.
		Graphics g = GameCanvas.graphics;


		switch (state) {
			case TS_SPLASH: {
				itemCount = 0;
				// The background colour depends on the splash index: light blue, black or white.
				if (splashIndex == 1) {
					g.setColor(0x71AFD4);
				} else if (splashIndex == 2) {
					g.setColor(0x000000);
				} else {
					g.setColor(0xFFFFFF);
				}
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				// The clip is reset because earlier cases can leave a narrow clip behind.
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				Image image = GameImages.buttons[splashIndex];
				g.drawImage(GameImages.buttons[splashIndex],
						(GameCanvas.screenWidth - image.getWidth()) >> 1,
						(GameCanvas.screenHeight - image.getHeight()) >> 1,
						Graphics.LEFT | Graphics.TOP);
			}
			break;

			case TS_MAIN_MENU: {
				itemCount = menuItems.length;
				drawBackground(g, -1);
				// Items are stacked one line apart from contentTop, and the selection bar is drawn
				// before its text so the text sits on top.
				int length = GameCanvas.font.lineHeight;
				int xPos = GameCanvas.screenWidth >> 1;
				int yPos = contentTop;
				for (int i = 0; i < menuItems.length; i++) {
					// Show highlight for selected choice                    
					if (i == cursor) {
						int textWidth = GameCanvas.font.measureGlyph(menuItems[i], 0);
						drawSelectionBar(g, textWidth, yPos);
					}
					GameCanvas.font.drawTextCentered(GameCanvas.graphics, xPos, yPos, menuItems[i]);
					yPos += length;
				}
			}
			break;

			case TS_INSTRUCTIONS:
				itemCount = visibleLines;
				drawBackground(g, -1);
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				// Both calls start from the same position; the first draws one line and its return
				// value is kept in scrollLimit for update's wrap, the second draws up to
				// scrollLines - 1 lines.
				scrollLimit = GameCanvas.font.drawTextAt(g, GameCanvas.screenWidth >> 1, scrollY, 1, 12, scrollPos, true, GameCanvas.font.lineHeight);
				GameCanvas.font.drawTextAt(g, GameCanvas.screenWidth >> 1, scrollY, scrollLines - 1, 12, scrollPos, true, GameCanvas.font.lineHeight);

				break;

			case TS_HOW_TO_PLAY: {
				drawBackground(g, -1);
				int yPos;
				// The arrow image is treated as four equal strips; each arrow is drawn by clipping
				// to one strip-sized box and offsetting the image so the wanted strip falls inside
				// it.
				int arrowHeight = GameImages.upDownArrows.getHeight() >> 2;
				int arrowWidth = GameImages.upDownArrows.getWidth();
				// The page line counts here match the split in setState: page 0 uses the top row,
				// later pages keep it for the up arrow.
				if (helpPage == 0) { // first page starts at the top
					yPos = 0;
					itemCount = visibleLines - 1;
				} else { // other pages have a space for up arrow
					yPos = GameCanvas.font.lineHeight;
					itemCount = visibleLines - 2;
					int arrowYPos = (GameCanvas.font.lineHeight - arrowHeight) >> 1;
					int arrowXPos = (GameCanvas.screenWidth - arrowWidth) >> 1;
					g.setClip(arrowXPos, arrowYPos, arrowWidth, arrowHeight);  // Draw the up arrow
					GameCanvas.drawImage(GameImages.upDownArrows, arrowXPos, arrowYPos - arrowHeight);
				}
				// draw the down arrow on all but the last page
				if (textOffsets[helpPage + 1] != 0) {
					int arrowXPos = (GameCanvas.screenWidth - arrowWidth) >> 1;
					// Places the down arrow in the bottom row; with 16-pixel lines, 20 visible
					// lines and an 8-pixel strip, y is 304 + 12 = 316.
					int arrowYPos = GameCanvas.font.lineHeight * (visibleLines - 1) + ((GameCanvas.font.lineHeight + arrowHeight) >> 1);
					g.setClip(arrowXPos, arrowYPos, arrowWidth, arrowHeight);
					GameCanvas.drawImage(GameImages.upDownArrows, arrowXPos, arrowYPos);
				}
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				int glyphWidth = GameCanvas.font.measureIndex(TXT_BACK);
				// draw the back glyph in the lower right corner
				GameCanvas.font.drawGlyphsAt(g, GameCanvas.screenWidth - 4 - glyphWidth, GameCanvas.screenHeight - GameCanvas.font.lineHeight - 2, TXT_BACK);
				// Draws this page's lines from textBuf, starting at the page's stored offset.
				GameCanvas.font.drawSequence(g, 10, yPos, itemCount, textBuf, textOffsets[helpPage], false, GameCanvas.font.lineHeight);
			}
			break;

			case TS_UPDATING_TS: {
				itemCount = visibleLines;
				drawBackground(g, TXT_HIGHSCORES);
				int lineHeight = GameCanvas.font.lineHeight;
				g.setColor(0xFFFFFF);
				int curPos = scrollY;
				// top matches the value in update, and the clip hides score lines above it.
				int top = (GameCanvas.screenHeight >> 1) + lineHeight;
				g.setClip(0, top, GameCanvas.screenWidth, GameCanvas.screenHeight - top);
				for (int i = 0; i < highScores.count; i++) {
					// Each row is built as number, " : ", name and a zero terminator in font
					// codes, then drawn centred.
					byte[] display = new byte[15];
					GameCanvas.font.writeNumber(highScores.scores[i], display, 0);
					byte[] separator = new byte[4];
					// Characters go through charMap so the separator uses the same font codes as
					// the digits and names.
					separator[0] = GameCanvas.font.charMap[' '];
					separator[1] = GameCanvas.font.charMap[':'];
					separator[2] = GameCanvas.font.charMap[' '];
					separator[3] = 0;
					int lenNum = GameCanvas.font.findLength(display);
					int lenSep = GameCanvas.font.findLength(separator);
					int lenName = GameCanvas.font.findLength(highScores.names[i]);
					byte[] line = new byte[50];
					System.arraycopy(display, 0, line, 0, lenNum);
					System.arraycopy(separator, 0, line, lenNum, lenSep);
					System.arraycopy(highScores.names[i], 0, line, lenNum + lenSep, lenName);
					// The zero is written explicitly because drawBytesCentered stops at a
					// terminator.
					line[lenNum + lenSep + lenName] = 0;
					GameCanvas.font.drawBytesCentered(GameCanvas.graphics, GameCanvas.screenWidth >> 1, curPos, line);
					curPos += lineHeight;
				}
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
			break;

			case TS_ERROR: {
				drawBackground(g, -1);
				int length = GameCanvas.font.lineHeight;
				int yPos = contentTop;
				// An errorCode of 0 shows only the background.
				if (errorCode != 0) {
					GameCanvas.font.drawTextAt(g, 4, yPos, 4, errorCode, 0, false, length);
				}
			}
			break; // error

			case TS_LOADING:
				drawBackground(g, 18);
				break;

			case TS_VOLUME: {
				itemCount = 3;
				drawBackground(g, 11);
				int length = GameCanvas.font.lineHeight;
				int yPos = contentTop + (GameCanvas.font.lineHeight << 1);
				g.setColor(0xCC9967);
				// An 80-pixel box is centred and ten 4-pixel cells at a 6-pixel pitch fill it from
				// 11 to 69, lit up to volume.
				int boxX = (GameCanvas.screenWidth - 80) >> 1;
				g.fillRect(boxX, yPos + (length * cursor) + 5, 80, 11);
				// Draw the volume level as filled cells
				for (int i = 0; i < 10; i++) {
					if (i < volume) {
						g.setColor(0x00FF00);
					} else {
						g.setColor(0x000000);
					}

					g.fillRect(boxX + 11 + (6 * i), yPos + 7, 4, 6);
				}
				GameCanvas.font.drawGlyphsAt(GameCanvas.graphics, boxX + 11 - 8, yPos + 5, 65);
				GameCanvas.font.drawGlyphsAt(GameCanvas.graphics, boxX + (11 + 60), yPos + 5, 64);
				GameCanvas.font.drawTextCentered(GameCanvas.graphics, GameCanvas.screenWidth >> 1, yPos + length + 4, 19);
				GameCanvas.font.drawTextCentered(GameCanvas.graphics, GameCanvas.screenWidth >> 1, yPos + (length << 1) + 4, TXT_BACK);
			}
			break;

			case TS_ASSETS:
				drawBackground(g, 27);
				break;

			case TS_OPTIONS: {
				itemCount = optionItems.length;
				drawBackground(g, TXT_OPTIONS);
				int length = GameCanvas.font.lineHeight;
				int xPos = GameCanvas.screenWidth >> 1;
				int yPos = contentTop + (GameCanvas.font.lineHeight << 1);
				for (int i = 0; i < optionItems.length; i++) {
					// Show highlight for selected choice
					if (i == cursor) {
						int textWidth = GameCanvas.font.measureGlyph(optionItems[i], 0);
						drawSelectionBar(g, textWidth, yPos);
					}
					GameCanvas.font.drawTextCentered(GameCanvas.graphics, xPos, yPos, optionItems[i]);
					yPos += length;
				}
			}
			break;

			case TS_SAVE_GAME:
			case TS_EXIT_CONFIRM:
			case TS_OVERWRITE_CONFIRM:
			case TS_LOAD_GAME_CONFIRM:
			case TS_EXIT_GAME_CONFIRM: {
				// The title text depends on the state; the load confirm also draws text 88 below
				// yes and no.
				itemCount = 2;
				// draw the confirmation menu
				if (state == TS_EXIT_CONFIRM || state == TS_EXIT_GAME_CONFIRM) {
					drawBackground(g, 51);
				} else if (state == TS_SAVE_GAME) {
					drawBackground(g, 50);
				} else if (state == TS_LOAD_GAME_CONFIRM) {
					drawBackground(g, 87);
				} else {
					drawBackground(g, 58);
				}
				int length = GameCanvas.font.lineHeight;
				int xPos = GameCanvas.screenWidth >> 1;
				int yPos = contentTop + (GameCanvas.font.lineHeight << 1);
				for (int i = 0; i < confirmMenu.length; i++) {
					// Show highlight for selected choice
					if (i == cursor) {
						int textWidth = GameCanvas.font.measureGlyph(confirmMenu[i], 0);
						drawSelectionBar(g, textWidth, yPos);
					}
					GameCanvas.font.drawTextCentered(GameCanvas.graphics, xPos, yPos, confirmMenu[i]);
					yPos += length;
				}
				if (state == TS_LOAD_GAME_CONFIRM) {
					GameCanvas.font.drawTextAt(g, GameCanvas.screenWidth >> 1, yPos, 2, 88, 0, true, length);
				}
			}
			break;      // End of confirm block


			case TS_SAVE_MENU: {// profile slots and back
				// Slots fill rows 0 to 2, row 3 is left blank and back sits in row 4, which is why
				// the back bar uses cursor + 1.
				itemCount = 5;
				drawBackground(g, 57);
				int yPos = contentTop + (GameCanvas.font.lineHeight << 1);
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight); // Removes clip field
				for (int i = 0; i < 3; i++) {
					if (i == cursor) {
						// The bar width comes from the slot's name bytes, or from empty-slot text
						// 59 when the slot is empty.
						int textWidth = (slotNames[i][0] != 0) ? GameCanvas.font.measureBytes(slotNames[i]) : GameCanvas.font.measureGlyph(59, 0);
						int leftX = (GameCanvas.screenWidth - textWidth >> 1) - 10;
						g.setColor(0xCC9967);
						g.fillRect(leftX, yPos + GameCanvas.font.lineHeight * i, textWidth + 20, GameCanvas.font.lineHeight);
					}
					if (slotNames[i][0] != 0) {
						GameCanvas.font.drawBytesCentered(g, GameCanvas.screenWidth >> 1, (yPos + GameCanvas.font.lineHeight * i), slotNames[i]);
					} else {
						GameCanvas.font.drawTextCentered(g, GameCanvas.screenWidth >> 1, yPos + GameCanvas.font.lineHeight * i, 59);
					}
				}
				if (cursor == 3) {
					int backWidth = GameCanvas.font.measureGlyph(TXT_BACK, 0);
					int lefts =
							(GameCanvas.screenWidth - backWidth >> 1) - 10;
					g.setColor(0xCC9967);
					g.fillRect(lefts, yPos + GameCanvas.font.lineHeight * (cursor + 1), backWidth + 20, GameCanvas.font.lineHeight);
				}
				GameCanvas.font.drawTextCentered(g, GameCanvas.screenWidth >> 1, yPos + GameCanvas.font.lineHeight * 4, TXT_BACK);
			}
			break;


			case TS_CONTINUE_MENU: {
				itemCount = recordMenu.length;
				drawBackground(g, -1);
				int length = GameCanvas.font.lineHeight;
				int xPos = GameCanvas.screenWidth >> 1;
				int yPos = contentTop + (GameCanvas.font.lineHeight << 1);
				for (int i = 0; i < recordMenu.length; i++) {
					// Show highlight for selected choice
					if (i == cursor) {
						int textWidth = GameCanvas.font.measureGlyph(recordMenu[i], 0);
						drawSelectionBar(g, textWidth, yPos);
					}
					GameCanvas.font.drawTextCentered(GameCanvas.graphics, xPos, yPos, recordMenu[i]);
					yPos += length;
				}
			}
			break;

			case TS_LEVEL_SELECT: {

				itemCount = 7;
				drawBackground(g, -1);
				int xPos = GameCanvas.screenWidth >> 1;
				int yPos = contentTop;
				int length = GameCanvas.font.lineHeight;
				// The arrow image holds four frames in a 2x2 grid; the left arrow is drawn one
				// frame width further left so its second column falls in the clip, and a pressed
				// offset moves the lower row into view.
				int iArrowWidth = GameImages.leftRightArrows.getWidth() >> 1;
				int iArrowHeight = GameImages.leftRightArrows.getHeight() >> 1;
				// The width of text 93 sets the bar width and the gap from the centre to each
				// arrow.
				int selWidth = GameCanvas.font.measureIndex(93);

				g.setColor(0x5B361B);
				GameCanvas.font.drawTextCentered(GameCanvas.graphics, xPos, yPos, 61);
				yPos += length;
				if (0 == cursor) {
					drawSelectionBar(g, selWidth, yPos);
				}

				// Draw Selection text

				GameCanvas.font.drawBytesCentered(GameCanvas.graphics, xPos, yPos, worldDigits);

				//Draw left arrow
				// activated upon left or right key presses
				GameCanvas.setClip(xPos - selWidth - iArrowWidth - 10, yPos + 2, iArrowWidth, iArrowHeight);
				GameCanvas.drawImage(GameImages.leftRightArrows, xPos - selWidth - iArrowWidth - 10 - iArrowWidth, yPos + 2 - leftOffsets[0]);

				//Draw Right arrow
				// activated upon left or right key presses
				GameCanvas.setClip(xPos + selWidth + 10, yPos + 2, iArrowWidth, iArrowHeight);
				GameCanvas.drawImage(GameImages.leftRightArrows, xPos + selWidth + 10, yPos + 2 - rightOffsets[0]);
				GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				yPos += length;
				GameCanvas.font.drawTextCentered(GameCanvas.graphics, xPos, yPos, 62);
				yPos += length;

				if (1 == cursor) {
					drawSelectionBar(g, selWidth, yPos);
				}


				// Draw Selection text

				GameCanvas.font.drawBytesCentered(GameCanvas.graphics, xPos, yPos, levelDigits);

				//Draw left arrow
				// activated upon left or right key presses
				GameCanvas.setClip(xPos - selWidth - iArrowWidth - 10, yPos + 2, iArrowWidth, iArrowHeight);
				GameCanvas.drawImage(GameImages.leftRightArrows, xPos - selWidth - iArrowWidth - 10 - iArrowWidth, yPos + 2 - leftOffsets[1]);

				//Draw Right arrow
				// activated upon left or right key presses
				GameCanvas.setClip(xPos + selWidth + 10, yPos + 2, iArrowWidth, iArrowHeight);
				GameCanvas.drawImage(GameImages.leftRightArrows, xPos + selWidth + 10, yPos + 2 - rightOffsets[1]);
				GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				yPos += length;

				// A blank row separates the level value from the start item.
				yPos += length;

				if (2 == cursor) {
					drawSelectionBar(g, GameCanvas.font.measureGlyph(54, 0), yPos);
				}
				GameCanvas.font.drawTextCentered(GameCanvas.graphics, xPos, yPos, 54);
				yPos += length;

				if (3 == cursor) {
					drawSelectionBar(g, GameCanvas.font.measureGlyph(TXT_BACK, 0), yPos);
				}

				GameCanvas.font.drawTextCentered(GameCanvas.graphics, xPos, yPos, TXT_BACK);
			}
			break;

			case TS_ENTER_INITIALS: {
				itemCount = 5;
				drawBackground(g, -1);
				int xPos = GameCanvas.screenWidth >> 1;
				int yPos = contentTop;
				int length = GameCanvas.font.lineHeight;
				GameCanvas.font.drawTextCentered(GameCanvas.graphics, xPos, yPos, 32);
				yPos += length;
				// highlight
				if (0 == cursor) {
					// The bar width follows the typed initials, so an empty buffer gives a bar
					// only 20 pixels wide.
					drawSelectionBar(g, GameCanvas.font.measureString(initialsBuffer.toString()), yPos);
				}
				GameCanvas.font.drawCentered(GameCanvas.graphics, xPos, yPos, initialsBuffer.toString());

				yPos += length;
				yPos += length;

				if (1 == cursor) {
					drawSelectionBar(g, GameCanvas.font.measureGlyph(54, 0), yPos);
				}
				GameCanvas.font.drawTextCentered(GameCanvas.graphics, xPos, yPos, 54);
				yPos += length;

				if (2 == cursor) {
					drawSelectionBar(g, GameCanvas.font.measureGlyph(TXT_BACK, 0), yPos);
				}
				GameCanvas.font.drawTextCentered(GameCanvas.graphics, xPos, yPos, TXT_BACK);
			}
			break;

			case TS_CONTINUE: {
				itemCount = 1;
				drawBackground(g, -1);
				int xPos = GameCanvas.screenWidth >> 1;
				// The prompt sits two lines above the bottom of the screen.
				int yPos = GameCanvas.screenHeight - (GameCanvas.font.lineHeight << 1);
				GameCanvas.font.drawTextCentered(g, xPos, yPos, 66);
			}
			break;

			case TS_HIGHSCORES: {
				drawBackground(GameCanvas.graphics, 90);
				// Text 79 is drawn in the lower right corner, 2 pixels from each edge.
				int glyphWidth = GameCanvas.font.measureIndex(79);
				GameCanvas.font.drawGlyphsAt(GameCanvas.graphics, GameCanvas.screenWidth - glyphWidth - 2, (GameCanvas.screenHeight - GameCanvas.font.lineHeight - 2), 79);
			}
			break; // highscores

			default:
				break;
		} // Switch
	}

	/**
	 * Resets the clip, fills the brown base, centres the background image if loaded, draws the
	 * title frame except on the text screens, and draws the title unless it is -1.
	 */
	private static void drawBackground(Graphics g, int title) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		g.setColor(0x5B361B);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// draw tsBackground
		if (GameImages.tsBackground != null) {

			g.drawImage(GameImages.tsBackground,
					(GameCanvas.screenWidth - GameImages.tsBackground.getWidth()) >> 1,
					(GameCanvas.screenHeight - GameImages.tsBackground.getHeight()) >> 1,
					Graphics.LEFT | Graphics.TOP);
		}
		// draw title frame
		if (state != TS_INSTRUCTIONS && state != TS_HOW_TO_PLAY) {
			g.drawImage(GameImages.tstImage, (GameCanvas.screenWidth - GameImages.tstImage.getWidth()) >> 1, 0, Graphics.LEFT | Graphics.TOP);
		}
		// Draw title
		if (title != -1) {
			// On the how-to-play screen the title sits one line down instead of at contentTop.
			GameCanvas.font.drawTextCentered(GameCanvas.graphics, GameCanvas.screenWidth >> 1, (state == TS_HOW_TO_PLAY) ? GameCanvas.font.lineHeight : contentTop, title);
		}
	}

	/**
	 * Wraps at both ends; in a 7-item menu, up from 0 goes to 6 and down from 6 goes to 0; any
	 * other direction value leaves the cursor unchanged.
	 */
	private void moveCursor(int direction, int menu) {
		// Scroll through menu options, with wrap-around
		if (direction == UP) {
			cursor--;
			if (cursor < 0) {
				cursor = menu - 1;
			}
		} else {
			if (direction == DOWN) {
				cursor++;
				if (cursor >= menu) {
					cursor = 0;
				}
			}
		}
	}

	/**
	 * Adds the current profile name with LevelPlayer.score to the high scores, then returns to the
	 * main menu.
	 */
	public final void submitEntry() {
		// Add player score and name to list, then show
		highScores.addScore(SaveStore.getCurrentName(), LevelPlayer.score);
		setState(TS_MAIN_MENU);
	}

	/**
	 * Clear removes the last character, 0 and 1 append their digit within the length cap, and 2 to
	 * 9 cycle letters; a different letter key while a letter is pending first resets the cycle so
	 * a new character is started.
	 */
	private void handleNameInput(StringBuffer targetBuffer) {
		// Handle input for entering a name
		if (KeyInput.testKeys(KEY_CLEAR) != 0) {
			// Backspace
			if (targetBuffer.length() > 0) {
				targetBuffer.setLength(targetBuffer.length() - 1);
				dirty = true;
			}
		} else if (KeyInput.testKeys(KEY_NUM0) != 0) {

			// append a '0'
			if ((targetBuffer == nameBuffer && nameBuffer.length() < 10)
					|| (targetBuffer == initialsBuffer && targetBuffer.length() < 3)) {
				targetBuffer.append('0');
			}
			lastKey = KEY_NUM0;
			dirty = true;
		} else if (KeyInput.testKeys(KEY_NUM1) != 0) {

			// append a '1'
			if ((targetBuffer == nameBuffer && nameBuffer.length() < 10)
					|| (targetBuffer == initialsBuffer && targetBuffer.length() < 3)) {
				targetBuffer.append('1');
			}
			lastKey = KEY_NUM1;
			dirty = true;
		} else if (KeyInput.testKeys(KEY_NUM2) != 0) {
			if (charIndex != -1 && lastKey != KEY_NUM2) {
				dirty = true;
				charIndex = -1;
			}
			// Each cycle ends with the key's own digit, after its letters.
			final char[] cycle = {'A', 'B', 'C', '2'};
			cycleChar(cycle, targetBuffer);
			lastKey = KEY_NUM2;
			return;
		} else if (KeyInput.testKeys(KEY_NUM3) != 0) {

			if (charIndex != -1 && lastKey != KEY_NUM3) {
				dirty = true;
				charIndex = -1;
			}
			final char[] cycle = {'D', 'E', 'F', '3'};
			cycleChar(cycle, targetBuffer);
			lastKey = KEY_NUM3;
			return;
		} else if (KeyInput.testKeys(KEY_NUM4) != 0) {
			if (charIndex != -1 && lastKey != KEY_NUM4) {
				dirty = true;
				charIndex = -1;
			}
			final char[] cycle = {'G', 'H', 'I', '4'};
			cycleChar(cycle, targetBuffer);
			lastKey = KEY_NUM4;
			return;
		} else if (KeyInput.testKeys(KEY_NUM5) != 0) {

			if (charIndex != -1 && lastKey != KEY_NUM5) {
				dirty = true;
				charIndex = -1;
			}
			final char[] cycle = {'J', 'K', 'L', '5'};
			cycleChar(cycle, targetBuffer);
			lastKey = KEY_NUM5;
			return;
		} else if (KeyInput.testKeys(KEY_NUM6) != 0) {

			if (charIndex != -1 && lastKey != KEY_NUM6) {
				dirty = true;
				charIndex = -1;
			}
			final char[] cycle = {'M', 'N', 'O', '6'};
			cycleChar(cycle, targetBuffer);
			lastKey = KEY_NUM6;
			return;
		} else if (KeyInput.testKeys(KEY_NUM7) != 0) {
			if (charIndex != -1 && lastKey != KEY_NUM7) {
				dirty = true;
				charIndex = -1;
			}
			final char[] cycle = {'P', 'Q', 'R', 'S', '7'};
			cycleChar(cycle, targetBuffer);
			lastKey = KEY_NUM7;
			return;
		} else if (KeyInput.testKeys(KEY_NUM8) != 0) {
			if (charIndex != -1 && lastKey != KEY_NUM8) {
				dirty = true;
				charIndex = -1;
			}
			final char[] cycle = {'T', 'U', 'V', '8'};
			cycleChar(cycle, targetBuffer);
			lastKey = KEY_NUM8;
			return;
		} else if (KeyInput.testKeys(KEY_NUM9) != 0) {
			if (charIndex != -1 && lastKey != KEY_NUM9) {
				dirty = true;
				charIndex = -1;
			}
			final char[] cycle = {'W', 'X', 'Y', 'Z', '9'};
			cycleChar(cycle, targetBuffer);
			lastKey = KEY_NUM9;
			return;
		}
	}

	/**
	 * For initials, pressing 2 three times quickly from empty gives "A", then "B", then "C", since
	 * only the first press appends; for nameBuffer the key's digit, the last entry, is appended
	 * directly.
	 */
	private void cycleChar(char[] chars, StringBuffer buffer) {
		charIndex++;
		if (charIndex >= chars.length) {
			charIndex = 0;
		}
		if (buffer == nameBuffer) {
			if (nameBuffer.length() < 10) {
				nameBuffer.append(chars[chars.length - 1]);
			}
			charIndex = -1;
		} else {
			// If initials are full when a new letter starts, nothing is appended, but dirty still
			// clears, so the next press replaces the last character.
			if (dirty) {
				if (buffer.length() < 3) {
					buffer.append(chars[charIndex]);
				}
			} else {
				buffer.setCharAt(initialsBuffer.length() - 1, chars[charIndex]);
			}
			// A pending letter is kept for 10 frames before update commits it.
			blinkTimer = 10;
		}
		dirty = false;
	}

	// =========================================================================
	// Constants
	// =========================================================================
	private static final int UP = 0, DOWN = 1;
	// SaveStore option flag for sound
	static final int OPTION_SOUND = 1;
	// Key bits tested through KeyInput.testKeys
	static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 4, KEY_RIGHT = 8, KEY_FIRE = 16,
			KEY_NUM0 = 64, KEY_NUM1 = 256, KEY_NUM2 = 512, KEY_NUM3 = 1024, KEY_NUM4 = 2048, KEY_NUM5 = 4096,
			KEY_NUM6 = 8192, KEY_NUM7 = 16384, KEY_NUM8 = 32768, KEY_NUM9 = 65536,
			KEY_BACK = 262144, KEY_PREV_ITEM = 1048576, KEY_NEXT_ITEM = 2097152, KEY_CLEAR = 4194304;

	/**
	 * Font text indexes passed to the drawing and measuring calls; the main menu switch compares
	 * item values against them.
	 */
	public static final int TXT_SOUND_ON = 46,
							TXT_SOUND_OFF = 47,
							TXT_YES = 52,
							TXT_NO = 53;
	public static final int TXT_BACK = 20;
	public static final int TXT_PLAY_GAME = 4,
							TXT_CONTINUE = 5,
							TXT_OPTIONS = 6,
							TXT_HOW_TO_PLAY = 7,
							TXT_HIGHSCORES = 8,
							TXT_ABOUT = 9,
							TXT_EXIT = 10,
							TXT_RELOAD_SCORES = 49;
}
