import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public boolean active = true, paused2 = false;

	public static boolean needsRedraw = true, exitRequested2 = false;

	public static int lastKey = -1, frameCount = 0;
	
    public static final int[] blinkFrames = {2,2,2};
	
	public static final int[] blinkDurations = {8,4,6,2,2,2,2,2,6,2,2,60,4,20};
	
	public static final int[] playerScores = {0,0,0};
	
	public static final int[] deathDurations = {5,5,5};
	
	public static final int[] offsetsC = {0,0,0};

    private static int frameTimer;

	private int blinkCounter = 0;

	private static boolean animating;

	public static int frameCounter;

	public int cursorIndex;
	
    public boolean firstFrame2 = true;

	private int animPhase = 1;

	public static int colorIndex, mode;

	private static int animMask, animIndex, fadeStep, fadeTarget;

	public static int ammo2;
	
    public int health, lineSpacing = 12;

    public static final int[] palette;

	public Graphics currentGraphics = null;
	
	private static int introStage;

	public static int counter;

    public static final char[][] charTable;

	private RecordStore recordStore;

	public static final int[][] comboTable;

	public static final int[] bestRanks;
	
	public static final int[] rowY;

    public static final int[] barSpeeds;

	private static int lifeCount;

	public static int currentLevel;

	public Sprite backgroundSprite2;

	public boolean	bonusEarned, showResult, cheatAllOn;

	public int cellHeight, alarmFrame, lives, cursorFrame, barIndex;

    public boolean levelDone, lastAnswerCorrect;

	public Image backgroundImage;

	public boolean redrawRound, finalWin;

    public int bandHeight, dropFrame;

	private static int[] barColors;
	
    private static int lastTouchSlot;

	public String titleA, dialogText;

	public static int resourceCount;

	public static int[] resourceOffsets;

	public static byte[][] resourceData;

	public static InputStream resourceStream;
	
	public static String[] messages, dataTable;

	public static final int[] soundTypes;

	private Player musicPlayer;

	public int currentTrack;

	public static boolean awaitingInput;
	
	public static int nextState, subState;

	public static boolean musicPlaying;

	public static String[] wrappedText;
	
	public static int frameTicks;

	public int exitTimer;

    public static Random random;

	public static Sprite font;

	private boolean exitRequested;

	private Sprite cellSprite, abSprite;
	
	private Sprite panelSprite;
	
	private static boolean endingDone, fadeDone, cheatChecked;
	
	private static int currentLevel2, inputRow;
	
	public static final boolean[] keyPressed;

	public static final boolean[] caseOpened;

	public static final int[] itemPrices;

	public static final int[] cardScores;

	public static int comboStreak;

    private static int blinkPhase;

	public static int hintIndex;
	
	public static int bankRound;

	public int buttonHold;

	public static final int anchorLeft;
	public static final int anchorTop;
	public static final int anchorRight;
	
	public static Sprite alertPanel;

	public int cursorX2, cursorY2;
	
	public int bestX, bestY;

    public int rowSpacing, columnPadding, gridOriginY;

	public static final int[][] gridCells;

	private Sprite gridBackground, itemSprite;

	public boolean isFirstRun;

    public int lineStartX, aiTimer, aiState, lineEndY;

    public static final int[] itemX, itemY;

	public boolean bossFight, bossDefeated;

	public String displayText;

	public int cellX, cellY, cellW, cellH;

	public Sprite panelBack, bottomPanel;

    private void drawFlashBar(Graphics graphics)
	{
	    if(blinkPhase <= 5)
	    {
	        int barColor = barColors[0];
	         
	        // Even phases use barColors[1] and odd ones barColors[0]. barIndex must be at least 1.
	        if (blinkPhase % 2 == 0) 
	            barColor = barColors[1];
	        
	        graphics.setColor(barColor);
	        graphics.fillRect(barSpeeds[barIndex-1], rowY[barIndex-1], 230, 30);
	    }
	    else 
	    {
	        barIndex = 1;
	        blinkPhase = 0;
	        levelDone = true;
	        cursorFrame = 12;
	        dropFrame = 0;
	        
	        // A correct answer scores a life. Reaching alarmFrame-1 lives wins, running out of
	        // rounds loses, and otherwise the next round starts.
	        if (lastAnswerCorrect) 
	        {
	        	lives++;
	    		
	        	if (lives >= alarmFrame - 1) 
	        	{
	        		finalWin = true;
	        		lifeCount = 6;
	        	}
	        	else if (cellHeight >= alarmFrame - 1) 
	        	{
	        	    finalWin = false;
	        	    lifeCount = 6;
	        	} 
	        	else 
	        	{
	        	    cellHeight++;
	        	    showResult = true;
	        	    redrawRound = true;
	        	    bandHeight = 0;
	        	} 
	    	} 
	        else 
	        {
	    	    // lastTouchSlot counts wrong answers. A second one ends the game as lost, as does
	    	    // having no rounds left.
	    	    lastTouchSlot++;
	    		
	    	    if (cellHeight < alarmFrame - 1 && lastTouchSlot < 2) 
	    	    {
	    	    	cellHeight++;
	    	        showResult = true;
	    	        redrawRound = true;
	    	        bandHeight = 0;
	    	    } 
	    	    else 
	    	    {
		        	finalWin = false;
		        	lifeCount = 6;
	    	    }
	        }
	        
	        // Cleared so the next resolution needs a fresh correct answer.
	        lastAnswerCorrect = false;
	    }
	     
	    // The test sees the old value, so blinkPhase advances once every 4 calls. Phases 0..5 last
	    // about 24 frames before the round is resolved.
	    if(frameTicks++ > 2)
	    {
	    	blinkPhase++;
	        frameTicks = 0;
	        
	    }
	    
	    mode = 0;
	}

	private void drawIntroScreen(Graphics graphics) 
	{
		if (wrappedText == null)
		{
			String text;
			
			if (finalWin)
			{
				text = titleA;
				releaseScreenAssets();
			}
			else
				text = dialogText;
			
		    // Wrapped once and cached until wrappedText is set back to null.
		    wrappedText = font.wrapText(text, 240);
		}
		
		fillBlack(graphics);
		
	    drawSplash(graphics);
	    
	    if (finalWin) 
	    {
	    	int i, j;
	    	
	    	// Scatter random coloured dots over the screen
			for (i = 0; i < 10; ++i) 
			{
			    for (j = 0; j < 10; ++j) 
			    {
					graphics.setColor(palette[j]);
					// 100 dots, coloured from palette[0..9], land from -3 to 236 horizontally and
					// -3 to 316 vertically.
					graphics.fillArc(Math.abs(random.nextInt())%240 - 3, Math.abs(random.nextInt())%320 - 3, 3, 3, 0, 360);
			    }
			}
			
			// ammo2 cycles 0..11.
			if (ammo2++ > 10)
			    ammo2 = 0;
		}
	    
	    drawLines(graphics, wrappedText, 15, 3, font, false);
	    drawLevelLabels(graphics, 36, 38);
	    
	    needsRedraw = true;
	}
	
	private void handleStateChange2() 
	{
		switch(lastKey)
		{
			case 6: case 17: case 18:
				// Clearing the cache makes the next screen wrap its own text.
				wrappedText = null;
				
				if(finalWin) 
				{
				    lifeCount = 7;
				    releaseScreenAssets();
				} 
				else 
				{
					lifeCount = 1;
					firstFrame2 = true;
					abSprite = null;
					releaseScreenAssets();
				}
			break;
			
	        // Key 19 starts a 15-tick exit countdown that leads to state 22.
	        case 19:
	            exitTimer = 15;
	            nextState = 22;
	        break;
		}
		
		needsRedraw = true;
	}
	
	private void releaseScreenAssets()
	{
		backgroundImage = null;
	    backgroundSprite2 = null;
	    dataTable = null;
	    cellSprite = null;
	}
	
	private void drawPriceScreen(Graphics graphics) 
	{
	    if (wrappedText == null) 
	    {
	    	health = currentLevel;
	    	
	        String text = new StringBuffer().append(messages[204]).append(formatLabel(addThousandsSeparators(new StringBuffer().append("$").append(bestRanks[currentLevel-1]).toString()))).append(messages[205]).toString();
	        wrappedText = font.wrapText(text, 235);
	    }
	    
	    fillBlack(graphics);
	    
	    drawSplash(graphics);
	    
	    drawLines(graphics, wrappedText, 15, 3, font, false);
	    
	    drawLevelLabels(graphics, 36, 38);
	}
	
	private void handleStateReset()
	{
		switch(lastKey)
		{
			case 6: case 17: case 18:
				introStage = 0;
				backgroundImage = null;
				backgroundSprite2 = null;
				dataTable = null;
				cellSprite = null;
				setState(18);
				// introStage is 0 while setState(18) runs and becomes 10 only afterwards.
				introStage = 10;
				bonusEarned = false;
			break;
			
	        case 19:
	            exitTimer = 15;
	            nextState = 22;
	        break;
		}
		
		needsRedraw = true;
	}
	
	private void drawMenuFrame(Graphics graphics)
	{
		setState(16);
		needsRedraw = true;
	}
	
	private void drawCreditsScreen(Graphics graphics) 
	{
	    fillBlack(graphics);
	    
	    int caretIndex;
	    String line = messages[196];
	    
	    // A '^' splits the first text into two lines
	    if ((caretIndex = line.lastIndexOf('^')) >= 0) 
	    {
	        String part1 = line.substring(0, caretIndex);
	        String part2 = line.substring(caretIndex+1);
	        // Centred on the 240-px screen. For example, a 100-px string starts at x 70.
	        font.drawString(graphics, part1, ((240-font.stringWidth(part1))>>1), 110);
	        font.drawString(graphics, part2, ((240-font.stringWidth(part2))>>1), 131);
	    } 
	    else
	    	font.drawString(graphics, line, ((240-font.stringWidth(line))>>1), 131);
	    
	    font.drawString(graphics, messages[197], ((240-font.stringWidth(messages[197]))>>1), 152);
	    font.drawString(graphics, messages[198], ((240-font.stringWidth(messages[198]))>>1), 173);

	    // The prompt is shown for 5 of every 10 frames.
	    if (frameCount % 10 < 5) 
	    	font.drawString(graphics, messages[49], ((240-font.stringWidth(messages[49]))>>1), 302);
	    
	    if(lastKey != -1) 
	    {
	        // The flag makes the game persist only once, even if keys keep arriving.
	        if (!exitRequested) 
	        {
	            exitRequested = true;
	            persistGame(true); 
	        }
	        setState(15);
	        Engine.showText(messages[208], 0);
	    }
	    
	    needsRedraw = true;
	}

	// Reads a little-endian table of block offsets followed by the blocks themselves
	public static final void loadOffsetTable(String path)
	{
		try {
			resourceStream = "".getClass().getResourceAsStream(path);
			// The count is a little-endian 16-bit value and each offset is a 32-bit one.
			resourceCount = resourceStream.read() & 0xFF;
			resourceCount += (resourceStream.read() & 0xFF) << 8;
			resourceOffsets = new int[resourceCount];
			
			for (int i = 0; i < resourceCount; ++i){
				resourceOffsets[i] = resourceStream.read() & 0xFF;
				resourceOffsets[i] += (resourceStream.read() & 0xFF) << 8;
				resourceOffsets[i] += (resourceStream.read() & 0xFF) << 16;
				resourceOffsets[i] += (resourceStream.read() & 0xFF) << 24;
			}
			
			resourceData = new byte[resourceCount][];
			
			// Each block runs from its offset to the next one. For example, offsets {0,10,25} give
			// blocks of 10 and 15 bytes. The last entry is never filled, and blocks of size 0 or
			// less stay null.
			for (int i = 0; i < resourceCount - 1; ++i){
				final int size = resourceOffsets[i + 1] - resourceOffsets[i];
				if (size > 0){
					resourceData[i] = new byte[size];
					resourceStream.read(resourceData[i]);
				}
			}
			
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
		}
	}
	
	public static final void clearResourceTable()
	{
		resourceOffsets = null;
		resourceData = null;
		resourceCount = 0;
	}
	
	public static final byte[] getResourceBytes(int index){
		return resourceData[index];
	}
	
	// Reads a count, then length-prefixed single-byte strings
	public static final String[] loadStringTable(String path){
		
		String[] strings = null;
		int i, j, count = 0, length;
		
		try {
			InputStream stream = path.getClass().getResourceAsStream(path);
			byte[] buffer = new byte[2];
			
			stream.read(buffer);
			count = readShort(buffer);
			
			strings = new String[count];
			for (i = 0; i < count; ++i){
				buffer = new byte[2];
				// Each string has its own 16-bit length. Every byte becomes one char in 0..255, so
				// 03 00 'a' 'b' 'c' gives "abc".
				stream.read(buffer);
				length = readShortAt(buffer, 0);
				buffer = new byte[length];
				stream.read(buffer);
				
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.setLength(length);
				for (j = 0; j < length; ++j)
					stringBuffer.setCharAt(j, (char)(buffer[j] & 0xFF));
				
				strings[i] = stringBuffer.toString();
			}
			
			stream.close();
		} catch (Exception e){
			e.printStackTrace();
		}
		
		// On any read error this is null or only partly filled.
		return strings;
	}
	
	public static final int readShort(byte[] data)
	{
		// Little-endian unsigned 16 bits, 0..65535. For example, {0x34,0x12} gives 4660.
		return data[0] & 0xFF | (data[1] & 0xFF) << 8;
	}
	
	public static final int readShortAt(byte[] data, int index)
	{
		return data[index] & 0xFF | (data[index + 1] & 0xFF) << 8;
	}
	
	private void playTrack(int num) 
	{
		playSound(num, false);
	}
	
	private void playSound(int num, boolean repeat) 
	{
		if(!musicPlaying)
			return;
		
		// In subState 5 every sound except track 8 is suppressed.
		if(subState == 5) 
		{
		    if(num != 8)
		        return;
		}
		
		stopSound();
		
		try 
		{
	        InputStream is;
	        
	        // Sounds are resources named by their number, for example "/3".
	        if((is = "a".getClass().getResourceAsStream(new StringBuffer().append("/").append(num).toString())) != null) 
	        {
	        	if(soundTypes[num] == 0)
	                musicPlayer = Manager.createPlayer(is, "audio/midi");
	        	if(soundTypes[num] == 1)
	                musicPlayer = Manager.createPlayer(is, "audio/x-wav");
	        	
	            musicPlayer.addPlayerListener(this);
	            
	            if (musicPlayer != null)
	            {
	                musicPlayer.realize();
	                musicPlayer.prefetch();
	            }
	        }
	        
	        if (musicPlayer != null)
	        {
	            if(repeat)
	                musicPlayer.setLoopCount(-1);
	            
	            musicPlayer.start();
	            currentTrack = num;
	        }
	     }catch (Exception e) {
	        stopSound();
	        return;
	     }
	}
	
	private void stopSound() {
		// State 0 is Player.CLOSED, so a closed or absent player is left as is.
		if (musicPlayer == null || musicPlayer.getState() == 0) 
	        return;

	     try {
	        musicPlayer.stop();
	        musicPlayer.deallocate();
	        musicPlayer.close();
	        currentTrack = -1;
	        musicPlayer = null;
	     }
	     catch (Exception e) { }
	     musicPlayer = null;
	}
	
	public final void playerUpdate(Player player, String event, Object eventData) {
		// Only the end of track 3 sets awaitingInput.
		if(event == "endOfMedia" && currentTrack == 3) 
			awaitingInput = true;
	}

	private void drawSelectScreen(Graphics graphics) 
	{
		if(isFirstRun) 
		{
			if(itemSprite == null || gridBackground == null)
		        loadSelectAssets();
			
		    isFirstRun = false;
		    aiState = 0;
		    // -1 never equals a valid item, so the first frame always redraws.
		    lineEndY = -1;
		    lineStartX = 0;
		    aiTimer = 0;
		    
		    playSound(0, true);
		}
		
		needsRedraw = true;
		
		handleSelectKey();
		
		drawSelectGrid(graphics);
	}
	
	private void loadSelectAssets() {
		// The offset table is held only while these sprites are built and is dropped right after.
		loadOffsetTable("/b");
	    itemSprite = createSpriteNoFlag(3, 0, null);
	    gridBackground = createSpriteNoFlag(2, 0, null);
	    clearResourceTable();
	    layoutSelectGrid();
	}
	
	private void drawSelectGrid(Graphics graphics) 
	{
		if (gridBackground == null)
		    return;
		
		if(aiState != lineEndY || needsRedraw)
		{
			graphics.setClip(0, 0, 240, 320);
		    gridBackground.paintFrame(graphics, 0, 0, 0, 0, 0, 0);
		    
			firstFrame2 = false;
			
			drawSelectItems(graphics);
			
		    drawLevelLabels(graphics, 38, 40);
			
			if (cheatAllOn) 
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, 50, 10);
				graphics.setColor(0xffffff);
			    
			    // Debug overlay with the selected item's score. A "C" suffix marks a price of 0.
			    if (itemPrices[gridCells[lineStartX][aiTimer]-1] == 0) 
			        graphics.drawString(new StringBuffer().append("").append(cardScores[itemPrices[gridCells[lineStartX][aiTimer]-1]]).append("C").toString(), 0, 0, 0);
			    else
			        graphics.drawString(new StringBuffer().append("").append(cardScores[itemPrices[gridCells[lineStartX][aiTimer]-1]]).toString(), 0, 0, 0);
			}
		}
	}
	
	private void drawSelectItems(Graphics graphics) 
	{
		// Drawn from 25 down to 0, so lower items end up on top. The cursor sprite is painted
		// last.
		for(int i = 25; i >= 0; i--)
				drawSelectItem(graphics, i, aiState == i);
		
		itemSprite.paintAt(graphics, 0, 0);
	}
	
	private void drawSelectItem(Graphics graphics, int index, boolean b) 
	{
		// Frame 0 marks the selected item.
		itemSprite.frameIndex = b?0:1;
		itemSprite.paintFrame(graphics, index, itemX[index], itemY[index], 0, 0, 0);
	}

	// Centres each row of the grid horizontally and stores every cell's position
	private void layoutSelectGrid() 
	{
		int offset;
		int xoff;
		
		for(int i = 0; i < cursorY2; i++) 
		{
		    offset = cursorX2 - gridCells[i].length;
		    
			if (0 == offset)
			    xoff = 0;
			else if (0 == offset%2)
			    xoff = ((offset>>1)*(bestY+bestX));
			else
			    xoff = offset*-(-bestX - (bestY-bestX)>>1);
			
		    for(int j = 0; j < gridCells[i].length; j++) 
		    {
				// Grid cells hold 1-based item numbers, so itemX and itemY are indexed from 0.
				itemX[gridCells[i][j]-1] = columnPadding + (xoff+(j*(bestX+bestY)));
				itemY[gridCells[i][j]-1] = gridOriginY + (i*rowSpacing);
			}
		}
	}
	
	private void handleSelectKey() 
	{
		switch(lastKey)
		{
			case 3: case 13:
				moveRow(-1);
			break;
			
			case 5: case 15:
				moveColumn(-1);
			break;
			
			case 7: case 16:
			    moveColumn(1);
			break;
			
			case 9: case 14:
			    moveRow(1);
			break;
			
			case 6: case 17:
				// aiState is set before confirmSelection() nulls itemSprite. The check after the
				// switch then sees no change and never touches the released sprite.
				aiState = gridCells[lineStartX][aiTimer]-1;
				firstFrame2 = true;
				animating = true;
				stopSound();
				confirmSelection();
				needsRedraw = true;
			break;
			
	        case 18:
	            skipToMenu();
	        break;
		}
		
		lineEndY = aiState;
		// lineEndY keeps the previous selection, so the cursor sprite only moves when the
		// highlighted item changes.
		aiState = gridCells[lineStartX][aiTimer]-1;
		
		if (lineEndY != aiState) 
		    itemSprite.moveTo(0, itemX[aiState], itemY[aiState], true);
	}
	
	private void moveColumn(int offset) 
	{
		// Moving past either end wraps to the other end of the row.
		if (aiTimer + offset > gridCells[lineStartX].length-1)
		    aiTimer = 0;
		else if(aiTimer + offset < 0)
		    aiTimer = gridCells[lineStartX].length-1;
		else
			aiTimer += offset;
		
		return;
	}
	
	private void moveRow(int offset) 
	{
		if (lineStartX+offset > cursorY2-1)
		    lineStartX = 0;
		else if(lineStartX+offset < 0)
			lineStartX = cursorY2-1;
		else
			lineStartX += offset;
		
		// After changing row, the column is clamped to the new row's last cell.
		if(aiTimer > gridCells[lineStartX].length-1)
		    aiTimer = gridCells[lineStartX].length-1;
		
		return;
	}

	private void confirmSelection() {
	    itemSprite = null;
	    gridBackground = null;
	    comboStreak = 0;
	    keyPressed[aiState] = true;
	    // caseOpened is indexed by the item's price entry, not by the item.
	    caseOpened[itemPrices[aiState]] = true;
	    
	    setSubState(4);
	    
	    currentLevel2 = itemPrices[aiState];
	    inputRow = aiState + 1;
	    wrappedText = null;
	    // hintIndex is 0..5, so one of messages[79..84] is used. "%N" becomes the 1-based item
	    // number.
	    hintIndex = Math.abs(random.nextInt()%6);
	    showMessage(-1, replaceText(new StringBuffer().append(messages[77]).append(" ").append(messages[78]).append("^").append(messages[79+hintIndex]).toString(), "%N", new StringBuffer().append((aiState + 1)).append("").toString()), 204, 2);
	    frameTicks = 0;
	    resetRound();
	}

	public final void initSlideUp()
	{
	    // Starts the slide-in at state 1 from the hidden position.
	    cellY = -47;
	    cellW = 47;
	    cellX = 1;
	    bossDefeated = true;
	}
	
	public final void initSlideDown()
	{
	    // Starts the slide-out at state 6 from the shown position.
	    cellY = 0;
	    cellW = 19;
	    cellX = 6;
	    bossDefeated = true;
	}
	
	public final void initPanel()
	{
	    if (panelBack == null || bottomPanel == null)
	    {
	        loadOffsetTable("/pt");
	        bottomPanel = createSpriteNoFlag(6, 0, null);
	        
	        // An existing panelSprite is reused instead of being built again.
	        if(panelSprite != null) 
	            panelBack = panelSprite;
	        else
	            panelBack = createSpriteNoFlag(1, 0, null);
	        
	        clearResourceTable();
	    }
	    
	    cellH = 0;
	    cellY = -47;
	    cellW = 47;
	    displayText = "";
	    bossDefeated = false;
	    // alertPanel is rebuilt from "/bo" on every call, even when the panel sprites are kept.
	    loadOffsetTable("/bo");
	    alertPanel = createSpriteNoFlag(3, 0, null);
	    clearResourceTable();
	    alertPanel.moveTo(0, 120, 32, true);
	}
	
	public final void resetPanel()
	{
		panelBack = null;
	    cellY = -47;
	    cellW = 47;
	    bossFight = false;
	    bossDefeated = false;
	    cellX = 7;
	}
	
	// Steps the panel's slide-in and slide-out animation, then draws it
	public final void updatePanel(Graphics graphics) 
	{
	    switch(cellX) 
	    {
	        case 1:
	        	bossFight = true;
	        	
	            // The header slides down 3 px per frame from -47. It passes 0 after 16 frames and
	            // is clamped there.
	            if (cellY > 0) 
	            {
	            	cellY = 0;
	            	cellX = 2;	
	            } 
	            else 
	                cellY += 3;
	        break;
	        
	        case 2:
	            // The bar then shrinks from 47 to 19, and the panel rests in state 3.
	            if (cellW < 19) 
	            {
	                cellW = 19;
	                cellX = 3;
	            } 
	            else 
	                cellW -= 3;
	        break;
	            
	        case 3:
	            bossDefeated = false;
	        break;
	            
	        case 4:
	            bossDefeated = false;
	        break;
	            
	        case 5:
	            if (cellY < -47) 
	            {
	            	cellY = -47;
	            	cellX = 4;
	            } 
	            else
	                cellY -= 3;
	        break;
	        
	        // State 6 reverses the slide-in: the bar grows back to 47, then state 5 lifts the
	        // header to -47 and stops in state 4.
	        case 6:
	        	bossFight = false;
	            if (cellW > 47) 
	            {
	            	cellW = 47;
	            	cellX = 5;
	            } 
	            else 
	                cellW += 3;
	        break;
	    }
	    
	    drawPanelHeader(graphics);
	    drawPanelIcons(graphics, false);
	}
	
	public final void drawPanelHeader(Graphics graphics) 
	{
		graphics.setClip(0, 0, 240, 47);
		panelBack.paintFrame(graphics, 4, 120, cellY, 0, 0, 0);
		graphics.setClip(0, 0, 240, 42);
	    graphics.setColor(0x202B5);
	    graphics.fillRect(65, cellW+4, 109, 23);
	    panelBack.paintFrame(graphics, 3, 120, cellW, 0, 0, 0);
	    font.drawString(graphics, displayText, ((240-font.stringWidth(displayText))>>1), cellW+1+5);
	    // The full-screen clip is restored so later drawing is not cut to the header.
	    graphics.setClip(0, 0, 240, 320);
	}
	
	public final void drawPanelIcons(Graphics graphics, boolean b) 
	{
	    // cellH cycles 0..17, so cellH/6 picks frame and slot 0..2 for 6 frames each.
	    cellH = ++cellH%18;
	    
	    for(int i = 0; i < 3; i++) 
	    {
	        // Slots sit at x 54, 36 and 18, mirrored from the right edge. When b is true the slide
	        // offset is ignored.
	        bottomPanel.paintFrame(graphics, 3, 18+18*(2-i), 25+(b?0:cellY), 0, 0, 0);
	        bottomPanel.paintFrame(graphics, 3, 240-(18+18*(2-i)), 25+(b?0:cellY), 0, 0, 0);
	    }
	    
	    bottomPanel.paintFrame(graphics, cellH/6, 18+18*(2-cellH/6), 25+(b?0:cellY), 0, 0, 0);
	    bottomPanel.paintFrame(graphics, cellH/6, 240-(18+18*(2-cellH/6)), 25+(b?0:cellY), 0, 0, 0);
	}
}
