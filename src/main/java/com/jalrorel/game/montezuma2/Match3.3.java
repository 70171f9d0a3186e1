package com.jalrorel.game.montezuma2;

public class Match3 extends GameScreen implements Golovo {
    public int boardX;
    public int boardY;
    public int totemX;
    public int totemY;
    public int totemShakeX;
    public int totemShakeY;
    public int clockCenterX;
    public int clockCenterY;
    public String timeString;
    public int score;
    public int globalScore;
    public int bestCombo;
    public int gameTime;

    public int level;
    
    private int menuButtonX;
    private int menuButtonY;
    
    private int gameTimeTotal;
    private int minutes;
    private int seconds;
    private int millis;
    private long deltaT;

    private String scoreString;
    private int scoreX;
    private int scoreY;
    private int scoreAdd;
    private int clockType;
    private int clockX;
    private int clockY;

    private int crystalBlockX;
    private int crystalBlockY;
    private int gameFieldX;
    private int gameFieldY;
    private int crystalBarCurH;  //cur heigth
    private int crystalBarMax;
    private int crystalBarH;     //target height
    private int crystalBarSpeed; //speed of changing

    private int combo;
    private int comboCrystals;
    private int comboItems;
    private int comboBonus;
    private int comboFrozen;
    public long comboTime;
    private boolean comboStart;
    private boolean checkCombo;

    private int frame;
    private int cursorFrame;
    
    private int currentTotem;
    private int[][] totemTouch;
    private int scoreTmp;
    private int[] awardParam;

    private int hintTime;
    public int[] hintButton;
    private int hint;
    private int hintCount;
    private int hintInterval;
    private int hintIntervalMax;
    private int itemSize;

    private int silverTime;
    private int goldTime;

    private boolean autoHint;

    public static int kadrXod = -1;
    public static int nomXod = -1;
    private static boolean updateBackground;
    public static boolean nadoXodit;
    public static int puzzLevel;
    private static int nError;

    private int superAdd;
    private int superProgress;
    private int superProgressInc;
    private boolean superMode;
    public Town town;
    private int dust_out_speed;
    private Match3Board mb;
    Match3Solution match3;
    
    public static int proigr = -1;
    
    private int mixCount;

    private int synchronizeStep = -1;
    private int kudaPosleGdite = 0;

