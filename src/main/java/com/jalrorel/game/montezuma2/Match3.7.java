package com.jalrorel.game.montezuma2;

public class Match3 extends GameScreen implements Golovo {

	private static int nError;

	// puzzle variables
	public int gameTime;
	public int score;
	public int level;
	public int currentLesson;

	public int endGame;

	private int hintInterval;
	private int mixCount;
	private int gameTimeTotal;

	public static boolean nadoXodit;
	public static int kadrXod=-1;
	public static int nomXod=-1;
	public static int proigr=-1;

	// timer variables
	private int seconds;
	private int minutes;
	private int goldTime, silverTime;
	
	private int itemSize;
	private int cursorX;
	private int cursorY;

	private Match3Board mb;
	private static boolean updateBackground;
	
	private int synchronizeStep=-1;
	private int kudaPosleGdite=0;
	
	private int[] awardParam;

	@Override
	public void keyPressed(int keyCode) {

		// A raw key code of 0 is dropped before conversion, so it never reaches the key 0 branch
		// that moves the cursor right.
		if (keyCode == 0)
			return;

        // The selection is read before any selectItem call, so the branches below compare against
        // the cell that was selected before this key press.
        int selCell = mb.selectedItem;
        Match3Item[] board = mb.items;
        // Cells are addressed by their pixel centre. For example, with itemSize 40 and cursorX 2,
        // x = 2 * 40 + 20 = 100.
        int halfItemSize = itemSize>>1;

        int key = Gamelet.gameView.convertKey( keyCode );

//******** cheat - game over ************
		if( key == 7 && Game.isCheat ) {
			gameOver();
			return;
		}
		
//******** cheat - set gold limit ************
		if( key == 11 && Game.isCheat ) {
			// Snaps the time to the gold limit if it is at or under it, otherwise to the silver
			// limit. Total time follows so both stay equal.
			if (gameTime<=goldTime){
				gameTime=goldTime;
				gameTimeTotal=goldTime;
			} else
				if (gameTime<=silverTime){
					gameTime=silverTime;
					gameTimeTotal=silverTime;
				}
			// Keeps the timer display in step with gameTime. For example, 125 becomes 2 minutes
			// and 5 seconds.
			minutes = gameTime/60;
			seconds = gameTime%60;
			return;
		}		
		
//******** cheat - test awards ************
		if( key == 12 && Game.isCheat ) {
			testAwards_();
			return;
		}
//**************************************		
		
		if ((key == 6 || key == 8)) {
			Game.vibrate();
    		showWindow( 2 );
        } else
            // mix board
            if( key == 9 && (Game.gameMode == 1 || Game.gameMode == 0 )) {
            	Game.vibrate();
            	mixPressed();
          // undo
        } else if( key == 9 && Game.gameMode == 2 && mb.hasUndo() && !mb.isAnimation) {
        	Game.vibrate();
        	undo();
          // hint
        } else if (key == 10 && (Game.gameMode == 1
                || Game.gameMode == 0) ) {
        	if (hintPressed()){
				Game.vibrate();
				awardParam[0]=0;
				Awards.checkAward(9, awardParam);
			}
        } else
//*************************************			
            if( key == 4 ) {
            Game.vibrate();
            mb.selectItem( cursorX * itemSize + halfItemSize, cursorY * itemSize + halfItemSize );
            // Pressing select on the already selected cell clears the selection.
            if( selCell == mb.selectedItem ) {
                mb.selectedItem = -1;
            }
        } else
			if( key == 1 ) {
            // The cursor stays within columns and rows 0 to 7. While a cell is selected, the
            // neighbour's centre goes to selectItem before the cursor moves.
            if( cursorX > 0 ) {
	            if( selCell >= 0 && board[ selCell ] != null ) {
	                mb.selectItem( (cursorX - 1) * itemSize + halfItemSize, cursorY * itemSize + halfItemSize );
		        }
		        cursorX--;
            }
        } else if( key == 0 ) {
            if( cursorX < 7 ) {
	            if( selCell >= 0 && board[ selCell ] != null ) {
	                mb.selectItem( (cursorX + 1) * itemSize + halfItemSize, cursorY * itemSize + halfItemSize );
	            }
	            cursorX++;
            }
        } else if( key == 2 ) {
            if( cursorY > 0 ) {
	            if( selCell >= 0 && board[ selCell ] != null ) {
	                mb.selectItem( cursorX * itemSize + halfItemSize, (cursorY - 1) * itemSize + halfItemSize );
	            }
	            cursorY--;
            }
        } else if( key == 3 ) {
            if( cursorY < 7 ) {
	            if( selCell >= 0 && board[ selCell ] != null ) {
	                mb.selectItem( cursorX * itemSize + halfItemSize, (cursorY + 1) * itemSize + halfItemSize );
	            }
	            cursorY++;
            }
        }
    }

