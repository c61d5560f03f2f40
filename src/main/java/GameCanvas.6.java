import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public boolean active = true;
	public boolean suspended = false;
	public static boolean needsRepaint = true;
	public static boolean fullRedraw = false;
	public static int keyAction = -1;
	public static int keyCode = -500;
	public static int keyState = 0;
	public static final int[] startValues = {2, 2, 2};
	public static final int[] durations = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
	public static final int[] offsets = {0, 0, 0};
	public static final int[] limits = {5, 5, 5};
	public static final int[] counters = {0, 0, 0};
	public static int cellSize;
	public static int cellSpacing;
	public static int cheatFlagB;
	public static int frameCounter;
	public boolean firstFrame2 = true;
	private int paintMode = 1;
	public boolean bounceDown = false;
	public static int currentState;

	private static int animMask;

	private static int animIndex;

	private static int fadeStep;

	private static int fadeTarget;

	public static int ammo2;

	public int lineSpacing = 12;

	public static int tick;

	public static final int[] palette;

	public int slideY = -85;

	public boolean active2 = true;

	public Graphics currentGraphics = null;
	private static int panelX;

	private static int panelY;

	private static int panelWidth;

	private static int panelHeight;

	private int mode = 0;

	private int ammo;

	private static Sprite bgLayer;

	public boolean hasSave = false;

	private static Sprite currentMenu;

	public static int lastBatch;

	private static String[] aboutLines;

	public Sprite buttonSprite = null;

	private Sprite altSprite = null;

	private static int barBorderColor;

	private static int barFillColor;

	private static int introStage;

	private static int viewWidth;

	private static int viewHeight;

	private static int cameraX;

	private static int cameraY;
	private static final int[] buttonColors;

	private static int dragStartX;

	public static int arrowOffset;

	public static boolean arrowDirection;

	private static boolean gameStarted;

	private static int blinkTick;

	public boolean cheatEnabled;

	public int[] cheatSequence;

	public int anchorX;

	public boolean cheatKeyThree;

	public boolean cheatKeyOne;

	public boolean cheatKeyTwo;

	public boolean cheatKeySeven;

	public boolean cheatKeyNine;

	public int showCaseCount;

	public int colOffset;

	public static final int[] menuItemsExtended;

	public static final int[] menuItemsBasic;

	public boolean blinkToggle;

	public int[] activeMenuItems;

	public static int counter;

	public int bottomEdge;

	public boolean nameEntry;

	public boolean loadDone;

	public static String playerName;

	public static final char[][] charTable;

	public int cursorX;

	public int cursorY;

	public int comboCount;

	public int lastKeyPressed;

	private RecordStore recordStore;

	private boolean fromSaved;

	private int[] boardCells;

	public Sprite buttonSprite2;

	public static final int[][] comboTable;

	public String[] caseTexts;

	public static int coinCount;

	public static int rowIndex;

	public static int colIndex;

	public static int currentLevel;

	public boolean bonusAvailable;

	public int cellLeft;

	public boolean cheatAllOn;

	public boolean unlockAll;

	public int barIndex;

	public String dialogText;

	public static String[] messages;

	public static boolean awaitingInput;

	private static boolean loading;

	public static int nextState;

	public static int subState;

	public static boolean musicPlaying;

	public static int frameTicks;

	public int exitTimer;

	public static Random random;

	public static Sprite font;

	private boolean firstFrame;

	private boolean exitRequested;

	private Sprite boardSprite;

	private Sprite logoSprite;

	private Image backgroundImage2;

	private Sprite dialogSprite;

	private Sprite cellSprite;

	private Sprite alphaSprite;

	private Sprite cellBackSprite;

	private Sprite digitFontA;

	private Sprite digitFontB;

	private Sprite backdropSprite;

	private Sprite bgSprite;

	private Sprite bSprite;

	private Sprite abSprite;

	private Sprite dSprite;

	private Sprite bannerMenu;

	private Sprite panelSprite;

	private static Sprite bannerSprite;

	private static Sprite cbSprite;

	private static Sprite backgroundSprite;

	private static boolean introSeen;

	private static boolean menuSeen;

	private static boolean resultsSeen;

	public static final int[] cardScores;

	public static int scrollOffset;

	public int scrollSpeed;

	public static final int scrollMin;

	public static final int scrollMax;

	public static final int scrollStep;

	public int markerX;

	public int markerY;

	public final void paintModeScreen(Graphics graphics) {
		// drawMode is switched only for one draw and set back to 0 afterwards, because the sprites
		// are shared with other screens.
		if (this.hasSave) {
			abSprite.drawMode = 0;
			drawBackground(graphics);
			bgLayer.drawMode = 0;
			bgLayer.paintAnim(graphics, 0, 120, ammo, 0, 0, 0);
		} else {
			abSprite.drawMode = 1;
			abSprite.paintAnim(graphics, 0, 120, 160, 0, 0, 0);
			abSprite.drawMode = 0;
			bgLayer.drawMode = 1;
			bgLayer.paintAnim(graphics, 0, 120, ammo, 0, 0, 0);
			bgLayer.drawMode = 0;
		}
		switch (mode) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			if (this.hasSave) {
				drawSparkles(graphics);
				backdropSprite.paintAnim(graphics, 26, slideY, 200, 0, 0, 0);
				return;
			}
			break;
		case 4:
			return;
		case 5:
			if (this.hasSave) {
				drawSparkles(graphics);
				backdropSprite.paintAnim(graphics, 26, slideY, 200, 0, 0, 0);
				backdropSprite.paintFrame(graphics, 28, fadeStep, -85, 85, 0, 0, 0);
				updatePanel();
				drawPanel(graphics, panelX, panelY, panelWidth, panelHeight);
			} else
				backgroundSprite.draw(graphics, 0, 0);
			// blinking prompt at the bottom of the screen
			if (!active2) {
				// The prompt shows while ammo2 is 0 to 4 (5 frames) and hides while it is 5 to 10
				// (6 frames). The counter resets once it passes 10.
				if (ammo2++ < 5) {
					String str = messages[49];
					// Subtraction binds tighter than the shift, so this is (240 - width) / 2. A
					// 100 px string starts at x = 70.
					int x = (240 - font.stringWidth(str) >> 1);
					font.drawString(this.currentGraphics, str, x, 302);
					return;
				}
				if (ammo2 > 10)
					ammo2 = 0;
			}
			break;
		default:
			break;
		}
	}

	public final void drawSparkles(Graphics graphics) {
		for (int i = 0; i < 10; i++)
			for (int j = 0; j < 10; j++) {
				graphics.setColor(palette[j]);
				// Dots land between -3 and 236 on x and between -3 and 316 on y, so some start
				// partly off the left or top edge. palette needs at least 10 entries.
				graphics.fillArc(Math.abs(random.nextInt()) % 240 - 3,
						Math.abs(random.nextInt()) % 320 - 3, 3, 3, 0, 360);
			}
	}

	private void resetScreen() {
		if (mode == 5) {
			stopSound();
			backdropSprite = null;
			dSprite = null;
			bannerMenu = null;
			backgroundSprite = null;
			// Assets for mode 5 are dropped and mode is reset before the fonts are reloaded and
			// the state changes.
			abSprite.release(1);
			mode = 0;
			loadFonts();
			setState(12);
		}
	}

	public final void startMenu(int batch) {
		lastBatch = batch;
		loadOffsetTable("/spca");
		currentMenu = createSpriteNoFlag(0 + lastBatch, 0, null);
		clearResourceTable();
		currentMenu.startAnimation(0, 120, 160);
		boardSprite.drawMode = 1;
	}

	private void returnToMenu() {
		currentMenu = null;
		boardSprite.release(1);
		boardSprite.drawMode = 0;
		// Batch 0 starts the next round and batch 1 goes to substate 50. Every other batch starts
		// betting and goes to substate 51.
		switch (lastBatch) {
		case 0:
			prepareNextRound();
			return;
		case 1:
			setSubState(50);
			return;
		}
		startBetting();
		setSubState(51);
	}

	public final void paintMenuPage(Graphics graphics) {
		// The menu page keeps repainting until its animation stops, then hands control back
		// according to lastBatch.
		if (currentMenu.playing) {
			drawSplash(graphics);
			currentMenu.draw(graphics, 0, 0);
			needsRepaint = true;
		} else {
			returnToMenu();
		}
	}

	private void loadIntroStep(Graphics graphics) {
		if (this.firstFrame2) {
			fillBlack(graphics);
			drawProgressBar(graphics);
			if (logoSprite != null)
				logoSprite.paintAnim(graphics, 0, 120, 160, 0, 0, 0);
		}
		try {
			switch (frameTicks) {
			case 1:
				introStage = 10;
				Vector vector = new Vector();
				messages = loadStringTable("/aboutmaster_0.str");
				// Both about tables skip index 0. They add 35 and 37 lines, so aboutLines ends
				// with 72 entries. messages is used as scratch here and must be loaded from the
				// strings table last.
				for (int i = 1; i < 36; i++)
					vector.addElement(messages[i]);
				messages = loadStringTable("/aboutport_0.str");
				for (int j = 1; j < 38; j++)
					vector.addElement(messages[j]);
				aboutLines = new String[vector.size()];
				vector.copyInto(aboutLines);
				this.caseTexts = loadStringTable("/introminigame_0.str");
				messages = loadStringTable("/strings_0.str");
				Engine.init(GloftDOND.instance);
				break;
			case 2:
				introStage = 20;
				persistGame(false);
				persistScores(false);
				this.backgroundImage2 = loadImage("/logo7.png");
				break;
			case 3:
				introStage = 35;
				loadOptions();
				firstFrame = Engine.promoAvailable;
				break;
			case 4:
				introStage = 50;
				loadOffsetTable("/f");
				// Each sprite group follows the same order: loadOffsetTable, then the sprites from
				// that file, then clearResourceTable.
				font = createSpriteNoFlag(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789©@_*#-[]();ÉÚÍÓ¿¡Ñ\"abcdefghijklmnopqrstuvwxyz");
				alphaSprite = createSpriteNoFlag(3, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789©@_*#-[]();ÉÚÍÓ¿¡Ñ\"abcdefghijklmnopqrstuvwxyz");
				clearResourceTable();
				// A cellSprite that is already loaded is kept rather than reloaded.
				if (cellSprite != null)
					break;
				loadOffsetTable("/pt");
				cellSprite = createSpriteNoFlag(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789©@_*#-[]()ÁÉÚÍÓ¿¡Ñ%\"");
				clearResourceTable();
				break;
			case 5:
				introStage = 65;
				loadOffsetTable("/igms");
				dialogSprite = createSpriteNoFlag(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ÁÉÚÍÓ¿¡Ñ:");
				clearResourceTable();
				break;
			case 6:
				introStage = 75;
				loadOffsetTable("/ab");
				abSprite = createSpriteNoFlag(0, 0, null);
				clearResourceTable();
				break;
			case 7:
				introStage = 75;
				loadOffsetTable("/igp");
				buttonSprite2 = createSpriteNoFlag(0, 0, null);
				clearResourceTable();
				break;
			case 8:
				introStage = 100;
				loadOffsetTable("/ep");
				buttonSprite = createSpriteNoFlag(0, 0, null);
				clearResourceTable();
				break;
			case 9:
				introStage = 100;
				loadOffsetTable("/f");
				digitFontA = createSpriteNoFlag(1, 0, "$0123456789.c,");
				digitFontB = createSpriteNoFlag(2, 0, "$0123456789.c,");
				clearResourceTable();
				break;
			case 10:
				introStage = 100;
				logoSprite = null;
				setState(4);
				break;
			default:
				break;
			}
			// frameTicks advances only when a step finishes without an exception, so a step that
			// throws is retried on the next frame instead of being skipped.
			frameTicks++;
		} catch (Exception exception) {
		}
		drawProgressBar(graphics);
		needsRepaint = true;
	}

	private void loadStoryStep(Graphics graphics) {
		fillBlack(graphics);
		drawProgressBar(graphics);
		// resetGameState sets frameTicks to -1, and this guard keeps that value away from
		// cardScores. The index is 3 * frameTicks + 1, so frameTicks 2 reads entry 7. Steps run up
		// to frameTicks 8, so cardScores needs at least 26 entries.
		if (frameTicks >= 0)
			font.drawStringInBox(graphics,
					addThousandsSeparators(new StringBuffer().append("$")
							.append(cardScores[3 * frameTicks + 1]).toString()),
					0, 278, 240, 0, 15, 3);
		drawProgressBar(graphics);
		try {
			switch (frameTicks) {
			case 1:
				loading = true;
				this.buttonSprite = null;
				loadOffsetTable("/w");
				backdropSprite = createSpriteNoFlag(1, 0, null);
				if (bgSprite == null)
					bgSprite = createSpriteNoFlag(0, 0, null);
				clearResourceTable();
				break;
			case 2:
				introStage = 30;
				loadOffsetTable("/b");
				bannerSprite = createSpriteNoFlag(0, 0, null);
				bSprite = createSpriteNoFlag(1, 0, null);
				clearResourceTable();
				break;
			case 3:
				introStage = 40;
				loadOffsetTable("/cb");
				cbSprite = createSpriteNoFlag(0, 0, null);
				clearResourceTable();
				break;
			case 4:
				introStage = 50;
				loadOffsetTable("/pt");
				panelSprite = createSpriteNoFlag(1, 0, null);
				cellSprite = createSpriteNoFlag(0,
						0,
						"ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789©@_*#-[]()ÁÉÚÍÓ¿¡Ñ%\"");
				cellBackSprite = createSpriteNoFlag(2, 0, null);
				clearResourceTable();
				cellSprite.uppercaseOnly = true;
				break;
			case 5:
				introStage = 70;
				loadOffsetTable("/d");
				dSprite = createSpriteNoFlag(0, 0, null);
				bannerMenu = createSpriteNoFlag(1, 0, null);
				clearResourceTable();
				break;
			case 6:
				introStage = 90;
				break;
			case 7:
				introStage = 100;
				initLayouts();
				break;
			case 8:
				fadeTarget = 0;
				loadOffsetTable("/s");
				altSprite = createSpriteNoFlag(0, 0, null);
				clearResourceTable();
				introStage = 100;
				subState = -1;
				frameCounter = 0;
				advanceLoading();
				animIndex = 0;
				setSubState(0);
				animMask = 128;
				setState(10);
				// frameTicks is set to 0 and then incremented below, so the next state starts with
				// frameTicks at 1.
				frameTicks = 0;
				break;
			default:
				break;
			}
			frameTicks++;
		} catch (Exception exception) {
		}
		drawLevelLabels(graphics, 40, 40);
		needsRepaint = true;
	}

	public static final void drawProgressBar(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(barBorderColor);
		// The border spans 61 px from x = 89, and the fill starts one pixel inside it. At
		// introStage 50 the fill is 30 px wide.
		graphics.drawRoundRect(89, 294, 61, 3, 2, 2);
		graphics.setColor(barFillColor);
		// introStage holds the loading progress in percent
		graphics.fillRect(90, 295, introStage * 60 / 100, 2);
	}

	private static Sprite createSprite(int resourceIndex, int offset,
			String charset, boolean buffered) {
		try {
			Sprite sprite;
			(sprite = new Sprite(charset)).buffered = buffered;
			sprite.load(getResourceBytes(resourceIndex), offset);
			return sprite;
		} catch (Exception exception) {
			return null;
		}
	}

	private static Sprite createSpriteNoFlag(int resourceIndex, int offset,
			String charset) {
		return createSprite(resourceIndex, offset, charset, false);
	}

	private void paintBackdrop(Graphics graphics) {
		fillBlack(graphics);
		abSprite.drawMode = 0;
		abSprite.paintAnim(graphics, 0, 120, 160, 0, 0, 0);
	}

	private void paintWipe(Graphics graphics) {
		// The clip is centred on (viewWidth, viewHeight) with half extents cameraX and cameraY.
		// The second clip is one pixel larger in each direction so the border lines are covered.
		graphics.setClip(viewWidth - cameraX - 1,
				viewHeight - cameraY, 1 + (cameraX << 1) + 1,
				(cameraY << 1) + 1);
		fillBlack(graphics);
		graphics.setClip(viewWidth - cameraX - 1,
				viewHeight - cameraY, 1 + (cameraX << 1) + 1 + 1,
				(cameraY << 1) + 1 + 1);
		paintBackdrop(graphics);
		graphics.setColor(-11640626);
		graphics.drawLine(viewWidth - cameraX - 1,
				viewHeight - cameraY, 240, viewHeight
						- cameraY);
		graphics.drawLine(viewWidth - cameraX - 1,
				viewHeight + cameraY, 240, viewHeight
						+ cameraY);
		graphics.setClip(0, 0, 240, 320);
		fillAlphaRect(graphics, 0, viewHeight - cameraY,
				240, (cameraY << 1), 128);
	}

	private void fillAlphaRect(Graphics graphics, int x,
			int y, int width, int height, int alpha) {
		int[] arrayOfInt = new int[width];
		// Only the alpha byte is set, so this dims with black. Alpha 128 gives 0x80000000, about
		// half transparent.
		int color = alpha << 24 & 0xFF000000;
		for (int j = 0; j < width; j++)
			arrayOfInt[j] = color;
		// The loop bound is inclusive, so height + 1 rows are drawn.
		for (int k = y; k <= y + height; k++)
			graphics.drawRGB(arrayOfInt, 0, width, x, k,
					width, 1, true);
	}

	private void paintMenuItems(Graphics graphics, Sprite sprite) {
		counter = 0;
		if (this.firstFrame)
			activeMenuItems = menuItemsExtended;
		else
			activeMenuItems = menuItemsBasic;
		loadBackSprite();
		if (this.firstFrame2) {
			paintBackdrop(graphics);
			gameStarted = true;
			this.firstFrame2 = false;
			this.blinkToggle = false;
		}
		// Menu text is only drawn once the wipe has finished opening (cameraY == 126). gameStarted
		// makes the full list draw once; later frames repaint only the selector areas.
		if (cameraY != 126) {
			paintWipe(graphics);
		} else if (gameStarted) {
			paintWipe(graphics);
			gameStarted = false;
			for (int item = 0; item < activeMenuItems.length && cameraY == 126; item++) {
				String str = "";
				int width;
				// Item id 3 is a sprite button rather than text, so it uses a fixed width of 121.
				if (activeMenuItems[item] != 3) {
					str = menuItemText(activeMenuItems[item]);
					width = font.stringWidth(str);
				} else
					width = 121;
				int x = 240 - width >> 1;
				int y = menuItemY(item);
				if (exitTimer == item) {
					if (!this.bounceDown) {
						dragStartX++;
						if (dragStartX >= buttonColors.length) {
							dragStartX = (buttonColors.length - 1);
							this.bounceDown = true;
						}
					} else {
						dragStartX -= 1;
						if (dragStartX <= 0) {
							dragStartX = 0;
							this.bounceDown = false;
						}
					}
					paintSelector(graphics, 0, x, y, width, 1);
				}
				if (activeMenuItems[item] != 3)
					font.drawString(graphics, str, x, y);
				else {
					if ((!exitRequested) && this.firstFrame)
						paintBlinkCursor(graphics, y);
					buttonSprite2.paintFrame(graphics, 0, 1, 133, y, 0, 0, 0);
				}
			}
		} else {
			String str = null;
			int n = 0;
			if (activeMenuItems[exitTimer] != 3) {
				str = menuItemText(activeMenuItems[exitTimer]);
				n = font.stringWidth(str);
			} else
				n = 121;
			paintSelector(graphics, 0, 240 - n >> 1,
					menuItemY(exitTimer), n, 1);
			if (colOffset != exitTimer) {
				if (activeMenuItems[colOffset] != 3) {
					str = menuItemText(activeMenuItems[colOffset]);
					n = font.stringWidth(str);
				} else
					n = 121;
				paintSelector(graphics, 0, 240 - n >> 1,
						menuItemY(colOffset), n, 0);
				colOffset = exitTimer;
			}
			if ((!exitRequested) && this.firstFrame)
				paintBlinkCursor(graphics, menuItemY(2));
		}
		graphics.setClip(0, 0, 240, 320);
		if (cameraY == 126)
			drawLevelLabels(graphics, 34, 40);
		else if (cameraX == 120) {
			cameraY += 6;
			if (cameraY >= 126) {
				cameraY = 126;
				gameStarted = true;
			}
		} else {
			drawLevelLabels(graphics, 40, 40);
			cameraX += 10;
			if (cameraX >= 120) {
				cameraX = 120;
			}
		}
		needsRepaint = true;
	}

	/**
	 * This centres the list on y = 160 with a 24 px pitch. With 5 items, item 0 is at 160 - 2*24 -
	 * 9 = 103 and item 2 at 151. With 4 items, item 0 is at 160 - 48 + 3 = 115.
	 */
	private int menuItemY(int index) {
		if (activeMenuItems.length % 2 == 1)
			return 160
					- ((activeMenuItems.length >> 1) - index) * 24
					- 9;
		return 160
				- ((activeMenuItems.length >> 1) - index) * 24 + 3;
	}

	private String menuItemText(int index) {
		String str = messages[index];
		if (index == 9)
			if (musicPlaying)
				str = new StringBuffer().append(str).append(" ON")
						.toString();
			else
				str = new StringBuffer().append(str).append(" OFF")
						.toString();
		return str;
	}

	private void paintBlinkCursor(Graphics graphics, int y) {
		graphics.setClip(218, y, 27, 17);
		paintBackdrop(graphics);
		fillAlphaRect(graphics, 218, y, 27, 17, 128);
		// Same blink scheme as the prompt: shown for 8 calls, hidden until blinkTick passes 16,
		// then restarted.
		if (blinkTick++ < 8)
			buttonSprite2.paintFrame(graphics, 0, 0, 120, y, 0, 0,
					0);
		else if (blinkTick > 16)
			blinkTick = 0;
		graphics.setClip(0, 0, 240, 320);
	}

	private void paintSelector(Graphics graphics, int frame,
			int x, int y, int width, int selected) {
		width += 2;
		// The && means frameTicks only counts calls for the selected item. The arrows move 2 px
		// every sixth such call, swinging arrowOffset between 0 and 4. frameTicks is shared with
		// the loading steps.
		if ((selected == 1) && (frameTicks++ > 4)) {
			frameTicks = 0;
			if (arrowDirection) {
				arrowOffset -= 2;
				if (arrowOffset <= 0)
					arrowDirection = false;
			} else {
				arrowOffset += 2;
				if (arrowOffset >= 4)
					arrowDirection = true;
			}
		}
		// The side strip is 10 to 26 px wide: 10 at arrowOffset 0, 26 at arrowOffset 4. It is
		// cleared and dimmed on each side before the arrow is drawn.
		int i = 8 + (arrowOffset << 2) + 2;
		graphics.setClip(x - i - 2, y, i, 14);
		paintBackdropIf(graphics);
		fillAlphaRect(graphics, x - i - 2, y, i, 14,
				128);
		if (selected == 1)
			font.paintFrame(graphics, 1, frame, x
					- 8 - arrowOffset - 2, y, 0, 0, 0);
		graphics.setClip(0, 0, 240, 320);
		graphics.setClip(x + width, y, i, 14);
		paintBackdropIf(graphics);
		fillAlphaRect(graphics, x + width, y, i,
				14, 128);
		if (selected == 1)
			font.paintFrame(graphics, 1, frame, x + width
					+ 8 + arrowOffset, y, 1, 0, 0);
		graphics.setClip(0, 0, 240, 320);
		if (this.cheatEnabled) {
			graphics.setColor(255, 255, 255);
			graphics.drawString("Cheat enable ", 20, 20, 0);
		}
	}

	public final void paintBackdropIf(Graphics graphics) {
		// In state 15 the backdrop is not repainted under the selector.
		if (nextState != 15)
			paintBackdrop(graphics);
	}

	// keys '1' and '3' typed in the order of cheatSequence switch the cheats on
	private void checkCheatCode() {
		// -500 marks that no key is pending.
		if (keyCode == -500)
			return;
		switch (keyCode) {
		case 49:
		case 51:
			if (!this.cheatEnabled) {
				// Only keys '1' (49) and '3' (51) reach here, and other keys leave the progress
				// untouched. A wrong digit resets progress to 0 without counting as the first key
				// of a new attempt.
				if (this.cheatSequence[this.anchorX] == keyCode)
					this.anchorX += 1;
				else
					this.anchorX = 0;
				if (this.anchorX >= this.cheatSequence.length) {
					this.cheatEnabled = true;
					this.cheatAllOn = true;
					cellSize = 0;
					cheatFlagB = 0;
					cellSpacing = 0;
					System.out.println("Enable all cheats");
					this.anchorX = 0;
				}
			}
			return;
		default:
			return;
		}
	}

	private void applyCheatKey() {
		if ((keyCode == -500) || (!this.cheatEnabled))
			return;
		switch (keyCode) {
		case 50:
			this.cheatKeyTwo = true;
			return;
		case 51:
			this.cheatKeyThree = true;
			return;
		case 49:
			this.cheatKeyOne = true;
			return;
		case 55:
			this.cheatKeySeven = true;
			return;
		case 57:
			this.cheatKeyNine = true;
			return;
		default:
			return;
		}
	}

	private void handleMenuKey2() {
		checkCheatCode();
		// The cheat code is checked before this guard, so key sequences count even while the wipe
		// is still opening. Navigation waits for the wipe to finish.
		if (cameraY != 126)
			return;
		switch (keyAction) {
		case 17:
		case 18:
		case 6:
			activateMenuItem2();
			needsRepaint = true;
			return;
		case 3:
		case 13:
			// colOffset keeps the old selection so the next paint can erase its arrows
			// (paintSelector with selected 0). Selection wraps at both ends.
			this.colOffset = this.exitTimer;
			this.exitTimer -= 1;
			if (this.exitTimer < 0)
				this.exitTimer = (activeMenuItems.length - 1);
			needsRepaint = true;
			return;
		case 9:
		case 14:
			this.colOffset = this.exitTimer;
			this.exitTimer += 1;
			if (this.exitTimer > activeMenuItems.length - 1)
				this.exitTimer = 0;
			needsRepaint = true;
			return;
		default:
			break;
		}
	}

	private void resetGameState() {
		persistGame(false);
		// Name entry is enabled only when fromSaved is set.
		this.nameEntry = this.fromSaved;
		this.bottomEdge = 0;
		setState(19);
		introStage = 5;
		frameTicks = -1;
		this.cursorX = 0;
		this.cursorY = 0;
		this.comboCount = 0;
		playerName = "";
		lastKeyPressed = -1;
		loadDone = false;
	}

	private void activateMenuItem2() {
		awaitingInput = false;
		loading = true;
		this.blinkToggle = true;
		this.showCaseCount = this.exitTimer;
		switch (activeMenuItems[this.exitTimer]) {
		case 1:
			resetGameState();
			this.bonusAvailable = false;
			playTrack(8);
			return;
		case 2:
			this.bonusAvailable = true;
			resetGameState();
			// find the first empty board cell
			for (int i = 0; i < 4; i++) {
				boolean bool = true;
				for (int j = 0; j < 5; j++)
					if (this.boardCells[j + 5 * i] == 0) {
						currentLevel = (j + 5 * i);
						rowIndex = i;
						colIndex = j;
						bool = false;
						break;
					}
				if (!bool)
					break;
			}
			if (this.firstFrame) {
				this.cellLeft = 0;
				for (int i = 0; i < 20; i++)
					if (this.boardCells[i] != 0)
						this.cellLeft += 1;
			}
			countFilledRows();
			playTrack(8);
			return;
		case 6:
			this.exitTimer = 0;
			setState(24);
			playTrack(8);
			return;
		case 7:
			setState(16);
			playTrack(8);
			return;
		case 8:
			setState(17);
			playTrack(8);
			return;
		case 5:
			setState(27);
			this.exitTimer = 9;
			playTrack(8);
			return;
		case 3:
			awaitingInput = false;
			loading = true;
			this.blinkToggle = true;
			// persistGame(true) runs only the first time this item is chosen.
			if (!this.exitRequested) {
				this.exitRequested = true;
				persistGame(true);
			}
			setState(15);
			Engine.start(messages[208], 0);
			playTrack(8);
			return;
		case 4:
			persistGame(false);
			setState(12);
			playTrack(8);
			return;
		default:
			break;
		}
	}

	/**
	 * Counts only leading full rows, from row 0 down, and stops at the first row with an empty
	 * cell. If rows 0 and 1 are full and row 2 has a gap, coinCount is 2.
	 */
	private void countFilledRows() {
		coinCount = 0;
		for (int i = 0; i < 4; i++) {
			boolean bool = true;
			for (int j = 0; j < 5; j++)
				if (this.boardCells[j + 5 * i] == 0)
					bool = false;
			if (!bool)
				break;
			coinCount += 1;
		}
		// unlockAll forces 3 rows and fills empty cells 0 to 18 with 250000. Cell 19 is never
		// filled here.
		if (this.unlockAll) {
			coinCount = 3;
			for (int i = 0; i < 19; i++)
				if (this.boardCells[i] == 0)
					this.boardCells[i] = 250000;
		}
	}

}
