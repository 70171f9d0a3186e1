/*
 * Keeps three local high-score tables (one per tab) in static parallel arrays of names, scores and
 * player IDs, and draws the selected table on screen. Constructors either reset the tables or fill
 * them from a byte buffer, and getData writes them back in the same name, score, ID order.
 * addRecord ranks a new score into a tab, with the player appearing once per tab. Input switches
 * tabs and starts a synchronisation run, which process() carries out over successive frames while
 * etoOnline gates whether the table is drawn.
 */
package com.jalrorel.game.montezuma2;

public class Records extends GameScreen {
	public static final int RECORDS = 10;
    private static final int WND_SYNC = 0;
    private static final int WND_ERR_YCR = 1;

    public static  boolean    etoOnline;
    private static int nError;
    
    /**
     * The tables are static, so every instance reads and writes the same data, and each
     * constructor overwrites it; index order is [tab][rank], with rank 0 the best score.
     */
    public static  String[][]   recordsName  = new String[3][RECORDS];
	public static  int[][]      recordsScore = new int[3][RECORDS];
    public static  int[][]      recordsID    = new int[3][RECORDS];
    
    private int curH;
    private int rowX, rowH;
    private int rows;
    
    private int[][] header;
    private int[][] row;    
    /**
     * -1 means no synchronisation is running; process() moves it through 0, 1, 2 and back to -1.
     */
    private int synchronizeStep = -1;    
    private int frameDiv = 1;
    private int frame;
    private int tab;
    

    public Records() 
	{
    	egoKod="Records";
    	// clearRecords works on the tab field, so tab is stepped through all three tables here and
    	// then reset.
    	for (int i=0;i<3;i++){
    		tab=i;
    		clearRecords();
    	}    	
    	tab = 0;
    }
    
  
    public Records(byte[] data) 
	{
    	egoKod="Records";
    	tab = 0;
    	DataBuffer db = new DataBuffer(data);
    	for (int t = 0; t < 3; t++) {
    		for(int i = 0; i < RECORDS; i++){
    			// The read order must match getData: a string, then score, then ID for each of the
    			// ten entries of each tab.
    			recordsName[t][i] = db.readString();
    			recordsScore[t][i] = db.readInt();
    			recordsID[t][i] = db.readInt();
    		}
    	}
	}
    
    public Records(byte[] data , boolean xz) 
	{
    	egoKod="Records";
    	selected = -1;
    	tab = 0;
    	// This layout has an extra int before and after each score; they are read into xzData so
    	// the buffer stays aligned, and only name, score and ID are kept.
    	int[][] xzData = new int[3][RECORDS];
    	DataBuffer db = new DataBuffer(data);
    	for (int t = 0; t < 3; t++) {
    		for(int i = 0; i < RECORDS; i++){
    			recordsName[t][i] = db.readString();
    			xzData[t][i] = db.readInt();
    			recordsScore[t][i] = db.readInt();
    			xzData[t][i] = db.readInt();
    			recordsID[t][i] = db.readInt();
    		}
    	}
	}
    
    public byte[] getData() {
		DataBuffer db = new DataBuffer(1064);		
		for (int t = 0; t < 3; t++) {
			for(int i = 0; i < RECORDS; i++){
				db.write(recordsName[t][i]);
				db.write(recordsScore[t][i]);	
				db.write(recordsID[t][i]);
			}
		}    	
		return db.getData();
	}
    
   