    private void drawGameButtons() {
        if (dConst.var(51) == 0) {
        
            int off = 0;
            if (selected == 2) {
                off += 1;
            }
            //SELL
            int im = mixCount == 0 ? 0 : off;
            Loader.drawAnimation(7, im, touch[2][0], touch[2][1]);
            if (Game.gameMode == 2) {
                if (Game.isTouch) {
                    Loader.drawAnimation(7, 4, touch[2][0], touch[2][1]);
                }
            } else {
                if (mixCount > 0) {
                    if (mixCount == 1) {
                        Loader.drawAnimation(7, 2, touch[2][0], touch[2][1]);
                    } else {
                        Loader.drawAnimation(7, 5, touch[2][0], touch[2][1]);
                    }
                }
            }

            //HINT
            off = 0;
            if (Game.gameMode == 2) {
                Loader.drawAnimation(7, 0 + off, touch[3][0], touch[3][1]);

            } else {
                off += ((selected != 3 && hintInterval <= 0) ? 0 : 1);
                Loader.drawAnimation(7, off, touch[3][0], touch[3][1]);
                if (hintInterval > 0) {

                    // w is the percentage of the hint cooldown that has passed. For example, a max
                    // of 8000 with 2000 left gives 75, so a 100-pixel button fills 75 pixels.
                    int w = (hintIntervalMax - hintInterval) * 100 / hintIntervalMax;
                    Loader.drawAnimation(7, 0, touch[3][0], touch[3][1], w * (touch[3][2] - touch[3][0]) / 100, -1, -1);

                }
                if (hintInterval == 0) {
                    Loader.drawAnimation(7, 3, hintButton[0], hintButton[1]);
                }
            }
        } else { //new panel
            
            if (Game.gameMode == 2) {
               if (Game.isTouch ||dConst.STAGE != 2 && dConst.STAGE != 3 && dConst.STAGE != 4 && dConst.STAGE != 5)
                Loader.drawAnimation(7, 6 , touch[2][0], touch[2][1]);
                if (Game.isTouch || (dConst.STAGE != 2 && dConst.STAGE != 3 && dConst.STAGE != 4)) {
                    Loader.drawAnimation(7, (!mb.hasUndo() || Game.pokazPuzz) ? 7 : 8, touch[3][0], touch[3][1]);
                }
            } else {
                int mixNumbers = dConst.STAGE != 2 && dConst.STAGE != 8 && dConst.STAGE >= 3 ? 0 : 0;
                //SELL
                if (mixCount > 0) {
                int im = mixNumbers + ((mixCount > 0 && !mb.isAnimation) ? 1 : 0) ;
                if (mixCount == 1) {
                    Loader.drawAnimation(7, im, touch[2][0], touch[2][1]);
                } else {
                    Loader.drawAnimation(7, im + 4 , touch[2][0], touch[2][1]);
                }
             }
                //HINT

                Loader.drawAnimation(7, 2 + ((hintInterval <= 0 && !mb.isAnimation) ? 1 : 0), touch[3][0], touch[3][1]);
                if (hintInterval > 0) {
                    // This is the same cooldown fill as the old panel, drawn with frame 3.
                    int w = (hintIntervalMax - hintInterval) * 100 / hintIntervalMax;
                    Loader.drawAnimation(7, 3, touch[3][0], touch[3][1], w * (touch[3][2] - touch[3][0]) / 100, -1, -1);

                }
            }

        }
      //menubutton
           if (!Game.isStaticDraw) {
            Loader.drawAnimation(13, Game.orientation, touch[7][0], touch[7][1]);
            if (dConst.var(50) == 0) {
                Game.imgFnt[1].drawString(StringManager.getProperty("T201"), menuButtonX, menuButtonY, 3);
            }
          }
    }

 
    private void drawStatic() {
        Graphics gStatic = Game.getGraphics();
        
        // Without HD the background is drawn once into the offscreen buffer and the flag is
        // cleared. With HD the flag stays set and the background is redrawn every frame.
        if (updateBackground) {
            
            if (!dConst.HD) {
                updateBackground = false;
                Game.setOffscreen();
            }
            if (dConst.STAGE == 12 && GameView.Height > 600  && Game.backImg != null)
                Loader.drawImage(Game.backImg, 0, 0, 0);
            if (dConst.var(108) == 1) {
                Loader.drawImage(Game.backImg, 0, 0, 0);
            }

            if (dConst.STAGE == 12 && GameView.Height < 600)
                Loader.drawImage(Game.backImg, 0, 0, 0);
            
            if (Game.orientation == 0) {
                Loader.drawAnimation(14, 0, 0, 0);
                Loader.drawAnimation(3, 0, touch[4][0], touch[4][1]);
                Loader.drawAnimation(3, Game.player.sex + 1, touch[4][0], touch[4][1]);
            } else {
                Loader.drawAnimation(41, 0, 0, 0);
                Loader.drawAnimation(40, 0, touch[4][0], touch[4][1]);
            }

            if (Game.orientation == 0) {
                Loader.drawAnimation(12,  1, totemX, totemY );
            } else {
                Loader.drawAnimation(36,  1, totemX, totemY );
            }

            Loader.drawAnimation(38 + dConst.var(32), 1, crystalBlockX, crystalBlockY);
            Loader.drawAnimation(11, 1, gameFieldX, gameFieldY);
            Loader.drawAnimation(11, 5, gameFieldX, gameFieldY);
            //MENUBUTTON
            Loader.drawAnimation(13, Game.orientation, touch[7][0], touch[7][1]);
            if (dConst.var(50) == 0) {
                Game.imgFnt[1].drawString(StringManager.getProperty("T201"), menuButtonX, menuButtonY, 3);
            }
            // Drawing the background may replace the current Graphics, so the one saved on entry
            // is put back.
            Game.setGraphics(gStatic);
        }
        
        if (!dConst.HD) {
            Game.drawOffscreen();
        }
    }
    