	private void showWindow( int windowId ) {
        selected = -1;

//******* GAME OVER **********************************
        if( windowId == 0 ) {
        	GameView.showModal( new ResultWnd(this, 0, 0));
        } else
        if( windowId == 1 ) {
        	if( Game.gameMode == 0 ){
				String title = StringManager.getProperty("T283");
        		GameView.showModal( new Window( this, Width >> 1, Height / 3, title, StringManager.getProperty("T284"), new int[] {117, 285}, 1));
			} else {
				String title = StringManager.getProperty("T202");
        		GameView.showModal( new Window( this, dConst.var(80), Height / 3, title, StringManager.getProperty("T261"), new int[] {117, 285, 262}, dConst.var(67), 1));
            }
//******** MENU / PAUSE ****************************
		} else
		if( windowId == 2 ) {
			if (Game.isTouch){
				if (Game.gameMode==1) {
					GameView.showModal( new Window(this,new int[] {
	                        116, 5, 201
	                    }, new int[] {
	                        	0,2,3
	                        }, new int[] {
	                        		0,0,0
	                        }, 1, 1, 2 ));
				} else 
				if (Game.gameMode==0) {
					GameView.showModal( new Window(this,new int[] {
                        116, 117, 5, 201
                    }, new int[] {
                        	0,1,2,3
                        }, new int[] {
                        		0,0,0,0
                        }, 1, 1, 2 ));
				} else {
					if ((Game.pokazPuzz)){
	                    GameView.showModal( new Window(this,new int[] {
	                            116, 526, 525, 201
	                        }, new int[] {
	                            	0,1,13,3
	                            }, new int[] {
	                            		0,0,0,0
	                            }, 1, 1, 2 ));
	                } else
					if ((!Game.pokupPuzzleLevels[level] && !Game.isCheatPokupPuzz)){
						if (Game.monaPokupGol)
							GameView.showModal( new Window(this,new int[] {
		                            116, 117, 5, 529, 201
		                        }, new int[] {
		                            	0,1,2,12,3
		                            }, new int[] {
		                            		0,0,0,0,0
		                            }, 1, 1, 2 ));
						else
						GameView.showModal( new Window(this,new int[] {
	                            116, 117, 5, 201
	                        }, new int[] {
	                            	0,1,2,3
	                            }, new int[] {
	                            		0,0,0,0
	                            }, 1, 1, 2 ));
					} else {
	                    GameView.showModal( new Window(this,new int[] {
	                            116, 117, 5, 524, 201
	                        }, new int[] {
	                            	0,1,2,11,3
	                            }, new int[] {
	                            		0,0,0,0,0
	                            }, 1, 1, 2 ));
	                }
				}
			} else {
				
				// k must equal the number of rows filled in below. Base counts: mode 1 gives 3
				// (116, 5, 201), mode 0 gives 4 (adds 117), showing mode gives 4 (116, 117, 525,
				// 201), and other mode 2 gives 4 (116, 117, 5, 201). If a condition is changed
				// here but not below, or the reverse, the arrays overflow or end with unfilled
				// rows.
				int k;
				if( Game.gameMode == 1 ) {
			         k = mixCount > 0 && !mb.isAnimation ? 4 : 3;
			         if( hintInterval == 0 && !mb.isAnimation ) {
                     k++;
					 }
				} else if( Game.gameMode == 0 ) {
			         k = mixCount > 0 && !mb.isAnimation ? 5 : 4;
			         if( hintInterval == 0 && !mb.isAnimation ) {
                     k++;
					 }
				} else if (Game.pokazPuzz){
					k=4;
				} else {
					k = mb.hasUndo() && !mb.isAnimation ? 5 : 4;
					// Exactly one of option 524 or option 18 is added below under these same
					// flags, so a single increment covers both.
					if (Game.pokupPuzzleLevels[level] || Game.monaPokupGol || Game.isCheatPokupPuzz){
						k++;
					}
				}
				
			         int[] strIds = new int[ k ];
			         int[] modResults = new int[ k ];
			         // ord stays 0 except for the mix, hint and undo rows, which get 1.
			         int[] ord = new int[ k ];
			                 
			         // Each modResults value is the res code that modalResult receives for that
			         // row.
			         strIds[0] = 116;
			         modResults[0] = 0;
			         ord[0] = 0;
			         int j;
			         if( Game.gameMode != 1 && Game.gameMode != 0 ) {
			        	if (mb.hasUndo() && !mb.isAnimation && !Game.pokazPuzz){
			        		 strIds[1] = 523;
			                 modResults[1] = 6;
			                 ord[1] = 1;
			                 j=2;
			        	} else
			        		j=1;
			         } else {
			             if( mixCount > 0 && !mb.isAnimation ) {
			                 strIds[1] = 289;
			                 modResults[1] = 4;
			                 ord[1] = 1;
			                 j=2;
			             } else
			            	 j=1;
			             if( hintInterval == 0 && !mb.isAnimation ) {
                             strIds[j] = 290;
                             modResults[j] = 5;
                             ord[j] = 1;
                             j++;
			             }
			         }
			         
			         if (Game.gameMode == 0 || Game.gameMode == 2){
			             strIds[j] = 117;
	                     modResults[j] = 1;
	                     j++;
					 }
			         if( !Game.pokazPuzz ){
			         strIds[j] = 5;
	                 modResults[j] = 2;
	                 j++;	                 
			         }
			         if (Game.gameMode == 2 && Game.pokazPuzz){
			        	strIds[j] = 525;
	                    modResults[j] = 13;
	                    j++;
			         }
					if (Game.gameMode == 2 && (Game.pokupPuzzleLevels[level] || Game.isCheatPokupPuzz) && !Game.pokazPuzz){
						strIds[j] = 524;
	                    modResults[j] = 11;
	                    j++;
				    }
					if (Game.gameMode == 2 && !Game.pokupPuzzleLevels[level] && !Game.isCheatPokupPuzz && Game.monaPokupGol
							&& !Game.pokazPuzz){
						strIds[j] = 18;
	                    modResults[j] = 12;
	                    j++;
				    }

			         // The last row is always 201 with result 3, written at index j, which equals
			         // k - 1 when the counts agree.
			         strIds[j] = 201;
			         modResults[j] = 3;
			         GameView.showModal( new Window( this, strIds, modResults, ord, 1, 1, 2) );
		
			}
        } else if( windowId == 5 ) {
        	if (Game.gameMode == 1){
        	String mes = StringManager.getProperty( "T515" );
        	int pos = mes.indexOf( "%ss%" );
        	if( pos != -1 )
            mes  = mes.substring( 0, pos ) + score + mes.substring( pos + 4 );
        	GameView.showModal( new Window( this, Width >> 1, Height / 3, StringManager.getProperty("T7"), mes, new int[] {14, 15}, windowId ) );
        	}
		} else
//************ GAME OVER - SYNCRO **************************
        if (windowId == 7){
        	String title = StringManager.getProperty("T502");
        	// The message key is built from nError, for example "er" + 3 gives "er3".
        	GameView.showModal( new Window( this, Width >> 1, Height / 3, title, StringManager.getProperty("er"+nError), new int[] {104}, windowId ) );
        } else
        if (windowId == 6){
        	String title = StringManager.getProperty("T502");
			GameView.showModal( new Window( this, Width >> 1, Height / 3, title, StringManager.getProperty("T514"), new int[] {14, 15}, windowId ) );
        } else
        if (windowId == 8){
        	String title = StringManager.getProperty("T502");
			GameView.showModal( new Window( this, Width >> 1, Height / 3, title, StringManager.getProperty("T522"), new int[] {14, 15}, windowId ) );
        } else if( windowId == 10 ) {
        	GameView.show( new Window( this, dConst.var(101), Height >> 2, StringManager.getProperty("T502"), StringManager.getProperty("T314"), 0, 10), 1);
		} 
	}
	
