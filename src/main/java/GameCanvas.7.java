import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public boolean active = true;
    public boolean paused2;
    public static boolean needsRedraw = true;
    public static boolean exitRequested2;
    public static int lastKey = -1;
    public static int scrollOffset = -500;
    public static final int[] offsetsC = new int[]{0, 0, 0};
    public static final int[] playerTimers = new int[]{0, 0, 0};
    public static final int[] maxAmmo = new int[]{5, 5, 5};
    public static int frameCounter;
    public boolean firstFrame2 = true;
    private int animPhase = 1;
    public Sprite mainSprite;
    public static int mode;
    public static int ammo2;
    public int lineSpacing = 12;
    private static String[] aboutLines;
    public static final int[] menuLevelIds;
    public static final int[] shopItemIds;
    public static int arrowOffset;
    public static boolean arrowDirection;
    public int anchorY;
    public static int counter;
    public boolean canScrollUp;
    public boolean canScrollDown;
    private static int bottomBarY;
    public String[] labelsCache;
    public int heroFrame;
    public int rightEdge;
    public static int[] highScores;
    public static String playerName;
    private boolean fromSaved;
    private int[] boardCells;
    private int maxA;
    private int minA;
    private int maxB;
    private int minB;
    private String defaultName;
    public static long animationStart;
    public static int caseTotal;
    public boolean bonusEarned;
    public int cellTop;
    public int cellWidth;
    public int cellHeight;
    public int alarmFrame;
    public int lives;
    public int cursorFrame;
    public int barIndex;
    public static String[] messages;
    public static long keyPressTime;
    public static int nextState;
    public static int subState;
    public static boolean musicPlaying;
    public static int frameTicks;
    public int exitTimer;
    public static Sprite font;
    public static final String appVersion;
    private boolean firstFrame;
    private boolean hasLoadedTiles;
    private Sprite alphabetSprite;
    private Sprite digitFontA;
    private static byte animDirY;
    public static final int maxItems;
    public static int bonusStockA;
    public static int bestScore;
    public static int bestScore2;
    public static int pageState;
    public static int digitPos;
    public static int betTotal;

    public final void drawMenuList(Graphics g) {
        fillBlack(g);
        String aboutString = null;
        drawCenteredText(g, messages[7], 2);
        int yPos2 = 61;
        for(int i = counter; i < counter + 11; ++i) {
            aboutString = null;
            if (i == 1) {
                aboutString = new StringBuffer().append(aboutLines[i]).append(appVersion).toString();
            } else {
                aboutString = aboutLines[i];
            }

            // "^" marks a blank line: nothing is drawn, but the row still takes 18 pixels.
            if (!aboutString.equals("^")) {
                font.drawText(g, aboutString, 0, yPos2, 240, 320, 15, 17);
            }

            yPos2 += 18;
            // This stops at the last line when the final page is short.
            if (i + 1 >= aboutLines.length) {
                break;
            }
        }

        canScrollUp = true;
        canScrollDown = true;
        if (counter <= 0) {
            canScrollUp = false;
        }

        if (counter + 11 >= aboutLines.length) {
            canScrollDown = false;
        }

        g.setColor(16777215);
        drawStripedLine(g, 125, 295, 125, 295, 10, canScrollDown, canScrollUp, 4);
        if (this.hasLoadedTiles) {
            drawLevelLabels(g, 36, 40);
        } else {
            drawLevelLabels(g, 40, 35);
        }

    }

    private void handleListKeys() {
        switch (lastKey) {
            case 5:
            case 15:
                if (canScrollUp) {
                    if (counter >= 0) {
                        // Paging moves 11 lines, the same as the page size.
                        counter -= 11;
                    }

                    needsRedraw = true;
                }
                break;
            case 7:
            case 16:
                if (canScrollDown) {
                    counter += 11;
                    needsRedraw = true;
                }
                break;
            case 18:
                if (this.firstFrame) {
                    if (this.hasLoadedTiles) {
                        this.hasLoadedTiles = false;
                        setState(14);
                        keyPressTime = System.currentTimeMillis();
                    }
                } else {
                    setState(8);
                }
                break;
            case 19:
                if (!this.hasLoadedTiles) {
                    setState(8);
                }

                needsRedraw = true;
        }

        // The key is consumed here so that one press acts only once.
        lastKey = -1;
    }

    private void drawSecondaryMenu(Graphics g) {
        int menuId;
        if (this.firstFrame2) {
            this.firstFrame2 = false;
            fillBlack(g);
            drawSplash(g);
            drawCenteredText(g, messages[5], 2);
            drawLevelLabels(g, 34, 35);
        }

        int yPos2 = computeRowY(0, 2);
        // After the first frame, only this band holding the two rows and their arrows is cleared
        // and repainted. The clip is then restored to the full 240x320 screen.
        g.setClip(24, yPos2 - 6, 192, 54);
        fillBlack(g);
        drawSplash(g);
        g.setClip(0, 0, 240, 320);
        for(menuId = 9; menuId < 11; ++menuId) {
            int fontWidth = 0;
            String text = null;
            if (menuId != 9) {
                // Rows are numbered 9 and 10 to match this menu's exitTimer values, so menuId - 9
                // indexes menuLevelIds.
                text = messages[menuLevelIds[menuId - 9]];
                fontWidth = font.stringWidth(messages[menuLevelIds[menuId - 9]]);
            } else {
                // Row 9 appends the music state: messages[11] when on and messages[12] when off.
                fontWidth = font.stringWidth(new StringBuffer()
                        .append(messages[menuLevelIds[menuId - 9]])
                        .append(" ")
                        .append(musicPlaying ? messages[11] : messages[12]).toString());
                text = new StringBuffer().append(messages[menuLevelIds[menuId - 9]]).append(" ").append(musicPlaying ? messages[11] : messages[12]).toString();
            }

            font.drawString(g, text, 120 - (fontWidth >> 1), yPos2);
            if (this.exitTimer == menuId) {
                // Shifts bind looser than subtraction, so this is (240 - fontWidth) / 2, the
                // text's left edge. The arrows sit 16 pixels outside each edge.
                this.drawSelectionArrows(g, 0, (240 - fontWidth >> 1) - 16, yPos2, (240 + fontWidth >> 1) + 16);
            }

            yPos2 = computeRowY(menuId + 1 - 9, 2);
        }

        tickAnimation(5);
        // Repainting on every frame keeps the arrow animation running.
        needsRedraw = true;
    }

    private void handleToggleKeys() {
        if (lastKey != 6 && lastKey != 18 && lastKey != 17) {
            if (lastKey == 19) {
                setState(8);
                // Going back restores the selection kept in anchorY.
                exitTimer = this.anchorY;
            } else if (lastKey == 3 || lastKey == 9 || lastKey == 14 || lastKey == 13) {
                if (exitTimer == 9) {
                    exitTimer = 10;
                } else if (exitTimer == 10) {
                    exitTimer = 9;
                }
            }
        } else if (exitTimer == 9) {
            musicPlaying = !musicPlaying;
            if (musicPlaying) {
                playTrack(8);
            } else {
                stopTrack();
            }
        } else if (exitTimer == 10) {
            setState(29);
            // Leaving through row 10 re-applies the music setting before moving to state 29.
            if (musicPlaying) {
                playTrack(8);
            } else {
                stopTrack();
            }
        }

    }

    private void drawResetScreen(Graphics g) {
        fillBlack(g);
        drawLevelLabels(g, 40, 40);
        font.drawText(g, messages[50], 0, 278, 240, 0, 15, 3);
        ++frameTicks;
        // Counting from 0, frames 1 and 2 only show the message. The reset runs on both frame 3
        // and frame 4, and frame 5 moves to state 27. frameTicks is not cleared in this method.
        if (frameTicks <= 2) {
            needsRedraw = true;
        } else {
            if (frameTicks > 4) {
                setState(27);
                exitTimer = 10;
            } else if (frameTicks > 2) {
                // This clears the player profile, the four records, the total and the 20 board
                // cells, then writes both stores.
                this.defaultName = "XXX";
                playerName = "";
                this.fromSaved = false;
                maxA = 0;
                minA = 0;
                maxB = 0;
                minB = 0;
                animationStart = 0L;
                caseTotal = 0;

                int i;
                for(i = 0; i < 20; ++i) {
                    // -1 is the empty-slot mark that drawScoreGraph stops at.
                    highScores[i] = -1;
                }

                for(i = 0; i < 20; ++i) {
                    this.boardCells[i] = 0;
                }

                persistGame(true);
                persistScores(true);
            }

            needsRedraw = true;
        }
    }

    private void drawCenteredMessage(Graphics g) {
        fillBlack(g);
        drawSplash(g);
        String textMessage = messages[21];
        int centerX = 240 - font.stringWidth(textMessage) >> 1;
        font.drawString(g, textMessage, centerX, 152);
        drawLevelLabels(g, 41, 42);
    }

    private void handleConfirmKeys() {
        if (lastKey == 18) {
            setState(28);
            needsRedraw = true;
            playTrack(8);
        } else if (lastKey == 19) {
            setState(27);
            exitTimer = 10;
            playTrack(-1);
            needsRedraw = true;
        }

    }

    private void drawPrimaryMenu(Graphics g) {
        int menuId;
        if (this.firstFrame2) {
            this.firstFrame2 = false;
            fillBlack(g);
            drawSplash(g);
            drawCenteredText(g, messages[6], 2);
            drawLevelLabels(g, 34, 35);
        }

        int yPos2 = computeRowY(0, 2);
        // This is the same partial repaint as the secondary menu, over the band holding rows 0 and
        // 1.
        g.setClip(30, yPos2, 180, 48);
        fillBlack(g);
        drawSplash(g);
        g.setClip(0, 0, 240, 320);
        for(menuId = 0; menuId < 2; ++menuId) {
            int fontWidth = 0;
            String text = null;
            text = messages[shopItemIds[menuId]];
            fontWidth = font.stringWidth(messages[shopItemIds[menuId]]);
            font.drawString(g, text, 120 - (fontWidth >> 1), yPos2);
            if (this.exitTimer == menuId) {
                this.drawSelectionArrows(g, 0, (240 - fontWidth >> 1) - 16, yPos2, (240 + fontWidth >> 1) + 16);
            }

            yPos2 = computeRowY(menuId + 1, 2);
        }

        tickAnimation(5);
        needsRedraw = true;
    }

    private int computeRowY(int rowIndex, int totalRows) {
        // This centres totalRows rows at a 24-pixel pitch around y = 160. With 2 rows the rows
        // start at 139 and 163; with 3 rows the first starts at 127.
        return totalRows % 2 == 1 ? 160 - ((totalRows >> 1) - rowIndex) * 24 - 9 : 160 - ((totalRows >> 1) - rowIndex) * 24 + 3;
    }

    private void drawSelectionArrows(Graphics g, int menuId, int x1, int y, int x2) {
        // arrowOffset pushes both arrows outward by the same amount, and menuId picks the frame
        // and which arrow is mirrored.
        font.drawFrame(g, 1, menuId, x1 - arrowOffset, y, menuId == 1 ? 1 : 0, 0, 0);
        font.drawFrame(g, 1, menuId, x2 + arrowOffset, y, menuId == 1 ? 0 : 1, 0, 0);
    }

    private void tickAnimation(int frames) {
        // frameTicks is also the step counter of drawResetScreen. Because of the post-increment,
        // the arrows move once every frames + 2 calls, so with 5 that is every 7th call.
        // arrowOffset bounces 0, 2, 4, 2, 0.
        if (frameTicks++ > frames) {
            frameTicks = 0;
            if (arrowDirection) {
                arrowOffset -= 2;
                if (arrowOffset <= 0) {
                    arrowDirection = false;
                }
            } else {
                arrowOffset += 2;
                if (arrowOffset >= 4) {
                    arrowDirection = true;
                }
            }
        }

    }

    private void handleSelectKeys() {
        if (lastKey != 3 && lastKey != 9 && lastKey != 13 && lastKey != 14) {
            if (lastKey != 6 && lastKey != 17 && lastKey != 18) {
                if (lastKey == 19) {
                    if (subState == 5) {
                        setState(10);
                        exitTimer = 17;
                        subState = 5;
                    } else if (this.bonusEarned) {
                        exitTimer = 17;
                        setState(22);
                    } else {
                        setState(8);
                        exitTimer = this.anchorY;
                    }

                    playTrack(-1);
                }
            } else {
                if (exitTimer == 0) {
                    nextState = 25;
                    this.labelsCache = null;
                } else {
                    nextState = 26;
                }

                playTrack(8);
            }
        } else if (exitTimer == 0) {
            exitTimer = 1;
        } else if (exitTimer == 1) {
            exitTimer = 0;
        }

    }

    private void drawHelpPage(Graphics g) {
        fillBlack(g);
        drawSplash(g);
        drawCenteredText(g, messages[13], 2);
        // The page shows as "[n/16]", with n counting from 1.
        String footer = new StringBuffer().append("[").append(exitTimer + 1).append("/").append(16).append("]").toString();
        int centerX = 120 - (font.stringWidth(footer) >> 1);
        font.drawString(g, footer, centerX, 35);
        this.drawSelectionArrows(g, 1, 64, 2, 176);
        tickAnimation(5);
        String helpText = null;
        // The wrapped lines stay cached until moveSelection or leaving the help clears
        // labelsCache, so wrapping runs once per page.
        if (this.labelsCache == null) {
            this.labelsCache = font.wrapText(messages[bottomBarY], 240);
        }

        // Messages 214-219 come in pairs, and each pair shares a subheading from 229, 230 or 231.
        if (bottomBarY == 214 || bottomBarY == 215) {
            helpText = messages[229];
        }

        if (bottomBarY == 216 || bottomBarY == 217) {
            helpText = messages[230];
        }

        if (bottomBarY == 218 || bottomBarY == 219) {
            helpText = messages[231];
        }

        if (helpText != null) {
            centerX = 120 - (font.stringWidth(helpText) >> 1);
            font.drawString(g, helpText, centerX, 66);
        }

        int[] footerY = new int[]{0, 33, 240, 260};
        this.drawTextLines(g, this.labelsCache, footerY, 15, 3, 12, font, true);
        drawLevelLabels(g, 36, 35);
        needsRedraw = true;
    }

    private void handleNavKeys() {
        if (lastKey != 18 && lastKey != 7 && lastKey != 16 && lastKey != 17 && lastKey != 6) {
            if (lastKey == 5 || lastKey == 15) {
                this.moveSelection(-1);
            } else if (lastKey == 19) {
                setState(24);
                this.labelsCache = null;
                exitTimer = 0;
                this.heroFrame = 0;
                bottomBarY = 184;
            } else if (lastKey == 9 || lastKey == 14) {
                // 12 matches the visible line count drawHelpPage passes to drawTextLines, so
                // scrolling stops once the last line is on screen.
                if (this.heroFrame + 12 < this.labelsCache.length) {
                    ++this.heroFrame;
                }
            } else if ((lastKey == 3 || lastKey == 13) && this.heroFrame > 0) {
                --this.heroFrame;
            }
        } else {
            this.moveSelection(1);
        }

    }

    private void moveSelection(int delta) {
        // Dropping the cache makes drawHelpPage wrap the new page's text. heroFrame is reset below
        // so the new page opens at its top line.
        this.labelsCache = null;
        exitTimer += delta;
        // The 16 help pages wrap both ways: 15 + 1 gives 0, and 0 - 1 gives 15.
        if (exitTimer >= 16) {
            exitTimer = 0;
        }

        if (exitTimer < 0) {
            exitTimer = 15;
        }

        if (exitTimer < 10) {
            // Pages 0-9 show messages 184-193 and pages 10-15 show 214-219; page 12, for example,
            // shows message 216.
            bottomBarY = 184 + exitTimer;
        } else if (exitTimer < 16) {
            bottomBarY = 214 + exitTimer - 10;
        }

        this.heroFrame = 0;
    }

    private void drawTextLines(Graphics g, String[] lines, int[] region, int fontSize, int lineSpacing, int maxVisibleLines, Sprite spriteFont, boolean centered) {
        int startX = region[0];
        int startY = region[1];
        int visibleCount = lines.length > maxVisibleLines ? maxVisibleLines : lines.length;
        if (visibleCount % 2 == 1) {
            // This centres the block vertically in region[3]. An odd count centres the middle
            // line, an even count centres the gap between the two middle lines. With 12 lines,
            // font 15 and spacing 3 in {0, 33, 240, 260}, the first line lands at 33 + 130 - 108 +
            // 1 = 56.
            startY += (region[3] >> 1) - ((visibleCount - 1) * (fontSize + lineSpacing) >> 1) - (fontSize >> 1);
        } else {
            startY += (region[3] >> 1) - (visibleCount * (fontSize + lineSpacing) >> 1) + (lineSpacing >> 1);
        }

        // Drawing starts at the scroll position heroFrame, so heroFrame + visibleCount must not
        // exceed lines.length.
        for(int i = this.heroFrame; i < this.heroFrame + visibleCount; ++i) {
            if (centered) {
                spriteFont.drawText(g, lines[i].trim(), startX, startY, region[2], region[3], fontSize, 17);
            } else {
                spriteFont.drawText(g, lines[i].trim(), startX, startY, region[2], region[3], fontSize, 20);
            }

            if (i + 1 > lines.length) {
                break;
            }

            startY += fontSize + lineSpacing;
        }

        // The down arrow shows while lines remain below; the up arrow (flag 2) shows while
        // scrolled away from the top.
        if (this.heroFrame + maxVisibleLines < lines.length) {
            font.drawFrame(g, 1, 4, 116, 305, 0, 0, 0);
        }

        if (this.heroFrame > 0) {
            font.drawFrame(g, 1, 4, 116, 304, 2, 0, 0);
        }

    }

    public final void drawKeypadHelp(Graphics g) {
        fillBlack(g);
        drawSplash(g);
        g.setColor(204, 204, 204);
        drawCenteredText(g, messages[14], 2);
        String text = messages[59];
        int titleWidth = font.stringWidth(text);
        int titleX = 240 - titleWidth >> 1;
        font.drawString(g, text, titleX, 39);
        g.drawLine(titleX, 58, titleX + titleWidth, 58);
        // drawKeyBox returns the row of its description, and each following row is placed 22
        // pixels lower. Keys 4 and 6 share one row.
        int rowY = drawKeyBox(g, "2", 109, 67, messages[54]) + 22;
        drawKeyBox(g, "4", 51, rowY, messages[55]);
        rowY = drawKeyBox(g, "6", 167, rowY, messages[56]) + 22;
        int y = drawKeyBox(g, "8", 109, rowY, messages[57]) + 40;
        int sectionWidth = font.stringWidth(messages[60]);
        int sectionX = 240 - sectionWidth >> 1;
        font.drawString(g, messages[60], sectionX, y);
        y += 18;
        g.drawLine(sectionX, y + 1, sectionX + sectionWidth, y + 1);
        y += 13;
        int firstWidth = font.stringWidth(messages[61]);
        int secondWidth = font.stringWidth(messages[62]);
        // The "5" box plus the wider of the two labels is centred in 218 pixels.
        int x = (218 - (firstWidth > secondWidth ? firstWidth : secondWidth) >> 1) - 3;
        drawKeyBox(g, "5", x, y, (String)null);
        x += 28;
        int textY = y + 11 - 18 - 1;
        font.drawString(g, messages[61], x, textY);
        textY += 21;
        font.drawString(g, messages[62], x, textY);
        drawLevelLabels(g, 40, 35);
    }

    private int drawKeyBox(Graphics g, String key, int x, int y, String desc) {
        g.setColor(136, 136, 136);
        g.drawRect(x - 1, y - 1, 24, 24);
        g.setColor(204, 204, 204);
        g.drawRect(x, y, 22, 22);
        int centerX = x + 11 - (font.stringWidth(key) >> 1);
        font.drawString(g, key, centerX, y + 11 - 9 + 2);
        if (desc != null) {
            // With a description, the returned y moves 28 pixels below the box; without one, it
            // stays at the box's own y.
            y += 28;
            centerX = x + 11 - (font.stringWidth(desc) >> 1);
            font.drawString(g, desc, centerX, y + 3);
        }

        return y;
    }

    private void handleBackKeys() {
        if (lastKey == 19) {
            setState(24);
            exitTimer = 1;
        }

    }

    private void drawStatsScreen(Graphics g) {
        fillBlack(g);
        String textMessage = null;
        int dialogWidth = 0;
        int centerX = 0;
        drawSplash(g);
        textMessage = messages[4];
        this.drawSelectionArrows(g, 1, 27, 9, 213);
        tickAnimation(5);
        drawCenteredText(g, textMessage, 9);
        textMessage = new StringBuffer().append(messages[24]).append(" ").append(messages[25]).append(" ").append(messages[32]).toString();
        centerX = 240 - font.stringWidth(textMessage) >> 1;
        font.drawString(g, textMessage, centerX, 40);
        textMessage = addThousandsSeparators(new StringBuffer().append("").append(animationStart).toString());
        if (caseTotal <= 9) {
            // caseTotal prints as a two-digit fraction after the point: 5 becomes ".05" and 42
            // becomes ".42".
            textMessage = new StringBuffer().append(textMessage).append(".0").append(caseTotal).toString();
        } else {
            textMessage = new StringBuffer().append(textMessage).append(".").append(caseTotal).toString();
        }

        textMessage = new StringBuffer().append("$").append(textMessage).toString();
        // Style 1 applies only to the amounts on this screen and is set back to 0 at the end of
        // the method.
        digitFontA.style = 1;
        centerX = 240 - digitFontA.stringWidth(textMessage) >> 1;
        digitFontA.drawString(g, textMessage, centerX, 64);
        textMessage = messages[26];
        textMessage = this.replaceText(textMessage, "%N", messages[33]);
        centerX = 240 - font.stringWidth(textMessage) >> 1;
        font.drawString(g, textMessage, centerX, 90);
        String textMessage2 = addThousandsSeparators(formatAmount(maxA));
        textMessage = textMessage2.substring(0, textMessage2.length());
        if (maxA == 50) {
            textMessage = new StringBuffer().append(textMessage).append(".").append(maxA).toString();
        }

        dialogWidth = digitFontA.stringWidth(textMessage);
        centerX = 240 - dialogWidth >> 1;
        digitFontA.drawString(g, textMessage, centerX, 114);
        textMessage = messages[27];
        textMessage = this.replaceText(textMessage, "%N", messages[33]);
        centerX = 240 - font.stringWidth(textMessage) >> 1;
        font.drawString(g, textMessage, centerX, 140);
        textMessage2 = addThousandsSeparators(formatAmount(minA));
        textMessage = textMessage2.substring(0, textMessage2.length());
        if (minA == 50) {
            textMessage = new StringBuffer().append(textMessage).append(".").append(minA).toString();
        }

        dialogWidth = digitFontA.stringWidth(textMessage);
        centerX = 240 - dialogWidth >> 1;
        digitFontA.drawString(g, textMessage, centerX, 164);
        textMessage = new StringBuffer().append(messages[31]).append(" ").append(messages[209]).toString();
        centerX = 240 - font.stringWidth(textMessage) >> 1;
        font.drawString(g, textMessage, centerX, 190);
        textMessage2 = addThousandsSeparators(formatAmount(maxB));
        textMessage = textMessage2.substring(0, textMessage2.length());
        if (maxB == 50) {
            textMessage = new StringBuffer().append(textMessage).append(".").append(maxB).toString();
        }

        dialogWidth = digitFontA.stringWidth(textMessage);
        centerX = 240 - dialogWidth >> 1;
        digitFontA.drawString(g, textMessage, centerX, 214);
        textMessage = new StringBuffer().append(messages[30]).append(" ").append(messages[209]).toString();
        centerX = 240 - font.stringWidth(textMessage) >> 1;
        font.drawString(g, textMessage, centerX, 240);
        textMessage2 = addThousandsSeparators(formatAmount(minB));
        textMessage = textMessage2.substring(0, textMessage2.length());
        if (minB == 50) {
            textMessage = new StringBuffer().append(textMessage).append(".").append(minB).toString();
        }

        dialogWidth = digitFontA.stringWidth(textMessage);
        centerX = 240 - dialogWidth >> 1;
        digitFontA.drawString(g, textMessage, centerX, 264);
        if (subState == 0) {
            drawLevelLabels(g, 40, 35);
        } else if (ammo2++ < 5) {
            // blinking prompt
            textMessage = messages[157];
            centerX = 240 - font.stringWidth(textMessage) >> 1;
            font.drawString(g, textMessage, centerX, 303);
        } else if (ammo2 > 10) {
            ammo2 = 0;
        }

        needsRedraw = true;
        digitFontA.style = 0;
    }

    private void handleToggleFlag() {
        if (subState == 0) {
            if (lastKey == 19) {
                setState(8);
                this.rightEdge = 0;
                return;
            }

            if (lastKey == 5 || lastKey == 15 || lastKey == 7 || lastKey == 16) {
                if (this.rightEdge == 0) {
                    this.rightEdge = 1;
                } else {
                    this.rightEdge = 0;
                }

                needsRedraw = true;
                return;
            }
        } else {
            if (lastKey == 5 || lastKey == 15 || lastKey == 7 || lastKey == 16) {
                if (this.rightEdge == 0) {
                    this.rightEdge = 1;
                } else {
                    this.rightEdge = 0;
                }

                needsRedraw = true;
                return;
            }

            // Confirming here leaves through state 21 with frameTicks, subState and animDirY
            // reset.
            if (lastKey == 6 || lastKey == 17) {
                frameTicks = 0;
                subState = 0;
                animDirY = 1;
                setState(21);
                this.rightEdge = 0;
                needsRedraw = true;
            }
        }

    }

    private void drawScoreGraph(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        this.drawSplash(g);
        g.setColor(15589055);
        g.drawRect(63, 111, 169, 151);
        g.setColor(9402185);
        g.drawRect(64, 112, 167, 149);
        int startIdx = 20;

        // count the filled slots from the end of the history
        int i;
        // Scores are a 20-slot history where -1 marks an empty slot. This walks back from the
        // newest slot (19) and stops at the first -1, so startIdx is the first slot of the filled
        // tail and nothing before a gap is drawn.
        for(i = 19; i >= 0 && highScores[i] != -1; --i) {
            --startIdx;
        }

        int x = 0;

        // Each slot from startIdx gets one 8-pixel column. Slots with a score of zero or less keep
        // their column but draw no bar.
        for(i = startIdx; i < 20; ++i) {
            if (highScores[i] > 0) {
                // Each 35-pixel step on the axis is labelled 75 K, so 75000 / 35 ≈ 2142 points per
                // pixel. A score of 150000 gives a 70-pixel bar that reaches the "150 K" label.
                int barHeight = highScores[i] / 2142;
                g.setColor(i != 19 ? 10274047 : 1297920);
                g.drawLine(70 + (x * 8 + 1), 260 - barHeight, 70 + (x * 8 + 1), 260);
                g.drawLine(70 + (x * 8 + 2), 260 - barHeight, 70 + (x * 8 + 2), 260);
                g.setColor(i != 19 ? 13959161 : 15007734);
                g.drawLine(70 + (x * 8 + 3), 260 - barHeight, 70 + (x * 8 + 3), 260);
            }

            ++x;
        }

        if (highScores[19] != -1) {
            // The newest slot sits in column 19 - startIdx, and arrowOffset / 2 makes the marker
            // bob between 0 and 2 pixels.
            this.drawTick(g, 260 - highScores[19] / 2142 + arrowOffset / 2, startIdx);
        }

        String msgX = null;

        for(i = 0; i <= 5; ++i) {
            msgX = new StringBuffer().append("").append(75 * i).append(" K").toString();
            if (i == 0) {
                font.drawText(g, msgX, 60, 260 - i * 35 - 7, 65, 0, 15, 24);
            } else if (i == 5) {
                int dx = 65 - (font.stringWidth("$") << 1);
                font.drawText(g, "$", dx, 87, 65, 0, 15, 20);
            } else {
                font.drawText(g, msgX, 60, 260 - i * 35 - 7, 65, 0, 15, 24);
            }
        }

        msgX = messages[169];
        int textWidth = this.alphabetSprite.stringWidth(msgX);
        this.drawSelectionArrows(g, 1, 44, 9, 196);
        this.tickAnimation(5);
        this.alphabetSprite.drawString(g, msgX, 240 - textWidth >> 1, 9);
        msgX = messages[168];
        textWidth = this.alphabetSprite.stringWidth(msgX);
        this.alphabetSprite.drawString(g, msgX, 240 - textWidth >> 1, 42);
        msgX = new StringBuffer().append("20 ").append(messages[170]).append(" ").append(messages[171]).append("  ").toString();
        textWidth = font.stringWidth(msgX);
        font.drawString(g, msgX, (165 - textWidth >> 1) + 65, 269);
        if (subState == 0) {
            drawLevelLabels(g, 40, 35);
        } else if (ammo2++ < 5) {
            msgX = messages[157];
            textWidth = 240 - font.stringWidth(msgX) >> 1;
            font.drawString(g, msgX, textWidth, 303);
        } else if (ammo2 > 10) {
            ammo2 = 0;
        }

        needsRedraw = true;
    }

    private void drawTick(Graphics g, int y, int startIndex) {
        int x = 19 - startIndex;
        // The marker is a 5-pixel-wide triangle on rows y-6 to y-4, pointing down at the bar top.
        y -= 6;
        g.drawLine(70 + x * 8, y, 70 + x * 8 + 4, y);
        g.drawLine(70 + x * 8 + 1, y + 1, 70 + x * 8 + 3, y + 1);
        g.drawLine(70 + x * 8 + 2, y + 2, 70 + x * 8 + 2, y + 2);
    }
}