    private void drawLandscape() {

        if (Game.isStaticDraw) {
            drawStatic();
        } else {
            //BACKGROUND
            if (dConst.STAGE == 12 && GameView.Height > 600  && Game.backImg != null)
                Loader.drawImage(Game.backImg, 0, 0, 0);
            
            if (dConst.var(108) == 1) {
                Loader.drawImage(Game.backImg, 0, 0, 0);
            }
            if (dConst.STAGE == 12 && GameView.Height < 600)
                Loader.drawImage(Game.backImg, 0, 0, 0);

            Loader.drawAnimation(14, 0, 0, 0);
            
            //PUZZZLE
            Loader.drawAnimation(3, 0, touch[4][0], touch[4][1]);
            Loader.drawAnimation(3, Game.player.sex + 1, touch[4][0], touch[4][1]);
        }
       // puzzle score
        Game.imgFnt[3].drawString(scoreString, scoreX, scoreY, 3);
        drawClock();
         drawBoard();

        if (dConst.var(32) == 0) {
            drawCrystalBarV();
        } else {
            drawCrystalBarH();
        }

        drawTotems();
 
        drawGameButtons();

        drawAction();
    }

    private void drawPortrait() {

        if (Game.isStaticDraw) {
            drawStatic();
        } else {

             if (dConst.var(108) == 1) {
                Loader.drawImage(Game.backImg, 0, 0, 0);
            }
            if (dConst.STAGE == 12 && GameView.Height < 600)
                Loader.drawImage(Game.backImg, 0, 0, 0);

            Loader.drawAnimation(41, 0, 0, 0);

            Loader.drawAnimation(40, 0, touch[4][0], touch[4][1]);
        }
        ImageFont[] imgFnt = Game.imgFnt;
        // clock bar; in quest mode filled in proportion to the elapsed gold or silver time
        Loader.drawAnimation(37, clockType + 3, touch[9][0], touch[9][1]);
        if (Game.gameMode == 0 && clockType > 0) {
            // Before goldTime the fill shows the share of goldTime used, and after it the share of
            // the gold-to-silver span. For example, gold 60, silver 120, gameTime 90 and a bar 200
            // wide give a fill of 100.
            int width = gameTime <= goldTime ? gameTime * (touch[9][2] - touch[9][0]) / goldTime
                    : (gameTime - goldTime) * (touch[9][2] - touch[9][0]) / (silverTime - goldTime);
            Loader.drawAnimation(37, clockType - 1 + 3, touch[9][0], touch[9][1], width, -1, -1);
        }
        Loader.drawAnimation(37, clockType, clockX, clockY);
        Game.imgFnt[3].drawString(timeString, clockCenterX, clockCenterY, 3);
        // puzzle score
        imgFnt[3].drawString(scoreString, scoreX, scoreY, 3);
     

        if (dConst.var(32) == 0) {
            drawCrystalBarV();
        } else {
            drawCrystalBarH();
        }

        drawTotemsH();
  
        drawBoard();

        drawGameButtons();
        
        drawAction();
    }

    @Override
    public void paintUI() {
       
        if (Game.orientation == 0) {
            drawLandscape();
        } else {
            drawPortrait();
        }
    }