	@Override
	public void modalResult(Window wnd, int res) {
		// Set for every window result, whichever one closed.
		updateBackground = true;
		if( wnd.ID == 0 ) {
//************ game over result window *************************
			if (res == 0 || res == 1048560 ) {
				if (Game.pokazPuzz){
					Game.pokazPuzz=false;
					updateLevelString();
					GameView.closeModal();
			    	// Leaving the showing mode restores the undo position stored when it was
			    	// entered. If there was history, undo brings the board back to it; otherwise
			    	// the level restarts.
			    	mb.undoPos=Game.undoPos;
			    	   if (mb.undoPos>0)
							undo();
							else
								restart();
			    	mb.selectedItem = -1;	
				} else {
				Game.endGame();
				}
			} else if (res == 1 ) {
				restart();
				GameView.closeModal();
			}
        } else if( wnd.ID == 1 ) {
            if( res == 0 ) {
                restart();
                GameView.closeModal();
            } else
            if( res == 1 || res == 1048560 ) {
                endGame = 3;
                Game.endGame();
        } else
        if( res == 2 && Game.gameMode == 2 ) {
            undo();
            GameView.closeModal();
        }
        } else if( wnd.ID == 2 ) {
        	if( res == 0 || res == 1048560 ) {
				GameView.closeModal();
			} else
			if( res == 1 ) {
				if (Game.pokazPuzz){
					restart();
					// These four statics are always set together: 0, -1, -1 and true when showing
					// starts, and -1, -1, -1 and false when it stops.
					proigr=0;
					nomXod=-1;
					kadrXod=-1;
					nadoXodit=true;
				} else {
				restart();
				}
				GameView.closeModal();
			} else
			if( res == 2 ) {
				if( Game.gameMode != 1 ) {
                    // Mode 1 pauses without setting endGame.
                    endGame = 4;
				}
				Game.pauseGame(4);
			} else
			if( res == 3 ) {
				if( Game.gameMode == 1 ) {
					awardParam[0]=0;
					// The award check runs before the modal closes and the game pauses.
					Awards.checkAward(25, awardParam);
					GameView.closeModal();
					int gameplayPause = Game.endlessScore;
					Game.pauseGame();
				} else if (Game.pokazPuzz){
					Game.pokazPuzz=false;
					updateLevelString();
					proigr=-1;
					nomXod=-1;
					kadrXod=-1;
					nadoXodit=false;
			    	mb.undoPos=Game.undoPos;
			     	if (mb.undoPos>0)
					undo();
					else
					restart();
			    	mb.selectedItem = -1;
			    	MainMenu.numMenu=2;
			    	GameView.setCurrent(Game.menu);
				} else {
					Game.pauseGame();
				}
          // mix board
			} else
					if( res == 4) {
                mixPressed();
                GameView.closeModal();
            } else if( res == 5 ) {
					if (hintPressed()){
						awardParam[0]=0;
						Awards.checkAward(9, awardParam);
					}
					GameView.closeModal();
			} else
					if (res == 6) {
					undo();
					GameView.closeModal();
			} else
				if (res == 11 && !Game.pokazPuzz){
					mb.selectedItem = -1;
					if (!mb.isAnimation){
						// keep the board so that undo still works
						mb.saveBoard();
					}
					Game.saveGame();
				    Game.undoPos=mb.undoPos;
				    // The flag is set before updateLevelString and restart so both see the showing
				    // mode.
				    Game.pokazPuzz=true;
					updateLevelString();
					restart();
					proigr=0;
					nomXod=-1;
					kadrXod=-1;
					nadoXodit=true;
					GameView.closeModal();
			} else
				if (res == 13 && Game.pokazPuzz){
					Game.pokazPuzz=false;
					proigr=-1;
					nomXod=-1;
					kadrXod=-1;
					nadoXodit=false;
					updateLevelString();
			    	mb.undoPos=Game.undoPos;
			    	if (mb.undoPos>0)
						undo();
					else
						restart();
			    	mb.selectedItem = -1;
					GameView.closeModal();
			} else
				if (res == 12 && !Game.pokazPuzz && Game.androidMarket != null) {
				    Game.androidMarketShop(level + 100);
					GameView.closeModal();
           }
        } else
        if( wnd.ID == 3 ) {
			GameView.closeModal();
			if( currentLesson >= 0 && currentLesson < Game.lessons.length ) {
                // Marks the lesson as seen. Lesson 23 follows lesson 0 only on non-touch devices,
                // only if it is still unseen and only outside the showing mode; in every other
                // case currentLesson is cleared.
                Game.lessons[ currentLesson ] = 1;
                if( currentLesson == 0 && !Game.isTouch && Game.lessons[23] == 0 && !Game.pokazPuzz ) {
					showLesson( 23 );
				} else
			     {
					currentLesson = -1;
				}
                if( res == 1) {
                	Game.pauseGame();
                }
            }
        } else
//***** sending the score to the server *****
        if( wnd.ID == 5 ) {
        	GameView.closeModal();
        	if( res == 0) {
                    if (Game.player.isReg) {
                            // synchronizeStep 0 starts a sync. kudaPosleGdite records which dialog
                            // path started it: 1 for a registered player, 2 or 3 from window 6,
                            // and 4 from window 8.
                            synchronizeStep = 0;
                            kudaPosleGdite = 1;
                    } else{
                    	showWindow (6);
                    	}
            } else if( res == 1) {
                    Game.pauseGame();
            }
        } else if( wnd.ID == 6 ) {
        	GameView.closeModal();
        	if( res == 0 ) {
                    synchronizeStep = 0;
                    kudaPosleGdite = 2;
            } else if (res == 1) {
                    synchronizeStep = 0;
                    kudaPosleGdite = 3;
            }
        } else if( wnd.ID == 7 ) {
        	GameView.closeModal();
            Game.pauseGame();
        } else if( wnd.ID == 8 ) {
        	GameView.closeModal();
        	if( res == 0) {
                synchronizeStep = 0;
                kudaPosleGdite = 4;
            } else {
                Game.pauseGame();
            }
        }
		
	}

}
