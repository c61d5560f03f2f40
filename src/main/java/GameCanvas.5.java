import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable,PlayerListener {
	
	public boolean active=true;
	public static boolean needsRedraw=true;
	public static boolean exitRequested2=false;
	public long frameStartMs=0L;
	public static int lastKey=-1;
	public static int lastScreen=-1;
	public static final int[] BOUNCE_FRAME_TIME={1,1,10,1,1};
	public static final int[] MONEY_TIME={22,21,2};
	public static final int[] SAVE_FRAME_TIME={2,2,2};
	public static final int[] BLINK_TIME={8,4,6,2,2,2,2,2,6,2,2,60,4,20};
	public static final int[] DEATH_TIME={5,5,5};
	public static final int[] SCORE_TIMES={0,0,0};
	public static int cellSize;
	public static int cellSpacing;
	public static int cheatFlagB;
	public static int initialScore;
	public static int bestScore3;
	private static int score;
	private static boolean animating;
	public static int frameCounter;
	public boolean finished=false;
	public boolean firstFrame2=true;
	private int phase=1;
	public static int colorIndex;
	public Sprite bgSprite2;
	public static int mode;
	private static int frameTimer;
	public boolean canProceed=false;
	public boolean blocked=false;
	public static int ammo2;
	public static int energy;
	public int lineSpacing=12;
	public static int textX;
	public static int textY;
	public int slideY=-85;
	public boolean active2=true;
	private int animStep=0;
	public Graphics currentGraphics=null;
	public static int bossHp;
	public static int enemyCount2;
	public int comboCount3=0;
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;
	private boolean actionHeld=false;
	private boolean hasLost=false;
	private int lastRandomA=0;
	private int enemyCount=0;
	private int bulletCount=0;
	private int ammo;
	private static Sprite bgLayer;
	public boolean hasSave=false;
	private Sprite altSprite=null;
	public static int selectorGap;
	public boolean cheatKeyOne;
	public boolean cheatKeyTwo;
	public boolean cheatKeyThree;
	public int anchorY;
	public String[] labelsCache;
	public static final char[][] charTable;
	private int bet;
	private boolean dealAccepted;
	private boolean fromSaved;
	private String defaultName;
	public static long animationStart;
	private static int lifeCount;
	public String[] caseTexts;
	public int columnCount;
	public int gridHeight;
	public static int coinCount;
	public boolean bonusEarned;
	public boolean bonusAvailable;
	public static String[] messages;
	public int altLabelIndex;
	private static boolean gameStarted2;
	public static int nextState;
	public static int subState;
	public static boolean musicPlaying;
	public static String[] wrappedText;
	public static int frameTicks;
	public int exitTimer;
	public static Random random;
	public static int lineCount;
	public static int firstLine;
	public static Sprite font;
	private boolean hasLoadedTiles;
	private Image backgroundImage2;
	private Sprite alphabetSprite;
	private Sprite cellSprite;
	private Sprite dialogSprite;
	private Sprite cellBackSprite;
	private Sprite backdropSprite;
	private Sprite bannerSprite;
	private Sprite abSprite;
	private Sprite dSprite;
	private Sprite bannerMenu;
	private static Sprite bonusPanelSprite;
	private Sprite panelSprite;
	private static Sprite mapLayer;
	private static Sprite cbSprite;
	private static Sprite backgroundSprite;
	private static boolean introDone;
	private static boolean fadeDone;
	private static boolean cheatChecked;
	private static int currentLevel2;
	private static int inputRow;
	public static final boolean[] caseOpened;
	public static final int[] itemPrices;
	public static final int[][] itemIndexGrid;
	public static final int[] cardScores;
	public static final int[] bonusValues;
	public static int[] altLabelIndexTable;
	public static int[] caseLinks;
	private static int cursorRow;
	private static int cursorCol;
	private static int currentItemIndex;
	public int buttonHold;
	private int animFrame3;
	public static boolean hasRewardA;
	public static boolean hasRewardB;
	public static boolean firstOffer;
	public static final int[] priceTable;
	public static int bonusStockA;
	public static int bestScore;
	public static int bestScore2;
	public static boolean bonusActive;
	public static boolean penaltyActive;
	public static boolean dealt;
	public static boolean creditsShown;
	public static boolean messagePending;
	public static Sprite digitSprite;
	public int rowSpacing;
	public boolean bossFight;
	public boolean bossDefeated;
	
	public static final String formatLabel(String label) {
        int len = label.length();
		if (len > 1) {
			// A digit followed by 'P' becomes a cents label: "5P" becomes "$0,05" and "50P"
			// becomes "$0,50". Labels of length 0 or 1 are returned unchanged.
			if (label.charAt(len - 1) == 'P' && (label.charAt(len - 2) >= '0' && label.charAt(len - 2) <= '9')) {
				if (len <= 2) {
					label = "$0,0" + label.substring(0, len - 1);
				} else {
					label = "$0," + label.substring(0, len - 1);
				}
			} else if (label.charAt(0) == "$".charAt(0)) {
				label = "$" + label.substring(1);
			}
		}
		return label;
	}
	
	public final String addThousandsSeparators(String label) {
		StringBuffer buf = new StringBuffer(label);
		int len = label.length();
		int case3Threshold;
		// A leading non-digit such as "$" is not a digit, so it raises the minimum length by one.
		// "$1000" becomes "$1,000", and "$100" is returned unchanged. Empty input throws on
		// charAt(0).
		if (label.charAt(0) >= '0' && label.charAt(0) <= '9') {
			case3Threshold = 4;
		} else {
			case3Threshold = 5;
		}
		if(label.length() < case3Threshold) {
			return label;
		}
		// Commas are inserted from right to left, so each earlier offset still counts from the
		// unmodified start of the string. For example, "1234567" becomes "1234,567" and then
		// "1,234,567".
		buf.insert(len - 3, ',');
		if (label.length() > 7 || (label.length() == 7 && label.charAt(0) >= '0' && label.charAt(0) <= '9')) {
			buf.insert(len - 6, ',');
		}
		if(label.length() >= 9) {
			buf.insert(len - 7, ',');
		}
		return label = new String(buf);
	}

    private void finishStage() {
        // The stage restarts only once the reveal has passed frame 11 and no fade is pending.
        if (animFrame3 < 11 || fadeDone){
            return;
        }
		stopSound();
		restartStage();
    }

    private boolean isOutcomeFinal() {
		// Besides answering, this sets hasSave, and only the first two outcomes set it to true;
		// renderFrame reads hasSave to choose between the message intro and the plain intro.
		hasSave = false;
		if(hasRewardA && hasRewardB && canProceed && !bonusActive) {
			hasSave = true;
			return true;
		}else if(currentLevel2 == bonusValues[0] && !dealAccepted && canProceed) {
			hasSave = true;
			return true;
		} else if (hasRewardA && !hasRewardB && !canProceed && !blocked) {
			return true;
		} else if (hasRewardA && hasRewardB && penaltyActive && !canProceed && !blocked) {
			return true;
		} else if (hasRewardA && hasRewardB && bonusActive && !canProceed && !blocked) {
			return true;
		} else if (currentLevel2 == bonusValues[0] && dealAccepted && !canProceed && !blocked) {
			return true;
		}
        return false;
    }
	
	private void restartStage() {
		// The outcome must be read before clearSprites, because clearSprites resets hasRewardA,
		// hasRewardB and currentLevel2, which this check depends on.
		boolean gameFinished = isOutcomeFinal();
		initialScore = -1;
		exitTimer = anchorY;
		clearSprites();
		currentLevel2 = -1;
		System.gc();
		if (gameFinished) {
			bulletCount = 0;
			setSubState(10);
	    } else {
	    	drawResultPanelReset();
	    	setState(12);
		}
		lastKey = -1;
		needsRedraw = true;
        firstOffer = false;
		bonusActive = false;
		penaltyActive = false;
		cheatKeyOne = false;
		cheatKeyTwo = false;
		cheatKeyThree = false;
	}

	private void clearSprites() {
		backgroundImage2 = null;
		bannerSprite = null;
		bonusPanelSprite = null;
		altSprite = null;
		animStep = 0;
		active2 = true;
		slideY = -65;
		frameTicks = 0;
		cheatChecked = false;
		bossHp = 0; 
		buttonHold = 0;
		fadeDone = false;
		mapLayer = null;
		cbSprite = null;
		bonusPanelSprite = null; 
		digitSprite = null;
		panelSprite = null; 
		cellBackSprite = null;
		// keep the shared sprites while the outcome screen is still to come
		if (!isOutcomeFinal()) {
			backdropSprite = null;
			dSprite = null;
			bannerMenu = null;
			cellSprite = null;
			backgroundSprite = null;
			abSprite.setFrame(1);
		}
		// The reward flags are cleared only after the isOutcomeFinal check above has read them, so
		// that check sees the same state as the one in restartStage.
		hasRewardA = false; 
		hasRewardB = false;
		lineSpacing = 12;
		currentLevel2 = -1;
		resetPanel();  
		messagePending = false;
        finished = false;
	} 
	
	private void drawResultPanel(Graphics graphics) {
		graphics.setColor(0xFFEDDDBF);
		graphics.drawRect(38, 84, 163, 153);
		graphics.setColor(0xFF927749);
		graphics.drawRect(39, 85, 161, 151);
		graphics.setColor(0x00);
		graphics.fillRect(40, 86, 160, 150);
		cbSprite.drawFrame(graphics, animFrame3, 120 + enemyCount2, 160 + lineSpacing, 0, 0, 0);
		if(animFrame3 == 7 && energy > 0) {
			int val = itemIndexGrid[cursorRow][cursorCol] - 1;
			if(subState == 9) {
				val = inputRow - 1;
				if(bonusActive) {
					// In bonus mode the overlay frame is picked from the 4-wide grid of
					// bonusStockA rows by bestScore columns.
					val = bonusStockA * 4 + bestScore;
				}
				if(penaltyActive) {
					val = dealt ? 0 : 1;
				}
			}
			cbSprite.drawFrame(graphics, 96 + val, 120 + enemyCount2, 160 + lineSpacing, 0, 0, 0);
		} 
		 
		if(animFrame3 == 10) { 
			String labelToDraw = formatPrice();
			int idx;
			if(subState != 9) {
				drawItemBackground(graphics, itemPrices[itemIndexGrid[cursorRow][cursorCol] - 1], 0);
				idx = currentItemIndex;
				// track depends on the value class of the opened item
				if(itemPrices[itemIndexGrid[cursorRow][cursorCol] - 1] <= 1) {
					if(altLabelIndex != 16) {
						playTrack(16);
						altLabelIndex = 16;
					}
				} else if(itemPrices[itemIndexGrid[cursorRow][cursorCol] - 1] < 13) { 
					if(altLabelIndex != 4) {
						playTrack(4);
						altLabelIndex = 4;
					}
				} else if(itemPrices[itemIndexGrid[cursorRow][cursorCol] - 1] < 22) { 
					if(altLabelIndex != 5) {
						playTrack(5);
						altLabelIndex = 5;
					}
				} else {
					if(altLabelIndex != 15) {
						playTrack(15);
						altLabelIndex = 15;
					}
				}
			} else {
				drawItemBackground(graphics, currentLevel2, 0);
				idx = currentLevel2;
                if(canProceed) {
                    if(altLabelIndex != 16) {
						playTrack(16);
						altLabelIndex = 16;
					}
				} else {
					if(altLabelIndex != 15) {
						playTrack(15);
						altLabelIndex = 15;
					}
				}     
			}
			if(messagePending) {
				String message = creditsShown ? messages[225] : messages[226];
				// The text is centred on x = 125: a 40-pixel-wide string starts at 105.
				textX = 125 - (font.stringWidth(message) >> 1);
				font.drawString(graphics, message, textX, textY);
			} else if(altLabelIndexTable[idx] != -1) {
				labelToDraw = messages[altLabelIndexTable[idx]];
				textX = 125 - (font.stringWidth(labelToDraw) >> 1);
			}
			cellSprite.stringWidth(labelToDraw);
			// At frame 10 the label shows only through a 5-pixel-high strip, so just a slice of it
			// is drawn.
			graphics.setClip(0, 0 + (166 + lineSpacing), 240, 5);
			if(!messagePending) { 
				font.drawString(graphics, labelToDraw, textX, textY);
			}
			graphics.setClip(0, 0, 240, 320);
 		} else if(animFrame3 > 10) {
			String labelToDraw = formatPrice();
            int idx;
			if(subState != 9) {
				drawItemBackground(graphics, itemPrices[itemIndexGrid[cursorRow][cursorCol] - 1], 1);
				idx = currentItemIndex;
			} else {
				drawItemBackground(graphics, currentLevel2, 1);
                idx = currentLevel2;
            }

			if(messagePending) {
				String message = creditsShown ? messages[225] : messages[226];
				textX = 125 - (font.stringWidth(message) >> 1);
				font.drawString(graphics, message, textX, textY);
			} else if(altLabelIndexTable[idx] != -1) {
				labelToDraw = messages[altLabelIndexTable[idx]];
				textX = 125 - (font.stringWidth(labelToDraw) >> 1);
			}
			cellSprite.stringWidth(labelToDraw);
			if(!messagePending) { 
				font.drawString(graphics, labelToDraw, textX, textY);
			}
		}
		// This branch covers only animFrame3 above 11. In sub-state 2, after more than 14 ticks
		// the reveal restarts from frame 0 and selectTile runs.
		if(animFrame3 >= 11 && animFrame3 != 11) {
			if(subState == 9) {
				if(frameTicks++ > 1) {
					fadeDone = false;
					return;
				}
			} else if (frameTicks++ > 14 && subState == 2) {
				animFrame3 = 0; 
				bossHp = 0;
				fadeDone = false;
				selectTile();
			}
		} else if(frameTicks++ >= 0) {
			// Each pass either counts down the hold time in energy or, once it reaches 0, advances
			// animFrame3. Frame 7 holds for cellSize passes, frame 11 for cellSpacing passes, and
			// frames 8 to 10 for cheatFlagB passes.
			frameTicks = 0;
			if(energy > 0) {
				energy--;
			} else {
				animFrame3++;
				if(animFrame3 == 7) {
					energy = cellSize;	
				} else if(animFrame3 == 11) {
					energy = cellSpacing;
				} else if(animFrame3 >= 8) {
					energy = cheatFlagB;
				}
			} 
			// bossHp rises 0, 26, 52, 78 over three passes and then stays at 78.
			if(bossHp < 78) {
				bossHp += 26;
				return;
			}
		}
	}
	
	private String formatPrice() {
		int val;
		String labelToDraw;
		if(subState != 9) {
			labelToDraw = formatValue(itemPrices[itemIndexGrid[cursorRow][cursorCol] - 1]);
		} else {
			if(bonusActive) {
				if(bestScore2 != 0) {
					// priceTable holds whole units here; multiplying by 100 and dividing again
					// gives "$" plus the table value, while a table value of 0 gives "0 P".
					val = priceTable[bestScore2] * 100; 
					labelToDraw =  (val < 100) ? (val + " P") : ("$" + (val/100));
				} else {  
					val = priceTable[bestScore2]; 
					labelToDraw =   (val + "C");
				} 
			} else if(caseLinks[currentLevel2] != -1) {
                val = cardScores[Math.abs(currentLevel2)] * 100; 
				labelToDraw =  (val < 100) ? (val + "C") : ("$" + (val/100));
			} else {
                val = cardScores[Math.abs(currentLevel2)]; 
				labelToDraw = (val + "C");
			}
			labelToDraw = addThousandsSeparators(labelToDraw);
		}  
		textX = 125 - (font.stringWidth(labelToDraw) >> 1);
		return labelToDraw;
	}
	
	private void drawItemBackground(Graphics graphics, int idx, int isBonus) {
		if(idx >= 22) {
			graphics.setColor(0x30FF25);
		} else if(idx >= 13) {
			graphics.setColor(0xFF2577);
		} else {
			graphics.setColor(0x4970DB);
		}
		graphics.fillRect(79, 153, 92, 22);
	}

	private void loadResources() {
		loadOffsetTable("/igms");
		alphabetSprite = createSpriteNoFlag(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1:");
		clearResourceTable();
		// The timestamp is taken after the offset table has been loaded and cleared, so loading
		// time is not counted.
		frameStartMs = System.currentTimeMillis();
	}
	
	private void drawTitleMenu(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
        String curStr;
		if(alphabetSprite == null) {
			loadResources();
		}
		fillBlack(graphics);
		drawSplash(graphics);
		// menu entries are the message strings 15..19
		int idx = 15;
		int i = 0;
		while (idx <= 19) {
			curStr = messages[idx];
			if(idx == 16) {
				if(musicPlaying) {
					curStr = curStr + " " + messages[11];
				} else {
					curStr = curStr + " " + messages[12];
				}
			}
			int labelWidth = font.stringWidth(curStr);
			int captionX = 120 - (labelWidth >> 1);
			// Entries sit 36 pixels apart: i = 0 is drawn at y = 73 and i = 4 at y = 217.
			int cursorY = 160 - (2 - i) * 36 - 15;
			font.drawString(graphics, curStr, captionX, cursorY);
			// exitTimer holds the message index of the highlighted entry. The two selector marks
			// are mirrored with transform 1.
			if(exitTimer == idx) {
				font.drawPart(graphics, 1, 0, captionX - 8 - selectorGap - 3, cursorY, 0, 0, 0);
				font.drawPart(graphics, 1, 0, captionX + labelWidth + 8 + selectorGap + 3, cursorY, 1, 0, 0);
				tickAnimation(5);
			}
			idx++;
			i++;
		}
		drawLevelLabels(graphics, 34, 40);
		needsRedraw = true;
	}
	
	private void handleMenuKey() {
		switch (lastKey) {
		case 3:
		case 13:
			// The selection wraps from 15 to 19 here, and from 19 to 15 in the opposite direction
			// below.
			exitTimer--;
			if(exitTimer < 15) {
				exitTimer = 19;
			}
			needsRedraw = true;
			return;
		case 6:
		case 17:
		case 18:
			activateMenuItem();
			needsRedraw = true;
			break;
		case 9:
		case 14:
			exitTimer++;
			if(exitTimer > 19) {
				exitTimer = 15;
			}
			needsRedraw = true;
			return;
		default:
			break;
		}
	}

	private void activateMenuItem() {
		switch (exitTimer) {
		case 15:
			firstFrame2=true;
			if(bonusEarned) {
				nextState = 9;
				playTrack(8);
				break;
			}
			if(initialScore != 2 && initialScore != 52) {
				animating = true;
			}
			setSubState(bestScore3);
			break; 
		case 16:
			musicPlaying = !musicPlaying;
			if(!musicPlaying) {
				stopSound();
			}
			if(bonusEarned) {
				playTrack(8);
			}
			break; 
		case 17:
			firstFrame2=true;
			exitTimer = 0;
			nextState = 24;
			if(bonusEarned) {
				playTrack(8);
			}
			break;
		case 18:
			if(bonusEarned) {
				nextState = 23;
				playTrack(8);
				break;
			}
			subState = 6;
			break; 
		case 19:
			nextState = 17;
			if(bonusEarned) {
				playTrack(8);
			}
			break; 
		default:
			break;
		}
        // This also covers case 18 without a bonus, which sets subState to 6.
        if (subState > 1) {
            playTrack(8);
        }
	}
	
	private void drawHelpScreen(Graphics graphics) {
		fillBlack(graphics);
		String controlHelp = messages[21];
		font.drawString(graphics, controlHelp, 120 - (font.stringWidth(controlHelp) >> 1), 153);
		drawLevelLabels(graphics, 41, 42);
	} 
	
	private void handleAfterAction() {
		if (lastKey == 18) {
			initialScore = -1;
			subState = 0;
			exitTimer = anchorY; 
			// The combo count restarts below zero, at -10.
			comboCount3 = -10;
			setState(21);
			bonusEarned = false;
			bonusAvailable = false;
			lifeCount = 1;
            clearSprites();
			needsRedraw = true;
			return;
		}
		if (lastKey == 19) {
			if (bonusEarned) {				
				nextState = 22;
			}  else {	 				
 				subState = 5;
			}
			needsRedraw = true;
		}
	}
	
	private void showMessage(int stringIndex, String extraText, int boxWidth, int scrollStart) {
		wrappedText = null;
		if(stringIndex != -1) {
            String text = new StringBuffer().append(messages[stringIndex]).append(extraText).toString();
			if(stringIndex >= 68 && stringIndex <= 71) {
				text = replaceText(text, "%S", defaultName);
			} else if(stringIndex == 234) {
                String labelToDraw = addThousandsSeparators(formatAmount(bet));	
	            // A bet of exactly 50 gets ".50" appended to its amount.
	            if(bet == 50) {
			        labelToDraw = labelToDraw + "." + bet;
		        } 
		        text = replaceText(text, "%S", labelToDraw);
            }
			// The wrap width is 6 pixels narrower than the box to leave a margin.
			wrappedText = dialogSprite.wrapText(text, boxWidth - 6);
		} else {
			wrappedText = dialogSprite.wrapText(extraText, boxWidth - 6);
		}
		// A scrollStart of -1 shows every wrapped line.
		lineCount = (scrollStart == -1) ? wrappedText.length : scrollStart;
		firstLine = 0;
		// The box grows upward: panelY + frameH is always 83, so the bottom edge stays put. With 3
		// lines, frameH = 60 and panelY = 23.
		int frameH = lineCount * 17 + 9;
		panelX = 120 - (boxWidth >> 1);
		panelY = 85 - frameH + 1 - 3;
		panelWidth = boxWidth; 
		panelHeight = frameH;
		score = 0;
        frameTimer = 0;
		frameTicks = 0;
		animating = true;
	}

	private void drawPanel(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		if(bossFight || bossDefeated) { 
			drawPanelHeader(graphics);
		}
		graphics.setClip(0, 0, 240, 320);
		drawPanelFrame(graphics, x, y, width, height);
		drawTextList(graphics, wrappedText, x, y, width, height);
	}

	private void drawTextBlock(Graphics graphics, String[] text, int x, int y, int width, int height) {
		drawPanelFrame(graphics, x, y, width, height);
		drawTextList(graphics, text, x, y, width, height);
	}
 
	private void drawPanelFrame(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		int w = dSprite.moduleWidth(0);
        int h = dSprite.moduleHeight(1);
        int y1 = y + dSprite.moduleHeight(0);
		int x1 = x;
        int xEnd = dSprite.moduleWidth(1);
		graphics.setClip(0, 0, 240, 320);
		// top edge
        graphics.setClip(x + 6, y, width - 12, height);
		int x2 = x1 + width;
		for (; x1 < x2; x1 += w) {
			dSprite.drawPart(graphics, 0, 0, x1, y, 0, 0, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		// side edges with white fill between them
		int y2 = y1 + height;
		// The side strips stop 6 pixels above the bottom so the lower corners stay clear.
		graphics.setClip(x, y, width, height - 6);
		for (; y1 < y2; y1 += h) {
			dSprite.drawPart(graphics, 0, 1, x, y1, 0, 0, 0);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(x + xEnd, y1, width - xEnd, h);
			dSprite.drawPart(graphics, 0, 1, x + width, y1, 1, 0, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		// corners
		graphics.setClip(x, y, width, height);
		dSprite.drawPart(graphics, 0, 2, x, y, 0, 0, 0);
        dSprite.drawPart(graphics, 0, 2, x + width, y, 1, 0, 0);
		dSprite.drawPart(graphics, 0, 2, x, y + height, 2, 0, 0);
 		dSprite.drawPart(graphics, 0, 2, x + width, y + height, 3, 0, 0);
		graphics.setClip(0, 0, 240, 320);
		// bottom edge
		graphics.setClip(x + 6, y, width - 12, height);
		int xBottomEnd = x + width;
		for (int xb = x; xb < xBottomEnd; xb += w) {
			dSprite.drawPart(graphics, 0, 0, xb, y + height, 2, 0, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		// Sub-states 0, 4, 7 and 9 draw banner frame 0 at x = 94, sub-state 10 draws frame 1 at x
		// = 50, and every other sub-state draws no banner.
		if(subState != 0 && subState != 4 && subState != 7) {
			if(subState == 10) {
				bannerMenu.drawPart(graphics, 0, 1, 50, y + height - 2, 0, 0, 0);
				return;
			}
			if(subState == 9) {
				bannerMenu.drawPart(graphics, 0, 0, 94, y + height - 2, 0, 0, 0);
			}
			return;
		}
		bannerMenu.drawPart(graphics, 0, 0, 94, y + height - 2, 0, 0, 0);
	}
	
	private void drawTextList(Graphics graphics, String[] text, int x, int y, int width, int height) {
		y += 6;
		for (int i = firstLine; i < firstLine + lineCount; i++) {
			// lineCount may exceed the number of wrapped lines; indexes past the end are skipped.
			// The 17-pixel step matches the per-line height used in showMessage.
			if(i < text.length) {
				dialogSprite.drawString(graphics, text[i], 120 - (dialogSprite.stringWidth(text[i]) >> 1), y);
		    	y += 17;
			}
		}
	}

	private String pickRandomHint() {
		if (actionHeld && !hasLost) {
			// The remainder keeps its sign and is smaller than 5 in magnitude, so abs gives 0 to
			// 4.
			return messages[87 + Math.abs(random.nextInt() % 5)];
		}
		if (hasLost && !actionHeld) {
			return messages[92 + Math.abs(random.nextInt() % 4)];
		}
		if(!caseOpened[25] && currentLevel2 != 25 || currentLevel2 == 25 && caseOpened[25]) {
			return messages[96 + Math.abs(random.nextInt() % 4)];
		}
		if(caseOpened[25] && currentLevel2 != 25 || caseOpened[24] || caseOpened[23] 
				|| caseOpened[22] || caseOpened[21]) { 
			if(!caseOpened[25] && currentLevel2 != 25 || !caseOpened[24] || !caseOpened[23] 
					|| !caseOpened[22] || !caseOpened[21]) {
				// never repeat the previous hint of this group
				int val;
				// This rerolls until the pick differs from the last hint of this group, so the
				// same hint never appears twice in a row. Starting from 0, the first pick is 1 or
				// 2.
				while ((val = Math.abs(random.nextInt()) % 3) == lastRandomA) {}
                lastRandomA = val;
				return messages[106 + lastRandomA];
			}
			return messages[103 + Math.abs(random.nextInt() % 3)];
		}
		return messages[100 + Math.abs(random.nextInt() % 3)];
	}

	private String pickLoseMessage() {
		if(!dealAccepted) {
			int item = countRemaining() + 1;
			if(item == 2) {
				return messages[125 + Math.abs(random.nextInt() % 3)];
			}
			if(!caseOpened[25]) {
				return messages[131 + Math.abs(random.nextInt() % 3)];
			}
			if(item == 5 && hasSingleRemaining()) {
				return messages[128 + Math.abs(random.nextInt() % 2)];
			}
			int val;
			// As with the hints, this rerolls so that none of the four lose messages repeats back
			// to back.
			while ((val = Math.abs(random.nextInt()) % 4) == enemyCount) {}
			enemyCount = val;
			return messages[134 + enemyCount];
		}
		if(!caseOpened[25] && currentLevel2 != 25 || currentLevel2 == 25 && caseOpened[25]) {
			return messages[123 + Math.abs(random.nextInt() % 2)];
		}
		return messages[120 + Math.abs(random.nextInt() % 3)];
	}
	
	private boolean hasSingleRemaining() { 
		int count = 0;
		// This is true when exactly one of the items 21, 22 and 23 is still unopened.
		for (int cur = 21; cur < 24; cur++) {
			if(!caseOpened[cur]) {
				count++;
            }
		}
		if(count == 1) {
			return true;
		}
		return false;
	}
	
	public final void renderFrame(Graphics graphics) {
		// This is set on every frame, so repainting continues while any of these intro states is
		// running.
		needsRedraw = true;
		switch (bulletCount) {
		case 0:
			loadOffsetTable("/c");
            bgLayer = createSpriteNoFlag(0, 0, null);
			if(backgroundSprite == null) {
				backgroundSprite = createSpriteNoFlag(1, 0, null);
			}
			clearResourceTable();
			if(hasSave) {
				ammo = -100;
				showMessage(227, "", 204, -1);
				bulletCount = 1;
				active2 = true;
			} else {
				backgroundSprite.setFramePosition(0, 120, 160);
				ammo = 162;
				bulletCount=3;
				active2 = false;
			}
			animating = false;
			break;
		case 1:
			// With a saved game, ammo climbs 20 per frame from -100 and passes 162 after 14 steps.
			// It is then clamped to 162 before the slide-in starts.
			if(ammo < 162) {
				ammo+=20;
				break;
			}
			ammo = 162;
			bulletCount = 2;
			break;
		case 2:
			if(active2) {
				// From the -65 set by clearSprites, the panel reaches 30 after 10 frames. It is
				// clamped there, and only then does the intro finish at state 5.
				slideY+=10;
				if(slideY >= 30) {
					slideY = 30;
					active2 = false;
					firstFrame2 = false;
					bulletCount = 5;
				}
			}
			break;
		// Without a save, states 3 and 4 each last one frame before reaching state 5.
		case 3:	
			bulletCount=4;
			break;
		case 4:
			bulletCount=5;	
			break; 
		default:
			break;
		}  
		paintScene(graphics);
	}
}