    @Override
    public void process() {
        // synchronization with the server before leaving the game
        if (synchronizeStep >= 0) {
            Window.animate = false;
            if (synchronizeStep == 0) {
                if (!GameView.netWND(10)) {
                    showWindow(10);
                }
                synchronizeStep++;
            } else if (synchronizeStep >= 2) {
                synchronizeStep = -1;
                Window.animate = dConst.var(78) == 1;
                if (kudaPosleGdite == 1) {
                    Game.neNadoVMenu = true;
                    nError = 0;
                    if ((nError = Game.proEr14(0)) == 202) {
                        Game.records.addRecord(Game.gameMode, score);
                    }
                    GameView.closeModal();
                    showWindow(7);
                    Game.neNadoVMenu = false;
                } else if (kudaPosleGdite == 2) {
                    Game.neNadoVMenu = true;
                    nError = 0;
                    int result = Game.proEr14(0);
                    nError = result;
                    // A result of 0 restarts the synchronization with kudaPosleGdite 5, and 9191
                    // restarts it with 3. Any other result closes the modal at once, and its
                    // record is not added.
                    if (result != 9191) {
                        if (result == 0) {
                            // The return skips the shared return below only to keep
                            // synchronizeStep at 0, so the next frame starts the exchange again.
                            synchronizeStep = 0;
                            kudaPosleGdite = 5;
                            return;
                        }
                        GameView.closeModal();
                        showWindow(7);
                        Game.neNadoVMenu = false;
                    } else {
                        synchronizeStep = 0;
                        kudaPosleGdite = 3;
                    }
                } else if (kudaPosleGdite == 3) {
                    Game.neNadoVMenu = true;
                    nError = 0;
                    if ((nError = Game.proEr14(0)) == 202) {
                        Game.records.addRecord(Game.gameMode, score);
                    }
                    GameView.closeModal();
                    showWindow(7);
                    Game.neNadoVMenu = false;
                } else if (kudaPosleGdite == 4) {
                    Game.neNadoVMenu = true;
                    nError = 0;
                    nError = Game.proEr14(0);
                    GameView.closeModal();
                    showWindow(7);
                    Game.neNadoVMenu = false;
                } else if (kudaPosleGdite == 5) {
                    Game.neNadoVMenu = true;
                    nError = 0;
                    if ((nError = Game.proEr14(0)) == 202) {
                        Game.records.addRecord(Game.gameMode, score);
                    }
                    GameView.closeModal();
                    showWindow(7);
                    Game.neNadoVMenu = false;
                }
            } else {
                synchronizeStep++;
            }
            return;
        }

        //TIME
        deltaT = Game.deltaT;
        millis += deltaT;
        // Only one second is taken off per frame, so a frame longer than 2000 ms leaves a carry
        // that pays out one second on each of the next frames.
        if (millis >= 1000) {
            millis -= 1000;
            seconds++;
            gameTime++;
            if (Game.gameMode == 0) {
                Game.questTime++;
            } else if (Game.gameMode == 2) {
                Game.puzzleTime++;
            }
            // In quest mode, running past gameTimeTotal hands over to initClock, which sets up the
            // next clock stage.
            if (Game.gameMode == 0 && gameTime > gameTimeTotal) {
                initClock();
            }
            Awards.checkAward(23, null);
            if (seconds >= 60) {
                seconds -= 60;
                minutes++;
            }
            updateTimeString();
        }
        // Once started, cursorFrame counts up every frame. The demo restarts it at 2 on each tap.
        if (cursorFrame > 0) {
            cursorFrame++;
        }
        pushAwards();
        // In quest mode a level of 40 or more with clockType 0 opens window 1 as well as the board
        // result does.
        if (mb.next(deltaT) == 1 || Game.gameMode == 0 && clockType == 0 && level >= 40) {
            showWindow(1);
        }
        calcScore();

        //COMBO
        if (!Game.pokazPuzz) {
            // A combo counts as finished once more than 1100 ms pass without a new match. The
            // thresholds 4, 6 and 9 pick the message task, and fewer than 4 shows nothing.
            if (checkCombo && comboTime > 1100L) {
                checkCombo = false;
                if (comboStart) {
                    if (combo >= 9) {
                        addTask(new int[]{4, 1, 206, 3000});
                    } else if (combo >= 6) {
                        addTask(new int[]{4, 1, 205, 3000});
                    } else if (combo >= 4) {
                        addTask(new int[]{4, 1, 204, 3000});
                    }
                    if (combo > bestCombo) {
                        bestCombo = combo;
                    }
                }
                combo = 0;
                comboStart = false;
                comboItems = 0;
                comboCrystals = 0;
                comboBonus = 0;
                comboFrozen = 0;
                comboTime = 0L;
            }
            comboTime += deltaT;
        } else {
            checkCombo = false;
            combo = 0;
            comboStart = false;
            comboItems = 0;
            comboCrystals = 0;
            comboBonus = 0;
            comboFrozen = 0;
            comboTime = 0L;
        }
        // A hint shown during a board animation would point at cells that are moving, so it is
        // dropped.
        if (mb.isAnimation) {
            hint = -1;
            hintCount = 0;
        }

        // puzzle demo: plays the stored moves of xodi one after another
        if (Game.gameMode == 2 && Game.pokazPuzz && (!mb.isAnimation || Game.isTouch && Game.puzzle.match3.level == 20)) {
            if (!mb.isAnimation && nomXod == -1 && proigr == 0) {
                proigr = 1;
                nomXod = 0;
                kadrXod = 10;
                // On touch devices, level 20 plays the move list stored at index 40.
                puzzLevel = Game.isTouch && Game.puzzle.match3.level == 20 ? 40 : Game.puzzle.match3.level;
            }
            if (proigr == 1) {
                if (nomXod >= 0 && nomXod < xodi[puzzLevel].length) {
                    // Each move takes two phases that alternate through nadoXodit. One phase taps
                    // the cell itself and waits 40 frames. The other taps the neighbour in
                    // direction 0 to 3 (+x, -x, +y, -y), waits 10 frames and moves on to the next
                    // move.
                    if (kadrXod == 0) {
                        // The +1 puts the tap point just inside the cell, not on its edge.
                        pX = Game.puzzle.match3.boardX + xodi[puzzLevel][nomXod][0] * Match3Item.itemSize + 1;
                        pY = Game.puzzle.match3.boardY + xodi[puzzLevel][nomXod][1] * Match3Item.itemSize + 1;
                        if (nadoXodit) {
                            kadrXod = 40;
                        } else {
                            kadrXod = 10;
                            switch (xodi[puzzLevel][nomXod][2]) {
                                case 0:
                                    pX += Match3Item.itemSize;
                                    break;
                                case 1:
                                    pX -= Match3Item.itemSize;
                                    break;
                                case 2:
                                    pY += Match3Item.itemSize;
                                    break;
                                case 3:
                                    pY -= Match3Item.itemSize;
                                    break;
                            }
                            // After the last move, proigr, nomXod and kadrXod go back to -1, so
                            // the demo does not start again until proigr is set to 0.
                            if (++nomXod == xodi[puzzLevel].length) {
                                proigr = -1;
                                nomXod = -1;
                                kadrXod = -1;
                            }
                        }
                        nadoXodit = !nadoXodit;
                        cursorFrame = 2;
                        mb.selectItem(pX - boardX, pY - boardY);
                    } else {
                        kadrXod--;
                    }
                }
            }
        }

        //HINT
        if (hintTime > 0 && (hintTime -= deltaT) <= 0) {
            hintTime = 0;
            hint = -1;
            hintCount = 0;
        }
        // When the cooldown ends, the max is cleared together with it. The fill is drawn only
        // while hintInterval is above 0.
        if (hintInterval > 0 && (hintInterval -= deltaT) <= 0) {
            hintInterval = 0;
            hintIntervalMax = 0;
        }
        if (hintTime > 0 && hintCount == 0 && autoHint) {
            showHint(100, hintTime, hintInterval, true);
        }
        taskAction();

        //SCORE
        if (scoreAdd > 0) {
            int step;
            if (scoreAdd > 50) {
                // a fifth of the rest, rounded to tens
                step = scoreAdd / 5;
                int rest = step % 10;
                if (rest > 0) {
                    if (rest >= 5) {
                        step = step - rest + 10;
                    } else {
                        step -= rest;
                    }
                }
                if (step < 10) {
                    step = 10;
                }
            } else {
                step = 10;
            }
            if (scoreAdd < step) {
                step = scoreAdd;
            }
            score += step;
            scoreTmp += step;
            scoreAdd -= step;
            // Award 21 is checked once per drained batch, with the whole batch total that scoreTmp
            // gathered.
            if (scoreAdd <= 0) {
                awardParam[0] = scoreTmp;
                scoreTmp = 0;
                Awards.checkAward(21, awardParam);
            }
            scoreString = Integer.toString(score + globalScore);
        }
        if (currentTotem >= 0 && dConst.var(60) == 1) {
            totemShakeX = GameUtil.getRandom(3) - 2;
            totemShakeY = GameUtil.getRandom(3) - 2;
        }

        //CRYSTAL BAR
        if (crystalBarCurH < crystalBarH) {
            crystalBarCurH += crystalBarSpeed;
            if (crystalBarCurH >= crystalBarH) {
                crystalBarCurH = crystalBarH;
            }
            if (crystalBarCurH >= crystalBarMax) {
                gameOver();
            }
        } else if (crystalBarCurH >= crystalBarMax && Game.gameMode == 0 && GameView.inGame()) {
            gameOver();
        }

        //SUPER MODE
        if (superAdd > 0 && !Game.pokazPuzz) {
            // Super progress is fixed point with 10 fractional bits, so 102400 is 100 << 10. Each
            // frame with pending superAdd adds superProgressInc whole units.
            superProgress += superProgressInc << 10;
            superAdd--;
            if (superProgress >= 102400) {
                superProgress = 102400;
                superAdd = 0;
                superMode = true;
                awardParam[0] = 1;
                Awards.checkAward(5, awardParam);
                Awards.checkAward(17, null);
                addTask(new int[]{4, 2, 203, 3000});
                playSound(4);
            }
        } else if (superProgress > 0) {
            if (superMode) {
                int upgrade = town.upgradeLevel[1];
                if (upgrade > 0) {
                    // In super mode a full bar drains in upgradeParam milliseconds, or 10000 ms
                    // with no upgrade. For example, with deltaT 50 and no upgrade it drops 50 *
                    // 102400 / 10000 = 512 per frame, which is 200 frames in all.
                    superProgress -= (int) (deltaT * 102400L / Town.upgradeParam[1][upgrade - 1]);
                } else {
                    superProgress -= (int) (deltaT * 102400L / 10000L);
                }
            } else {
                // Outside super mode the bar loses a fixed dust_out_speed per frame, whatever the
                // frame time is.
                superProgress -= dust_out_speed;
            }
            if (superProgress <= 0) {
                if (superMode) {
                    superMode = false;
                }
                superProgress = 0;
            }
        }
        testAwards();
        checkLesson(deltaT);
        frame++;
        playSound();
    }

    private void cheat() {
        if (selected == 4) {
            gameOver();
            selected = -1;
        } else if (selected == 9 && Game.gameMode == 0) {
            // Sets the clock to the end of the current gold or silver period, then rebuilds
            // minutes and seconds from the new gameTime.
            if (gameTime <= goldTime) {
                gameTime = goldTime;
                gameTimeTotal = goldTime;
            } else if (gameTime <= silverTime) {
                gameTime = silverTime;
                gameTimeTotal = silverTime;
            }
            minutes = gameTime / 60;
            seconds = gameTime % 60;
            selected = -1;
        }
        // Totem touches 0 to 6 run testAwards_, except on stage 6, where only button 8 does.
        if (selected < 0 && dConst.STAGE != 6) {
            int totem = Loader.downTouch(totemTouch, pX, pY);
            if (totem >= 0 && totem < 7) {
                testAwards_();
            }
        }
        if (selected == 8 && dConst.STAGE == 6) {
            testAwards_();
        }
    }

}