	public void init() { start(); }

    
    public void validate() 
	{
    	Loader.init("/d.l", 2);
    	// The rectangles are built only once; later calls to validate just reset the tab and the
    	// frame style.
    	if (touch == null) {            

    		touch = Loader.getAnimationRect(0, Game.stageTouch);
    		// Rectangle 0 is moved to the bottom-right corner, keeping its size; rectangle 1 is
    		// pinned to the bottom-left with its height kept.
    		touch[0][0] = Width - (touch[0][2] - touch[0][0]);
    		touch[0][1] = Height - (touch[0][3] - touch[0][1]);
    		touch[0][3] = Height;
    		touch[0][2] = Width;
    		touch[1][0] = 0;
    		touch[1][1] = Height - (touch[1][3] - touch[1][1]);
    		touch[1][3] = Height;

    		GameUtil.correctRects(touch, 2, 0, Game.correctStageY);
    		
    		header = Loader.getAnimationRect(1, 9);    		
    		row = Loader.getAnimationRect(1, 10);
    		rowX = (Width - row[0][2]) >> 1;
    		rowH = row[0][3];
    		curH = Loader.getAnimationRect(1, 12)[0][3];
    		rows = dConst.var(4);  
    		// Capped so paintUI never indexes past the ten entries, e.g. a value of 12 becomes 10.
    		if (rows > RECORDS) rows = RECORDS;    		    		
    	}    
    	tab = 0;
    	Loader.setFrameStyle(3);
	}

    
    public void paintUI() {
    	ImageFont[] imgFnt = Game.imgFnt;
    	if (dConst.STAGE == 12 && GameView.Height > 600 && Game.backImg != null)
			Loader.drawImage(Game.backImg, 0, 0, 0);
    	if (dConst.var(108) == 1){
    		Loader.drawImage(Game.backImg,0, 0,0);
    	}
    	Loader.drawAnimation(4, Game.stageTouch, 0, 0);
        Loader.drawAnimation(1, tab, touch[2][0], touch[2][1]);        
        int y = touch[5][1];        

        if (dConst.var(41) == 0) {
        	for (int i = 0; i < 3; i++) {
        		int x = touch[2+i][0] + ((touch[2+i][2] - touch[2+i][0]) >> 1);
        		imgFnt[1].drawString(StringManager.getProperty("T" + i), x, y, 1);
        	}
        } else {
        	int x = touch[2][0] + ((touch[2][2] - touch[2][0]) >> 1);
        	imgFnt[1].drawString(StringManager.getProperty("T" + tab), x, y, 1);

        	int aniDiv = dConst.var(43);
        	// The offset swings with the sine table indexed by the frame counter, and the two tab
        	// arrows move in opposite directions by it.
        	int add = aniDiv * dConst.sin[frame % dConst.sin.length] / 1024;
        	Loader.drawAnimation(1, 13, touch[6][0] - add, touch[6][1]);
        	Loader.drawAnimation(1, 14, touch[7][0] + add, touch[7][1]);
        }
        y = touch[2][3];
        
        Loader.drawAnimation(1, 3, rowX, y);
        Loader.drawAnimation(1, 6, rowX, y);        
		int tmpY = y + (header[0][3] >> 1);	        
		
		imgFnt[1].drawString(StringManager.getProperty("T273"), rowX + header[1][0],tmpY, 2);		
		if (dConst.STAGE == 2)
		{
			String tmpStr = StringManager.getProperty("T275");
			int tmpX = rowX + header[2][0];
			// If the label would run past the right edge, it is shifted left so it ends 5 pixels
			// before the edge.
			if(imgFnt[1].stringWidth(tmpStr)>(Width-tmpX-5)){
				tmpX = Width - 5 - imgFnt[1].stringWidth(tmpStr);
	        }
			imgFnt[1].drawString(tmpStr,tmpX  , tmpY, 2);
		}
		else
		{
			imgFnt[1].drawString(StringManager.getProperty("T275"), rowX + header[2][0],tmpY, 2);
		}   
		
		y += header[0][3];
		int markTmpY = (rowH >> 1)+ dConst.var(105);
		int pCont	 = dConst.var(42);
		// Column width for the rank number: one digit plus a spacing value, widened by another
		// digit when 10 or more rows are shown so "10" fits.
		int nmraL    = imgFnt[5].stringWidth("0")+dConst.var(98);
		if(dConst.var(4)>=10){			
				nmraL    = nmraL + imgFnt[5].stringWidth("0");
		}
		
		// The table is drawn only while etoOnline is false.
		if (!etoOnline) {
			int ID = Integer.parseInt(Game.player.ID);
			int cur = -1;
			for(int i = 0; i < rows; i++)
			{
				// the current player's row is drawn last, highlighted
				if (recordsID[tab][i] == ID)
					cur = i;
				else
				{
					Loader.drawAnimation(1, 4, rowX, y);
					// The last visible row gets its own bottom frame (animation 8); other rows use
					// animation 7.
					if (i+1 == rows)
						Loader.drawAnimation(1, 8, rowX, y);
					else
						Loader.drawAnimation(1, 7, rowX, y);
					imgFnt[5].drawString(Integer.toString(i + 1), rowX + row[1][0], y + markTmpY, 2 );	
					imgFnt[pCont].drawString(recordsName[tab][i], rowX + row[1][0] + nmraL, y + markTmpY, 2 );
					imgFnt[pCont].drawString(Integer.toString(recordsScore[tab][i]), rowX + row[2][0], y + markTmpY, 2 );
				}
				y += rowH;
			}
			if (cur >= 0) 
			{
				y = touch[2][3] + header[0][3];
				// The highlighted row is curH tall and is centred on its normal slot, e.g. rowH
				// 40, curH 50, cur 2 gives 80 - 5 = 75 pixels below the header.
				y += rowH * cur - (curH - rowH) / 2;
				Loader.drawAnimation(1, 5, rowX, y);
				Loader.drawAnimation(1, 11, rowX, y);				
				imgFnt[5].drawString(Integer.toString(cur + 1), rowX + row[1][0], y + (curH >> 1), 2 );		
				imgFnt[pCont].drawString(recordsName[tab][cur], rowX + row[1][0] + nmraL, y + (curH >> 1), 2 );
				imgFnt[pCont].drawString(Integer.toString(recordsScore[tab][cur]), rowX + row[2][0], y + (curH >> 1), 2 );
			}
			Loader.drawAnimation(2, selected == 0 ? 1 : 0, touch[0][0], touch[0][1]);
		}
    
    }

    
    public void process() 
	{
    	// Drives the tab-arrow swing in paintUI.
    	frame ++;
    	
        if (synchronizeStep >= 0) {            
            Window.animate = false;
        	switch (synchronizeStep) 
            {
                case 0: 
                {
        			// The sync window is shown only if it is not already up.
        			if (!GameView.netWND(WND_SYNC))
                		showWindow(WND_SYNC);
        			synchronizeStep = 1;                	
                    break;
                }
                default: 
                {
                    // Step 1 just advances, so the work below runs on the third process() call
                    // after synchronizeStep is set to 0, with the window already shown.
                    if (synchronizeStep < 2) 
                        synchronizeStep ++;
                    else {
                        synchronizeStep = -1;
                        Window.animate = dConst.var(78) == 1;
                        
                        Game.neNadoVMenu = true;
                        nError = 0;
                        // A result of 0 sets etoOnline; any other value picks the error text "er"
                        // plus that number for the modal window.
                        nError = Game.proEr14(0);
                        GameView.closeModal();                        
                        if (nError == 0) {
                        	etoOnline = true;
                        } else {
                        	GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T502"), StringManager.getProperty("er" + nError), new int[]{104}, WND_ERR_YCR));                        	
                        }
                        Game.neNadoVMenu = false;
                    }
                }
            }
        }
    }
    
