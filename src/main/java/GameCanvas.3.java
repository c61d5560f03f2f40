import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Canvas for the case-opening game. Drawing, ticking and key handling each branch on animDirY (1,
 * 2, 3, 4, 5, 7, 8, 9, 10), so a new state needs a branch in drawGame, updateState and handleKey.
 * The other methods mostly reset counters and pick the next state.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	public boolean active = true;
	public boolean paused2 = false;
	public static boolean needsRedraw = true;
	public static boolean exitRequested2 = false;
	public static int lastKey = -1;
	public static final int[] bounceDelays = { 1, 1, 10, 1, 1 };
	public static final int[] blinkFrames = { 2, 2, 2 };
	public static final int[] blinkDurations = { 8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20 };

	public static final int[] playerScores = { 0, 0, 0 };
	public static final int[] offsetsC = { 0, 0, 0 };
	private static int frameTimer;
	private static boolean animating;

	public static int frameCounter;
	public int cursorIndex;
	public boolean finished;
	public boolean firstFrame2 = true;
	public static int colorIndex;
	public boolean bounceDown;
	public boolean exiting;
	public boolean listVisible;
	public Sprite mainSprite;
	private boolean leftSelected = true;
	public static boolean alternateLayout;
	public static int mode;
	private static int animMask;
	private static int animIndex;
	private static int fadeStep;
	private static int fadeTarget;
	private int pendingTicks;
	public int lineSpacing = 12;
	public static int bestScore4;
	public boolean inputLocked;
	public static int bossHp;
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;
	private boolean actionHeld;
	private boolean hasLost;
	private Sprite altSprite;
	public boolean cheatKeyThree;
	public boolean cheatKeyOne;
	public boolean cheatKeyTwo;
	public boolean cheatKeySeven;
	public boolean cheatKeyNine;
	public int anchorY;
	public int colOffset;
	public static int counter;
	public int heroFrame;
	public int rightEdge;
	public int bottomEdge;

	public static final char[][] charTable;

	public int cursorX;
	public int cursorY;
	public int comboCount;
	public int lastKeyPressed;
	private int bet;
	private boolean dealAccepted;
	public static long animationStart;
	public static int caseTotal;
	public String[] caseTexts;
	public int gridWidth;
	public int columnCount;
	public int gridHeight;
	public static int coinCount;
	public static int roundValue;
	public static int colIndex;
	public static int currentLevel;
	public int cellLeft;
	public int cellTop;
	public int cellWidth;
	public int cellHeight;
	public int alarmFrame;
	public int lives;
	public int cursorFrame;
	public static String[] messages;
	public int currentTrack;
	public static int subState;
	public static String[] wrappedText;
	public static int frameTicks;
	public static Random random;
	public static int levelIndex;
	public static int firstLine;
	public static Sprite font;
	private Sprite cellSprite;
	private Sprite dialogSprite;
	private Sprite cellBackSprite;
	private Sprite digitFontB;
	private Sprite backdropSprite;
	private Sprite bSprite;
	private Sprite abSprite;
	private static Sprite bonusSprites;
	private Sprite panelSprite;
	private static Sprite bannerSprite;
	public static Sprite enemySprite;
	public static Sprite bottomOverlay;
	private int dealStep;
	private static boolean introDone;
	private static boolean fadeDone;
	private static boolean cheatChecked;
	private static int deckIndex;
	private static int currentLevel2;
	private static int inputScale;
	private static int currentSpeed;
	private static String lastMessage;
	private static String lastWarning;
	private int gridRow;
	private int gridCol;

	public static final boolean[] caseOpened;
	public static final int[] cardScores;
	public static final int[] bonusValues;
	public static final int[] bankValue;
	public static int[] caseLinks;
	public static int comboStreak;
	private static int blinkPhase;
	private static int currentItemIndex;
	private static int animFrame2;
	private static int animDelay;
	private static byte animDirX;
	private static byte animDirY;
	public static int balance;
	public static int bankRound;
	public int buttonHold;
	private int animFrame3;
	public static final int anchorTop;
	public static final int anchorRight;
	public static boolean hasRewardA;
	public static boolean firstOffer;
	public static final int[] priceTable;
	public static int bestScore2;
	public static boolean bonusActive;
	public static boolean penaltyActive;
	public static int betTotal;
	public static boolean creditsShown;
	public static int drawCounter;
	public static Sprite digitSprite;
	public static Sprite cachedLayer;
	public static Sprite alertPanel;
	public static boolean chatOpen;
	public static boolean resultShown;
	public boolean bossFight;
	public String displayText;
	public int cellX;
	public int cellW;

	private void drawTopBoard(Graphics g) {
		// Centres a 40-pixel-high clip on the board row of case bonusValues[0]. A cell's middle is
		// its top plus 7. For index 3: 61 + 54 + 7 - 20 = 102, so rows 102 to 141 are redrawn.
		g.setClip(100, 61 + 18 * (bonusValues[0] % 13) + 7 - 20, 140, 40);
		panelSprite.drawFrame(g, 0, 120, 0, 0, 0, 0);
		for (int i = 0; i < 26; i++) {
			drawCell(g, i, 0, caseOpened[i] && i != currentLevel2);
		}
		if (enemySprite != null) {
			enemySprite.draw(g, 0, 0);
		}
		// Restores the full 240x320 clip so later drawing in the frame is not cut off.
		g.setClip(0, 0, 240, 320);
		// The currentTrack check keeps track 12 from restarting on every frame while the sprite
		// stays in frame state 8.
		if (currentTrack != 12 && enemySprite.frameState[0] == 8) {
			playTrack(12);
			currentTrack = 12;
		}
	}

	private void drawSideBoard(Graphics g) {
		g.setClip(120, 160, 60, 160);
		panelSprite.drawFrame(g, 0, 120, 0, 0, 0, 0);
		for (int i = 0; i < 26; i++) {
			drawCell(g, i, 0, caseOpened[i] && i != currentLevel2);
		}
		if (bottomOverlay != null) {
			bottomOverlay.draw(g, 0, 0);
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Lays out 26 cells in two columns of 13 rows, each 15 pixels high on an 18-pixel pitch. For i
	 * = 14: x = 133, y = 79. The back frame is type 0 for cells 0-12, 1 for 13-21 and 2 for 22-25.
	 */
	private void drawCell(Graphics g, int i, int dy, boolean opened) {
		int type = 0;
		int y = 61 + 18 * (i % 13);
		int x = (i / 13) * 133;
		if (i >= 13) {
			type = i >= 22 ? 2 : 1;
		}
		if (opened) {
			cellSprite.style = 1;
		} else {
			cellSprite.style = 2;
		}
		if (opened) {
			g.setColor(8224126);
			g.fillRect(x, y, 107, 15);
		} else {
			cellBackSprite.drawFrame(g, type, x, y, dy, 0, 0);
		}
		String value = formatValue(i);
		if (i < 13) {
			cellSprite.drawString(g, value, 53, y + 7 - 5, 17);
		} else {
			cellSprite.drawString(g, value, x + 53, y + 7 - 5, 17);
		}
		// Resets the style so text drawn later with cellSprite is not affected by the opened or
		// closed styling.
		cellSprite.style = 0;
	}

	private void showCaseCount() {
		// For example, countRemaining() returning 9 gives 26 - 10 = 16.
		int closed = 26 - (countRemaining() + 1);
		String hint = new StringBuffer().append(messages[85]).append(messages[86]).append("^")
				.append(pickRandomHint()).toString();
		hint = replaceText(hint, "%N",
				new StringBuffer().append(closed).append("").toString());
		showMessage(-1, hint, 204, 2);
		actionHeld = false;
		hasLost = false;
	}

	/**
	 * Runs in three stages. First blinkPhase climbs 0 to 6, one step every 4 calls. Then
	 * comboStreak rises by 5 per call until it reaches 97 or more (0 to 100 takes 20 calls). Then
	 * a hold of 12 calls, after which the result is handled.
	 */
	private void updateReveal() {
		if (animDirX != 2) {
			return;
		}
		if (blinkPhase <= 5) {
			if (frameTicks++ > 2) {
				blinkPhase++;
				frameTicks = 0;
			}
			return;
		}
		if (comboStreak < 97) {
			comboStreak += 5;
			frameTicks = 0;
			return;
		}
		if (frameTicks++ > 10) {
			comboStreak = 0;
			frameTicks = 0;
			blinkPhase = 0;
			// Landing on case 0, on case bonusValues[0], or on index 24 or higher ends the round
			// through substate 7. Every other case continues play.
			boolean ends = currentItemIndex == 0 || currentItemIndex == bonusValues[0]
					|| currentItemIndex >= 24;
			if (!ends) {
				if (!cheatChecked) {
					setSubState(2);
					resetRound();
					dealStep = 1;
				} else {
					showCaseCount();
					frameTicks = 0;
					currentItemIndex = -1;
					setSubState(4);
					resetRound();
					animDirY = 2;
					balance = computePayout();
					int check = balance / 100;
					hasRewardA = false;
					// A roll of 0-40 out of 0-99 gives a 41% chance of the fixed bank reward. This
					// only applies while balance / 100 lies within anchorTop..anchorRight.
					if (check >= anchorTop && check <= anchorRight) {
						if (Math.abs(random.nextInt()) % 100 <= 40) {
							hasRewardA = true;
							balance = bankValue[0] * 100;
						}
					}
					// This flag forces the reward once and is cleared, so it has no effect on
					// later rounds.
					if (cheatKeySeven) {
						hasRewardA = true;
						balance = bankValue[0] * 100;
						cheatKeySeven = false;
					}
				}
				return;
			}
			setSubState(7);
			int msg = 0;
			// Index 25 also matches the >= 24 branch below, so it gets both the chat sprite and a
			// random 172-175 message.
			if (currentItemIndex == 25) {
				chatOpen = true;
				altSprite.play(0, 120, 236);
			}
			if (currentItemIndex >= 24) {
				msg = 172 + Math.abs(random.nextInt() % 4);
			} else if (currentItemIndex == 0) {
				msg = 221;
			} else if (currentItemIndex == bonusValues[0]) {
				msg = 220;
			}
			frameTimer = 0;
			firstLine = 0;
			showMessage(msg, "", 216, currentItemIndex == bonusValues[0] ? 3 : -1);
		}
	}

	private void resetRound() {
		animFrame3 = 0;
		bossHp = 0;
		pickRandomTile();
	}

	private void handleStateChange() {
		if (animDirX == 2) {
			// Keys 6 and 17 skip the blink stage of updateReveal by jumping straight to phase 6.
			if (lastKey == 6 || lastKey == 17) {
				blinkPhase = 6;
			}
		} else if (animDirX == 1 && lastKey == 19) {
			frameTicks = 0;
			if (animDirY == 8 || animDirY == 10) {
				setSubState(4);
			} else if (dealStep == 2 || dealStep == 1) {
				setSubState(2);
				dealStep = 1;
			}
		}
	}

	private void drawGame(Graphics g) {
		updateState2();
		// Sprites are created lazily: load the offset table, build the sprite, then clear the
		// table. The same order is used for every sprite loaded here.
		if (abSprite == null) {
			loadOffsetTable("/ab");
			abSprite = createSpriteNoFlag(0, 0, null);
			clearResourceTable();
		}
		if (firstFrame2) {
			drawBackground(g);
			if (animDirY != 8) {
				firstFrame2 = false;
			}
			if (animDirY == 5 || animDirY == 7) {
				animIndex = 0;
			}
			if (animDirY != 5) {
				backdropSprite.drawFrame(g, 0, 120, 200, 0, 0, 0);
				backdropSprite.drawFrame(g, 20, 120, 200, 0, 0, 0);
			}
			if (animDirY == 9) {
				drawLevelLabels(g, 38, 40);
			}
		}
		if (animDirY == 1 || animDirY == 2) {
			listVisible = false;
			drawScene(g);
			drawLevelLabels(g, 38, 37);
		} else if (animDirY == 3) {
			drawScene(g);
			animating = false;
			if (animMask == 64) {
				startFinale();
			}
			needsRedraw = true;
			if (!bossFight) {
				initPanel();
				initSlideUp();
			}
			updatePanel(g);
		} else if (animDirY == 5) {
			listVisible = true;
			if (animIndex != playerScores.length - 1) {
				drawMapOrBackdrop(g);
				backdropSprite.drawFrame(g, playerScores[playerScores.length - 1], 120, 200, 0, 0, 0);
				animIndex = playerScores.length - 1;
				drawLevelLabels(g, 38, 40);
				g.setClip(0, 0, 240, 320);
				animating = true;
			}
			drawScene(g);
			updatePanel(g);
		} else if (animDirY == 4) {
			animating = false;
			if (animIndex == 0) {
				drawMapOrBackdrop(g);
				backdropSprite.drawFrame(g, 0, 120, 200, 0, 0, 0);
				g.setClip(0, 297, 240, 23);
				g.setClip(0, 0, 240, 320);
				drawLevelLabels(g, 40, 40);
			}
			drawScene(g);
			if (animMask == 1) {
				firstFrame2 = true;
				if (firstOffer) {
					offerFirstDeal();
				} else if (bonusActive) {
					offerSecondDeal();
				} else if (penaltyActive) {
					offerThirdDeal();
				} else {
					showMessage(118,
							new StringBuffer().append("^").append(messages[119]).toString(), 204, 1);
					animDirY = 7;
				}
				animIndex = 0;
				animMask = 1;
			}
			needsRedraw = true;
			updatePanel(g);
			if (cellX == 3) {
				alertPanel.draw(g, 0, 0);
			}
		} else if (animDirY == 7) {
			exiting = false;
			if (animIndex == 0) {
				drawLevelLabels(g, 38, 40);
			}
			drawScene(g);
			if (animFrame2 < 1) {
				updatePanel(g);
				if (cellX == 3) {
					alertPanel.draw(g, 0, 0);
				}
			} else {
				String winStr;
				if (animDelay == 0 || animating) {
					animating = false;
					g.setClip(panelX - 3, 6, panelWidth + 6, 82);
					g.setClip(0, 0, 240, 320);
				}
				if (hasRewardA) {
					winStr = messages[210];
				} else {
					winStr = addThousandsSeparators(formatAmount(balance));
				}
				digitFontB.stringWidth(winStr);
				animDelay = winStr.length() - 1;
				if (hasRewardA) {
					displayText = winStr;
					updatePanel(g);
				} else {
					displayText = "";
					updatePanel(g);
					int charW = font.stringWidth("0");
					// Right-aligns the revealed amount. With charW = 8: (240 + 48) >> 1 = 144, and
					// character i is drawn at 144 - 8 * (i + 1).
					int startX = (240 + charW * 6) >> 1;
					// digits are revealed one by one from the right
					for (int i = 0; i < buttonHold; i++) {
						char ch = winStr.charAt(winStr.length() - i - 1);
						int xOffset = 0;
						if (i == 3) {
							// Subtraction binds tighter than the shift, so this is (charW -
							// commaWidth) / 2. It centres the narrower separator, the fourth
							// character from the right, in a digit slot. Example: (8 - 2) >> 1 =
							// 3.
							xOffset = charW - font.stringWidth(",") >> 1;
						}
						font.drawText(g, new StringBuffer().append("").append(ch).toString(),
								startX + charW * (-i - 1) + xOffset, cellW + 5);
					}
					if (digitSprite == null) {
						loadOffsetTable("/bo");
						digitSprite = createSpriteNoFlag(1, 0, null);
						clearResourceTable();
						playTrack(14);
					}
					if (buttonHold < animDelay + 1) {
						if (drawCounter != buttonHold) {
							digitSprite.playAt(0, startX + charW * -buttonHold, cellW, true);
							drawCounter = buttonHold;
						}
						digitSprite.draw(g, 0, 0);
					}
				}
			}
		} else if (animDirY == 9) {
			if (!dealAccepted) {
				drawScene(g);
			} else if (resultShown) {
				drawScene(g);
			}
			// The round finishes only once frameTimer reaches twice the page size and then more
			// than 30 further ticks pass.
			if (frameTimer >= 2 * levelIndex && frameTicks++ > 30) {
				finishRound();
			}
			needsRedraw = true;
			if (bossFight) {
				loadOffsetTable("/bo");
				cachedLayer = createSpriteNoFlag(2, 0, null);
				clearResourceTable();
				cachedLayer.play(0, 120, 240);
				displayText = dealAccepted ? "DEAL" : "NO DEAL";
				initSlideDown();
			}
			g.setClip(0, 0, 240, 52);
			drawMapOrBackdrop(g);
			updatePanel(g);
			if (wrappedText != null && (!dealAccepted && animMask != 144 || resultShown)) {
				drawPanel(g, panelX, panelY, panelWidth, panelHeight);
			}
			if (dealAccepted) {
				cachedLayer.draw(g, 0, 0);
				if (!cachedLayer.playing) {
					resultShown = true;
				}
			}
		} else if (animDirY == 8) {
			g.setClip(0, 188, 240, 37);
			drawMapOrBackdrop(g);
			backdropSprite.drawFrame(g, 0, 120, 200, 0, 0, 0);
			g.setClip(0, 0, 240, 320);
			if (firstFrame2) {
				setCooldown(3);
				String dealStr;
				if (hasRewardA) {
					dealStr = messages[210];
				} else {
					dealStr = addThousandsSeparators(formatAmount(balance));
				}
				displayText = dealStr;
				drawLevelLabels(g, 38, 39);
				animating = false;
				firstFrame2 = false;
			}
			g.setClip(0, 0, 240, 320);
			colorIndex = cycleCounter(colorIndex);
			drawOptions(g);
			if (mainSprite == null) {
				loadOffsetTable("/qu");
				mainSprite = createSpriteNoFlag(0, 0, null);
				clearResourceTable();
			}
			if (!alternateLayout) {
				mainSprite.drawFrame(g, 13, 101, 188, 0, 0, 0);
			} else {
				mainSprite.drawFrame(g, 14, 139, 188, 0, 0, 0);
			}
			if (currentTrack != 2 && !exiting && animDirY != 10 && currentTrack != 6) {
				playSound(2, true);
			}
			updatePanel(g);
		} else if (animDirY == 10) {
			colorIndex = cycleCounter(colorIndex);
			drawScene(g);
			drawButtons(g);
			if (leftSelected) {
				mainSprite.drawFrame(g, 13, 100, 188, 0, 0, 0);
			} else {
				mainSprite.drawFrame(g, 14, 139, 188, 0, 0, 0);
			}
		}
		drawBlinkPrompt(g);
	}

	private void drawBackground(Graphics g) {
		abSprite.style = 0;
		abSprite.drawFrame(g, 0, 120, 160, 0, 0, 0);
		if (subState != 19 && subState != 9 && subState != 10 && subState != 51) {
			// Places bSprite relative to frame 1 of bannerSprite: half its width right of x = 170
			// and its full height below y = 132. It is skipped in substates 19, 9, 10 and 51.
			bSprite.drawFrame(g, 0, 170 + (bannerSprite.frameWidth(1) >> 1), 132 + bannerSprite.frameHeight(1), 0, 0,
					0);
			drawMarker(g);
		}
	}

	private void enterIdle() {
		altSprite = null;
		firstFrame2 = true;
		enterCaseSelect();
		animIndex = 0;
		animMask = 8;
		needsRedraw = true;
	}

	private void chooseOffer() {
		int warning = countRemaining() + 1;
		// A single roll in 0-99 is shared by all the checks below, so their order decides the
		// outcome. Without cheat flags, a penalty results when the roll is at most 35 and neither
		// earlier case matched.
		int roll = Math.abs(random.nextInt()) % 100;
		boolean bonusTaken = this.cheatKeyThree;
		boolean dealTaken = this.cheatKeyOne;
		boolean offerTaken = this.cheatKeyTwo;
		if ((warning == 2 && roll <= 60) || bonusTaken) {
			firstOffer = true;
			enterIdle();
			return;
		}
		if ((balance / 100 < 30000 && roll <= 30) || dealTaken) {
			bonusActive = true;
			enterIdle();
			return;
		}
		// The cheat flags are cleared only on this path. On the other paths they stay set for the
		// next call.
		if (roll > 35 && !offerTaken) {
			altSprite = null;
			frameTicks = 0;
			frameTimer = 0;
			fadeStep = 0;
			setSubState(9);
			inputLocked = true;
			this.cheatKeyThree = false;
			this.cheatKeyOne = false;
			this.cheatKeyTwo = false;
		} else {
			penaltyActive = true;
			enterIdle();
		}
	}

	private void proceedToNext() {
		finished = false;
		blinkPhase = 0;
		exiting = false;
		int remaining = countRemaining() + 1;
		boolean finishTaken = this.cheatKeyNine;
		// With exactly two cases left, or with the cheat key (consumed here), play moves to the
		// payout instead of another level.
		if (remaining == 2 || finishTaken) {
			this.cheatKeyNine = false;
			prepareNextRound();
		} else {
			setupLevel();
		}
	}

	private void enterCaseSelect() {
		animIndex = 0;
		animDirY = 3;
	}

	private void enterAnnouncement() {
		animMask = 1;
		frameTicks = 0;
		fadeStep = 0;
		frameTimer = 0;
		fadeTarget = 0;
		animDirY = 10;
		firstFrame2 = true;
	}

	private void offerFirstDeal() {
		enterAnnouncement();
		showMessage(211, "", 204, -1);
	}

	private void offerSecondDeal() {
		enterAnnouncement();
		showMessage(212, "", 204, -1);
	}

	private void offerThirdDeal() {
		enterAnnouncement();
		showMessage(213, "", 204, -1);
	}

	// Swings the value back and forth between 1 and 5.
	private int cycleCounter(int i) {
		if (!bounceDown) {
			if (i++ > 3) {
				i = 5;
				bounceDown = true;
			}
		} else {
			int prev = i;
			i = prev - 1;
			if (prev < 2) {
				i = 1;
				bounceDown = false;
			}
		}
		return i;
	}

	/**
	 * Pages through wrappedText levelIndex lines at a time. With 7 lines and 3 per page, firstLine
	 * goes 0, 3, 6, and the next call ends the text.
	 */
	private void advanceRound() {
		frameTicks = 0;
		if (firstLine + levelIndex < wrappedText.length) {
			firstLine += levelIndex;
			frameTimer = 0;
			animating = true;
		} else {
			pendingTicks = 0;
			setupLevel();
		}
		needsRedraw = true;
	}

	private void advanceToNextRound() {
		if (currentTrack != 2 && currentTrack != 14) {
			playSound(2, true);
			currentTrack = 2;
		}
		frameTicks = 0;
		if (firstLine + levelIndex < wrappedText.length) {
			frameTimer = 0;
			firstLine += levelIndex;
			if (wrappedText.length == 5) {
				levelIndex = 3;
				// Five-line texts are shown three lines per page. The panel is resized to 3 * 17 +
				// 9 = 60 pixels and placed at y = 85 - 60 - 4 = 21.
				panelHeight = levelIndex * 17 + 9;
				panelY = 85 - panelHeight - 1 - 3;
			}
			animating = true;
		} else {
			firstFrame2 = true;
			enterCaseSelect();
			animMask = 8;
		}
		needsRedraw = true;
	}

	private void startFinale() {
		showMessage(109 + Math.abs(random.nextInt()) % 7, "", 204, 1);
		animDirY = 5;
		// Setting firstLine past the end hides all pages. frameTicks = 21 makes waitThenShow fire
		// on its next call.
		firstLine = wrappedText.length + 1;
		frameTicks = 21;
		animMask = 0;
		firstFrame2 = true;
		backdropSprite.playing = false;
		animIndex = 0;
		needsRedraw = true;
	}

	private void setupLevel() {
		pendingTicks = 0;
		animMask = 1;
		animIndex = 0;
		fadeTarget = 0;
		introDone = true;
		dealStep = 1;
		setSubState(2);
		alertPanel = null;
		lastWarning = new StringBuffer().append(messages[74]).append(" ").append(currentSpeed)
				.append(" ").append(messages[currentSpeed > 1 ? 75 : 76]).toString();
		gridCol = font.stringWidth(lastWarning);
		lastMessage = messages[73];
		lastMessage = replaceText(lastMessage, "%N",
				new StringBuffer().append(inputScale).append("").toString());
		lastMessage = replaceText(lastMessage, "%S",
				new StringBuffer().append("").append(messages[inputScale > 1 ? 203 : 202]).toString());
		gridRow = font.stringWidth(lastMessage);
		wrappedText = null;
		mode = 0;
		deckIndex = 0;
		alternateLayout = true;
		animDirY = 2;
		backdropSprite.playing = false;
		needsRedraw = true;
		cursorIndex = 320;
	}

	private void prepareNextRound() {
		// balance holds hundredths elsewhere (balance / 100). So the penalty bet works in whole
		// units and scales back by 100. With balance 500000 and betTotal 1000 it gives 600000 when
		// creditsShown is set, otherwise 400000.
		if (dealAccepted) {
			if (bonusActive) {
				bet = priceTable[bestScore2];
				// The entry at index 0 is used unscaled. Every other table entry is multiplied by
				// 100.
				if (bestScore2 != 0) {
					bet *= 100;
				}
			} else if (penaltyActive) {
				int check = balance / 100;
				if (creditsShown) {
					bet = (betTotal << 1) + (check - betTotal);
				} else {
					bet = check - betTotal;
				}
				bet *= 100;
			} else {
				bet = balance;
			}
		} else if (caseLinks[currentLevel2] != -1) {
			bet = cardScores[currentLevel2] * 100;
		} else {
			bet = cardScores[currentLevel2];
		}
		cheatChecked = false;
		animFrame3 = 0;
		fadeDone = true;
		fadeStep = 0;
		frameTimer = 0;
		frameTicks = 0;
		setSubState(9);
		inputLocked = true;
		bonusSprites = null;
		animDirY = 1;
		frameTicks = 0;
	}

	private void updateState() {
		if (animDirY == 1) {
			if (frameTicks++ > 10) {
				advanceRound();
			}
			// From the second tick on, sound 0 is started when another track is current. Pinning
			// pendingTicks to 2 keeps the counter from growing.
			if (pendingTicks++ >= 1 && currentTrack != 0) {
				playSound(0, true);
				pendingTicks = 2;
			}
			return;
		}
		if (animDirY == 2) {
			if (frameTicks++ > 10) {
				advanceToNextRound();
			}
			return;
		}
		if (animDirY == 5) {
			waitThenShow();
			return;
		}
		if (animDirY == 7) {
			if (animFrame2 < 1) {
				if (frameTicks++ <= 20) {
					return;
				}
				frameTicks = 1;
				animFrame2++;
				wrappedText = null;
				wrappedText = dialogSprite.wrapText(messages[119 + animFrame2], 204);
				frameTimer = 0;
				levelIndex = wrappedText.length;
			} else if (animFrame2 == 1) {
				frameTicks = 1;
				frameTimer = 0;
				animFrame2++;
			} else if (animFrame2 == 2) {
				if (frameTicks++ % 20 != 0) {
					return;
				}
				buttonHold++;
				frameTicks = 1;
				if (buttonHold > animDelay) {
					animFrame2++;
					buttonHold--;
				}
			} else {
				// One more 20-tick pause before moving to the deal screen in state 8.
				if (frameTicks++ % 20 != 0) {
					return;
				}
				buttonHold = 0;
				animFrame2 = 0;
				animDelay = 0;
				animDirY = 8;
				firstFrame2 = true;
				if (bonusSprites == null) {
					loadOffsetTable("/bo");
					bonusSprites = createSpriteNoFlag(0, 0, null);
					clearResourceTable();
				}
			}
			needsRedraw = true;
			return;
		}
		if (animDirY == 8) {
			tickBlinkA();
			return;
		}
		if (animDirY == 10) {
			tickBlinkB();
		}
	}

	private void handleKey() {
		if (animDirY == 1) {
			if (lastKey == 18) {
				skipToMenu();
				return;
			}
			if (lastKey == 17 || lastKey == 6) {
				advanceRound();
				return;
			}
			if (lastKey == 19) {
				setupLevel();
				return;
			}
		} else if (animDirY == 2) {
			if (lastKey == 18) {
				skipToMenu();
				return;
			}
			if (lastKey == 17 || lastKey == 6) {
				advanceToNextRound();
				return;
			}
			if (lastKey == 19) {
				firstFrame2 = true;
				enterCaseSelect();
				animMask = 8;
				needsRedraw = true;
				return;
			}
		} else if (animDirY == 3) {
			if (lastKey == 18) {
				skipToMenu();
				return;
			}
			if (lastKey == 6) {
				startFinale();
				animMask = 64;
				firstFrame2 = true;
				backdropSprite.playing = false;
				return;
			}
		} else if (animDirY == 4) {
			if (lastKey == 6) {
				if (firstOffer) {
					offerFirstDeal();
				} else if (bonusActive) {
					offerSecondDeal();
				} else if (penaltyActive) {
					offerThirdDeal();
				} else {
					showMessage(118,
							new StringBuffer().append("").append(messages[119]).toString(), 204, 1);
					animDirY = 7;
				}
				animIndex = 0;
				animMask = 1;
				firstFrame2 = true;
				return;
			}
		} else if (animDirY == 5) {
			// Keys are ignored until drawGame has shown the list in state 5.
			if (!listVisible) {
				return;
			}
			if (lastKey == 18) {
				skipToMenu();
				return;
			}
			if (lastKey == 19) {
				// Jumps past the last page and forces waitThenShow to fire, skipping the remaining
				// text.
				firstLine = wrappedText.length + 1;
				frameTicks = 21;
				waitThenShow();
				return;
			}
			if (lastKey == 6 || lastKey == 17) {
				frameTicks = 21;
				waitThenShow();
				return;
			}
		} else if (animDirY == 7) {
			if (lastKey == 18) {
				skipToMenu();
				return;
			}
		} else {
			if (animDirY == 8) {
				if (!exiting) {
					onConfirm();
				}
				return;
			}
			if (animDirY == 10) {
				handleAction2();
				return;
			}
			if (animDirY == 9 && lastKey == 18) {
				skipToMenu();
				return;
			}
		}
	}

	private void finishRound() {
		frameTicks = 0;
		displayText = "";
		if (dealAccepted) {
			chooseOffer();
		} else {
			proceedToNext();
		}
	}

	private void waitThenShow() {
		// Fires on the 21st call, or at once when a caller preset frameTicks to 21.
		if (frameTicks++ > 20) {
			frameTicks = 0;
			needsRedraw = true;
			animDirY = 4;
			animIndex = 0;
			animMask = 16;
		}
	}
}