    public void keyPressed(int keyCode) 
	{
    	int tmp = Gamelet.gameView.convertKey(keyCode);
    	// Every key that changes the screen or tab also clears etoOnline, so the local table is
    	// drawn again.
    	if (tmp == GameView.KEY_BACK) {
    		Game.vibrate();    		
    		etoOnline = false;
    		GameView.setCurrent(Game.menu);
    	} else if (tmp == GameView.KEY_LEFT) {
    		Game.vibrate();
    		etoOnline = false;
    		prevTab();
		} else if (tmp == GameView.KEY_RIGHT) {
			Game.vibrate();	
			etoOnline = false;
			nextTab();
		}
    }
  
    private void prevTab() {
    	if (tab > 0) tab --;    
    }
    
    private void nextTab() {
    	if (tab < 2) tab ++;
    }
   
    public void pointerPressed(int x, int y) 
	{        
		selected = Loader.downTouch(touch, x, y);
        // Touch area 1 is never kept as a selection.
        if (selected == 1)selected= -1;
        
        
        if (dConst.var(41) == 0) {
        	// In this layout area 5 acts like area 2, and areas 2 to 4 select tabs 0 to 2.
        	if(selected == 5)selected= 2;
        	
        	if (selected > 1 && selected < 5) 
    		{            
    			etoOnline = false;								
    			tab = selected - 2;    			
    		}
        } else if (selected == 6 && dConst.var(41) == 1) {
			etoOnline = false;
			prevTab();
		} else if (selected == 7 && dConst.var(41) == 1) {
			etoOnline = false;
			nextTab();
		}
        
        if (selected >= 0) 
        {
            Game.vibrate();
        	Game.playSound(Game.SOUND_CLICK);
        }
    }

    
    public void pointerReleased(int x, int y) 
	{
    	released = Loader.downTouch(touch, x, y);
        if (released == 1) released = -1;
        // A release counts only on the same area that was pressed.
        if (released != selected) released = -1;        
		 
        if (released == 0) {
        	etoOnline = false;
        	GameView.setCurrent(Game.menu);
        } else if (released == 1) {
		if (!etoOnline)synchronizeStep = 0;
		}    	
        selected = -1;
    }

    
   
    public void addRecord(int tmpTab, int score) {
    	int tempVal = -1;
    	int tabEXP = tmpTab;
    	// leaderboard index differs from the local tab order: tabs 1 and 2 are swapped
    	if(tmpTab==1)tabEXP = 2;
    	if(tmpTab==2)tabEXP = 1;
    	Game.gpgs.sendScores(tabEXP,score);    	
    	int ID = Integer.parseInt(Game.player.ID);    	
    	int i = 0;
    	// Looks for the player's existing entry in this tab by ID; Integer.parseInt above throws
    	// NumberFormatException if the ID string is not numeric.
    	for(i = 0; i < RECORDS; i++)
    		if(recordsID[tmpTab][i] == ID)
    		{
    			tempVal = i;
    			break;
    		}
    	if (tempVal < 0) 
    	{
    		// A new entry goes before the first strictly lower score, so ties rank after older
    		// entries: scores 500, 300, 100 with a new 300 place it at index 2; the last entry is
    		// dropped by the shift.
    		for(i = 0; i < RECORDS; i++)
    		{
    			if (score > recordsScore[tmpTab][i]) {
    				
    				tempVal = i;
    				break;
    			}
    		}
    		if (tempVal >= 0) 
    		{
    			for(i = RECORDS - 1; i > tempVal; i--) {
    				recordsName[tmpTab][i] = recordsName[tmpTab][i - 1];
    				recordsScore[tmpTab][i] = recordsScore[tmpTab][i - 1];
    				recordsID[tmpTab][i] = recordsID[tmpTab][i - 1];
    			}    			
    			recordsName[tmpTab][tempVal] = Game.player.name;
    			recordsScore[tmpTab][tempVal] = score;    			
    			recordsID[tmpTab][tempVal] = ID;
    		}	
    	} else {
    		// An existing entry only moves up or stays; a lower score is ignored.
    		if (score >= recordsScore[tmpTab][tempVal]) 
    		{		
    			int newIndex;
    			
    			if (tempVal > 0) 
    			{
    				newIndex = 0;
    				// Scans upward for the first strictly higher score; e.g. 500, 300, 200 with
    				// the player at index 2 scoring 400 stops at index 0, so newIndex is 1 and 300
    				// shifts into index 2.
    				for(i = tempVal - 1; i >= 0; i--) {
    					if (score < recordsScore[tmpTab][i]) {
    						newIndex = i + 1;
    						break;
    					}    					
    				}
    			} else
    				newIndex = tempVal; 
    			
    			if (newIndex < tempVal) 
    			{
    				for(i = tempVal; i > newIndex; i--) {
    					recordsName[tmpTab][i] = recordsName[tmpTab][i - 1];
    					recordsScore[tmpTab][i] = recordsScore[tmpTab][i - 1];    	
    					recordsID[tmpTab][i] = recordsID[tmpTab][i - 1];
    				}
    			}
    			
    			recordsName[tmpTab][newIndex] = Game.player.name;
    			recordsScore[tmpTab][newIndex] = score;    			
    			recordsID[tmpTab][newIndex] = ID;
    		}
    	}
    }
    

    /**
     * Resets only the table at the current tab; ID -1 matches no parsed player ID from the usual
     * digits.
     */
    public void clearRecords() {
    	for(int i = 0; i < RECORDS; i++){
        	recordsName[tab][i] = "PLAYER";
        	recordsScore[tab][i] = 0;
        	recordsID[tab][i] = -1;
        }    	    	
    } 
    

    
    private void showWindow(int window) {
    	String messageText = "";
        int windowId = 0;
        int windowStyle = 0;
        Window myWindow = null;
        
        switch (window) {
	        case WND_SYNC: 
	        {
	            messageText = StringManager.getProperty("T314");
	            int x = dConst.var(101);
	            myWindow = new Window(this, x, Height >> 2, StringManager.getProperty("T502"), messageText, windowStyle, windowId);
	            break;
	        }
        }
        // Only WND_SYNC builds a window; any other id leaves myWindow null and nothing is shown.
        if (myWindow != null) GameView.show(myWindow, GameView.WM_STAY_ON_TOP);
    }
    
    public void modalResult(Window source, int result) {
        // Any result, including the error window's, just closes the modal.
        GameView.closeModal();        
    }

}
