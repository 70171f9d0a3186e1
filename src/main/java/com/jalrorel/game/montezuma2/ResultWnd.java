/*
 * Shows an end-of-level results window over a GameScreen and picks one of three layouts (match-3
 * quest, bonus level, puzzle) from the parent's runtime class and the game mode. The constructor
 * copies the parent's final statistics into the max* fields. Each frame, process() runs a step
 * state machine that reveals rows one at a time and counts numbers up from zero to those finals,
 * with timed pauses in between. paintUI() draws only the rows whose show flags are set. A button
 * press during the animation (modalResult) jumps straight to the final state, and only a press
 * made at the final step reaches the base Window handling.
 */
package com.jalrorel.game.montezuma2;

public class ResultWnd extends Window{
    /**
     * Values of type; paintUI and process switch on type to choose the matching draw and step
     * routine.
     */
    private final int WND_MATCH3 = 0;
    private final int WND_BONUS_LEVEL = 1;
    private final int WND_PUZZLE = 2;
    /**
     * Pause length that step 51 counts down by subtracting Game.deltaT on each tick.
     */
    private final int DELAY = 200;
    /**
     * counter is the value shown so far, and counterAdd is what still has to be added to reach the
     * target.
     */
    private int counter;
    private int counterAdd;
    /**
     * step is the current state. States 50 and 51 form a shared pause, and nextStep holds the
     * state to resume at when the pause ends.
     */
    private int step;
    private int nextStep;
    private int delay;
    private int type;
    private boolean showScore;
    private boolean showTime;
    private boolean showGold;
    private boolean showCombo;
    private boolean showItems;
    private boolean showBonus;
    private boolean showTotem;
    private boolean showAccuracy;
    private boolean showMoves;
    private boolean showMinMoves;
    private boolean showMask;
    private int score;
    private String scoreString = "";
    private String time = "";
    private int gold;
    private String goldString = "";
    private int combo;
    private String bestCombo = "";
    private int destroyedItems;
    private String destroyed = "";
    private int bonus;
    private String usedBonus = "";
    private int totem;
    private String usedTotem = "";
    private int accuracy;
    private String accuracyString = "";
    private int moves;
    private String movesString = "", minMovesString = "";
    private int iconW, iconH;
    /**
     * Frame offset passed to drawIcon for the time/mask icon. It comes from the parent's mask and
     * is forced to 0 in puzzle mode when minMoves is negative.
     */
    private int timeIcon;
    /**
     * Final values copied from the parent. The counting animation targets them, and modalResult
     * writes them out directly.
     */
    private int maxScore;
    private int maxGold;
    private int maxCombo;
    private int maxItems;
    private int maxBonus;
    private int maxTotem;
    private int maxMoves, minMoves;
    private int maxAccuracy;
    /**
     * Per-type vertical offset of the first result row, read from dConst.
     */
    private int offsY;

    public ResultWnd(GameScreen p, int width, int id){
        super(p, Loader.getFrameWidth(p.getWidth(), p.getWidth(), 0),
              Loader.getFrameHeight(p.getHeight(), p.getHeight(), 0),
              StringManager.getProperty(Game.pokazPuzz ? "T524" : "T260"), null, 0, id);
        // A Match3 parent in any mode other than quest or puzzle keeps the super-sized frame, and
        // type stays at its default 0, so the match-3 layout is drawn.
        if(this.p instanceof Match3){
            // Icon size comes from the first rectangle of animation 33, the same animation that
            // drawIcon draws from.
            int[][] r = Loader.getAnimationRect(33, 0);
            iconW = r[0][2];
            iconH = r[0][3];
            Match3 m3 = (Match3)this.p;
            maxScore = m3.score;
            time = m3.timeString;
            timeIcon = m3.mask;
            if(Game.gameMode == Game.GM_QUEST){
                Width = Loader.getFrameWidth(dConst.var(9), 0, 0);
                Height = Loader.getFrameHeight(dConst.var(10), 0, 0);
                type = WND_MATCH3;
                maxGold = m3.gold;
                maxCombo = m3.bestCombo;
                maxItems = m3.destroyed;
                maxBonus = m3.usedBonus;
                maxTotem = m3.usedTotem;
                offsY = dConst.var(33);
            }else if(Game.gameMode == Game.GM_PUZZLE){
                Width = Loader.getFrameWidth(dConst.var(13), 0, 0);
                Height = Loader.getFrameHeight(dConst.var(14), 0, 0);
                type = WND_PUZZLE;
                maxMoves = m3.moves;
                minMoves = m3.minMoves;
                maxItems = m3.destroyed;
                if(minMoves < 0)timeIcon = 0;
                offsY = dConst.var(35);
                if(Game.pokazPuzz){
                    // The pokazPuzz layout skips the mask icon and the time and items rows, so the
                    // frame shrinks by one icon height plus two font lines.
                    Height -= iconH + (Game.imgFnt[dConst.var(5)].getHeight() << 1);
                }
            }
        }else if(this.p instanceof BonusLevel){
            Width = Loader.getFrameWidth(dConst.var(11), p.getWidth(), 0);
            Height = Loader.getFrameHeight(dConst.var(12), p.getHeight(), 0);
            type = WND_BONUS_LEVEL;
            maxScore = ((BonusLevel)this.p).score;
            time = ((BonusLevel)this.p).timeString;
            maxAccuracy = ((BonusLevel)this.p).accuracy;
            offsY = dConst.var(34);
        }
        
        // Centres the window. For example, a 480-wide screen with Width 300 gives x = 90.
        x = (p.getWidth() - Width) >> 1;
        y = (p.getHeight() - Height) >> 1;
        
        final int[] by = getButtonsParam();
        
        // Button width is the text width of T117 plus the padding from getButtonsParam()[2]. Both
        // buttons share this width.
        int wc = Loader.getButtonWidth(Game.imgFnt[5], StringManager.getProperty("T117"));
        wc += by[2];
        
        int hc=by[3];
        
        // n is half the spacing value var(36) and is used as the horizontal offset of each of the
        // two buttons.
        int n = dConst.var(36) >> 1;
        
        // On STAGE 3, if two buttons would be wider than the screen, wc shrinks and the offset is
        // dropped. For a 240 screen with n=5 and wc=130: 260 > 240, so wc = 120 - 10 - 5 = 105.
        if(dConst.STAGE == 3){
            if(wc << 1 > p.getWidth()){
                wc = (p.getWidth() >> 1) - (n << 1) - n;
                n = 0;
            }
        }

        int oi = dConst.STAGE == 3 ? 2 : 0;
        // One centred button is used when var(89) is 0 or in pokazPuzz mode. Only pokazPuzz
        // applies the per-stage vertical shift below.
        if(dConst.var(89) == 0 || Game.pokazPuzz){
            int shiftY = 0;
            if(Game.pokazPuzz){
                switch(dConst.STAGE){
                case 2:
                    shiftY = 10;
                    break;
                case 3:
                    shiftY = 15;
                    break;
                case 4:
                    shiftY = 12;
                    break;
                case 8:
                    shiftY = 13;
                    break;
                case 10:
                    shiftY = 20;
                    break;
                case 16:
                    shiftY = 60;
                    break;
                default:
                    shiftY = 10;
                }
            }
            addButton(0, shiftY, wc, hc, 104, wc >> 1, frameH, 33);
            kolvoKnop = 1;
        }else {
            // Two buttons with ids 104 and 117. On STAGE 3 oi adds 2 to the first one's offset.
            addButton(n + oi, 0, wc, hc, 104, 0, frameH, 33);
            addButton(-n, 0, wc, hc, 117, wc, frameH, 33);
            kolvoKnop = 2;
        }
    }
    
    private void drawIcon(int x, int y, int nom){
        Loader.drawAnimation(33, nom+1, x, y);
    }
    
    /**
     * Rows are laid out top-down, and y advances by a fixed amount after each row whether or not
     * that row is shown yet, so earlier rows never move as later ones appear.
     */
    private void drawMatch3Results(){
        int halfX = Width >> 1;
        // offset is the left margin (frameW shifted by var(46)), and offsYCntW is the mirrored
        // right-hand x where values are placed.
        int offset = frameW >> dConst.var(46);
        int offsYCntW = Width - offset;
        int y = frameH + offsY;
        ImageFont fnt = Game.imgFnt[dConst.var(5)];
        ImageFont fnt2 = Game.imgFnt[4];
        
        int dy = fnt.getHeight();
        y += fnt2.getHeight() >> 1;

        if(dConst.STAGE == 5 && StringManager.getProperty("ILANG", 0) == 9){
            y -= 13;
        }
        
        /*
         * Score
         */
        if(showScore){
          // Label and value share one x with different anchor arguments. For STAGE 2, 3 and 5 with
          // languages 4 or 6, the pair is nudged right.
          int shiftX = 0;
          int lang = StringManager.getProperty("ILANG", 0);
          if(dConst.STAGE == 2 && (lang == 4 || lang == 6))
              shiftX = 20;
          if(dConst.STAGE == 3 && (lang == 4 || lang == 6))
              shiftX = 20;
          if(dConst.STAGE == 5 && (lang == 4 || lang == 6))
              shiftX = 10;

          fnt2.drawString(StringManager.getProperty("T263"), halfX + shiftX, y, 10);
          fnt.drawString(scoreString, halfX + shiftX, y, 2);
        }
        
        y += dy;
        
        if(showTime){
            int shiftX = 0;
            int lang = StringManager.getProperty("ILANG", 0);
            if(dConst.STAGE == 2 && (lang == 3 || lang == 4))
                shiftX = 5;
            // Time and gold labels are centred in two columns, at one quarter and three quarters
            // of the width.
            fnt2.drawString(StringManager.getProperty("T264"), (halfX >> 1) + shiftX, y, 3);
        }
        if(showGold){
            fnt2.drawString(StringManager.getProperty("T265"), (halfX >> 1) + halfX, y, 3);
        }
        
        y += (fnt2.getHeight() << 1) / 3;
        if(dConst.STAGE == 5 && StringManager.getProperty("ILANG", 0) == 9){
            y -= 5;
        }
        
        int zprW = fnt.stringWidth(" ");
          
        int wr;
        // Centres icon, space and time text inside the left half. For example, halfX 120, iconW
        // 20, space 4 and text 40 give wr = (120 - 64) >> 1 = 28.
        if(showTime){
            wr = iconW;
            wr += zprW;
            wr += fnt.stringWidth(time);
            wr = (halfX - wr) >> 1;
            drawIcon(wr, y, timeIcon);
            // y is lowered by half an icon only while the text is drawn, then restored so the gold
            // block starts at the same y.
            y += iconH >> 1;
            fnt.drawString(time, wr+iconW+zprW, y, 2);
            y -= iconH >> 1;
        }
        
        if(showGold){
            wr = iconW;
            wr += zprW;
            // Width is measured on "000" rather than the live gold string, so the block does not
            // shift while the number counts up.
            wr += fnt.stringWidth("000");
            wr = halfX + ((halfX - wr) >> 1);
            drawIcon(wr, y, 3);
            y += iconH >> 1;
            fnt.drawString(goldString, wr+iconW+zprW, y, 2);
            y -= iconH >> 1;
        }
        
        // Moves below the icon row to the single-column rows: combo, items, bonus and totem.
        y += iconH + ((fnt2.getHeight() << 1) / 3);
        if(showCombo){
            fnt2.drawString(StringManager.getProperty("T266"), offset, y, 2);
            fnt.drawString(bestCombo, offsYCntW, y, 10);
        }
        
        y += dy;
        if(showItems){
            fnt2.drawString(StringManager.getProperty("T267"), offset, y, 2);
            fnt.drawString(destroyed, offsYCntW, y, 10);
        }
        
        y += dy;
        if(showBonus){
            fnt2.drawString(StringManager.getProperty("T268"), offset, y, 2);
            fnt.drawString(usedBonus, offsYCntW, y, 10);
        }
        
        y += dy;
        if(showTotem){
            fnt2.drawString(StringManager.getProperty("T269"), offset, y, 2);
            fnt.drawString(usedTotem, offsYCntW, y, 10);
        }
    }
    
    /**
     * Uses the same fixed-advance row pattern as the match-3 layout, with font var(8) and the rows
     * score, time and accuracy.
     */
    private void drawBonusResults(){
        int halfX = Width >> 1;
        int offset = frameW >> dConst.var(46);
        int offsYCntW = Width - offset;
        int y = frameH + offsY;
        ImageFont fnt = Game.imgFnt[dConst.var(8)];
        ImageFont fnt2 = Game.imgFnt[4];
        
        int dy = fnt.getHeight();
        y += fnt2.getHeight();
        
        /*
         * Score
         */
        if(showScore){
          int shiftX = 0;
          int lang = StringManager.getProperty("ILANG", 0);
          if(dConst.STAGE == 2 && (lang == 4 || lang == 6))
              shiftX = 20;
          if(dConst.STAGE == 3 && (lang == 4 || lang == 6))
              shiftX = 20;
          if(dConst.STAGE == 5 && (lang == 4 || lang == 6))
              shiftX = 10;

          fnt2.drawString(StringManager.getProperty("T263"), halfX + shiftX, y, 10);
          fnt.drawString(scoreString, halfX + shiftX, y, 2);
        }
        
        y += dy;
        
        if(showTime){
            fnt2.drawString(StringManager.getProperty("T264"), offset, y, 2);
            fnt.drawString(time, offsYCntW, y, 10);
        }
        y += dy;
        if(showAccuracy){
            fnt2.drawString(StringManager.getProperty("T270"), offset, y, 2);
            fnt.drawString(accuracyString, offsYCntW, y, 10);
        }
    }
    
    /**
     * Score, moves and min-moves rows are always laid out. In non-pokazPuzz mode a centred mask
     * icon, time and destroyed-percent rows follow.
     */
    private void drawPuzzleResults(){
        int halfX = Width >> 1;
        int offset = frameW >> dConst.var(46);
        int offsYCntW = Width - offset;
        int y = frameH + offsY;
        ImageFont fnt = Game.imgFnt[dConst.var(5)];
        ImageFont fnt2 = Game.imgFnt[4];
        
        int dy = fnt.getHeight();
        y += fnt2.getHeight();
        
        /*
         * Score
         */
        if(showScore){
          int shiftX = 0;
          int lang = StringManager.getProperty("ILANG", 0);
          if(dConst.STAGE == 2 && (lang == 4 || lang == 6))
              shiftX = 20;
          if(dConst.STAGE == 3 && (lang == 4 || lang == 6))
              shiftX = 20;
          if(dConst.STAGE == 5 && (lang == 4 || lang == 6))
              shiftX = 10;

          fnt2.drawString(StringManager.getProperty("T263"), halfX + shiftX, y, 10);
          fnt.drawString(scoreString, halfX + shiftX, y, 2);
        }
        
        y += dy;
        
        if(showMoves){
            fnt2.drawString(StringManager.getProperty("T271"), offset, y, 2);
            fnt.drawString(movesString, offsYCntW, y, 10);
        }
        y += dy;
        if(showMinMoves){
            // Wrap width for the T272 label is the space between the margins minus room for a
            // three-digit value.
            int sw = offsYCntW - offset;
            sw -= fnt2.stringWidth("000");
            int lang = StringManager.getProperty("ILANG", 0);
            // For these stage/language pairs the label is lifted a few pixels and the last
            // argument is set to -2 instead of 0.
            if(dConst.STAGE == 2 && (lang == 3 || lang == 4)){
                Loader.drawBlockText(StringManager.getProperty("T272"), 4,
                        offset, y-4, 2, sw, -2);
            }else if(dConst.STAGE == 3 && lang == 3){
                Loader.drawBlockText(StringManager.getProperty("T272"), 4,
                        offset, y-3, 2, sw, -2);
            }else{
                Loader.drawBlockText(StringManager.getProperty("T272"), 4,
                        offset, y, 2, sw, 0);
            }
            fnt.drawString(minMovesString, offsYCntW, y, 10);
        }
        if(!Game.pokazPuzz){
            y += fnt2.getHeight();
            if(showMask){
              // Subtraction binds tighter than the shift, so this is (Width - iconW) >> 1, which
              // centres the icon.
              drawIcon(Width - iconW >> 1, y, timeIcon);
            }
            y += ((fnt.getHeight() >> 1) + iconH);
            if(showTime){
                fnt2.drawString(StringManager.getProperty("T264"), offset, y, 2);
                fnt.drawString(time, offsYCntW, y, 10);
            }
            y += dy;
            if(showItems){
                fnt2.drawString(StringManager.getProperty("T267"), offset, y, 2);
                fnt.drawString(destroyed, offsYCntW, y, 10);
            }
        }
    }
    
    public void paintUI(){
        switch(type){
        case WND_MATCH3:
            drawMatch3Results();
            break;
        case WND_BONUS_LEVEL:
            drawBonusResults();
            break;
        case WND_PUZZLE:
            drawPuzzleResults();
            break;
        default:
        }
    }
    
    /**
     * Adds one chunk per call and returns true once nothing remains; a zero or negative target
     * returns true on the first call. Above 50, the chunk is a fifth of the remainder rounded to
     * the nearest ten, never below 10. For example, 237 gives 47, rounded to 50, leaving 187; then
     * 40 leaves 147. Between 11 and 50 the chunk is 10, and at 10 or below it is 1.
     */
    private boolean counter(){
        if(counterAdd > 0){
            int minus = 1;
            if(counterAdd > 10)minus = 10;
            if(counterAdd > 50){
                minus = counterAdd / 5;
                int m = minus % 10;
                if(m > 0){
                    if(m < 5){
                        minus -= m;
                    }else{
                        minus = minus - m + 10;
                    }
                }
                if(minus < 10) minus = 10;
            }
            if(counterAdd < minus)minus = counterAdd;
            counter += minus;
            counterAdd -= minus;
        }
        return counterAdd>0 ? false:true;
    }
    
    /**
     * Enters pause state 50 and records where to resume. Step 50 resets delay to DELAY, so the
     * pause length comes from that constant.
     */
    private void nextStep(int step, int delay){
        this.step = 50;
        nextStep = step;
        this.delay = delay;
    }
    
    /**
     * Order is score, time, gold, combo, items, bonus, totem, with a pause after each. Step 14 is
     * terminal, and modalResult tests for it.
     */
    private void processMatch3(){
        switch(step){
        case 0:
            showScore = true;
            counter = 0;
            counterAdd = maxScore;
            step = 1;
            break;
        case 1:
            if(counter()){
                nextStep(2,DELAY);
            }
            // The display is updated on every tick, including the one where counting finishes, so
            // the last value shown equals the target.
            score = counter;
            scoreString = "   " + score;
            break;
        case 2:
            // Time is shown without counting because its string was set in the constructor.
            showTime = true;
            step = 3;
            break;
        case 3:
            nextStep(4, DELAY);
            break;
        case 4:
            showGold = true;
            counter = 0;
            counterAdd = maxGold;
            step = 5;
            break;
        case 5:
            if(counter()){
                nextStep(6,DELAY);
            }
            gold = counter;
            goldString = Integer.toString(gold);
            break;
        case 6:
            showCombo = true;
            counter = 0;
            counterAdd = maxCombo;
            step = 7;
            break;
        case 7:
            if(counter()){
                nextStep(8,DELAY);
            }
            combo = counter;
            bestCombo = Integer.toString(combo);
            break;
        case 8:
            showItems = true;
            counter = 0;
            counterAdd = maxItems;
            step = 9;
            break;
        case 9:
            if(counter()){
                nextStep(10,DELAY);
            }
            destroyedItems = counter;
            destroyed = Integer.toString(destroyedItems);
            break;
        case 10:
            showBonus = true;
            counter = 0;
            counterAdd = maxBonus;
            step = 11;
            break;
        case 11:
            if(counter()){
                nextStep(12,DELAY);
            }
            bonus = counter;
            usedBonus = Integer.toString(bonus);
            break;
        case 12:
            showTotem = true;
            counter = 0;
            counterAdd = maxTotem;
            step = 13;
            break;
        case 13:
            if(counter()){
                step = 14;
            }
            totem = counter;
            usedTotem = Integer.toString(totem);
            break;
            
        case 50:
            delay = DELAY;
            step = 51;
            break;
        case 51:
            // Counts the pause down by the frame delta. For example, 200 with a deltaT of 16
            // resumes on the 13th tick.
            int t = (int)(delay - Game.deltaT);
            delay = t;
            if(t <= 0)
                step = nextStep;
            break;
        default:
        }
    }
    
    /**
     * Order is score, time, accuracy. Step 6 is terminal and matches the check in modalResult.
     */
    private void processBonus(){
        switch(step){
        case 0:
            showScore = true;
            counter = 0;
            counterAdd = maxScore;
            step = 1;
            break;
        case 1:
            if(counter()){
                nextStep(2, DELAY);
            }
            score = counter;
            scoreString = "   " + score;
            break;
        case 2:
            showTime = true;
            step = 3;
            break;
        case 3:
            nextStep(4, DELAY);
            break;
        case 4:
            showAccuracy = true;
            counter = 0;
            counterAdd = maxAccuracy;
            step = 5;
            break;
        case 5:
            if(counter()){
                step = 6;
            }
            accuracy = counter;
            accuracyString = Integer.toString(accuracy) + "%";
            break;
            
        case 50:
            delay = DELAY;
            step = 51;
            break;
        case 51:
            int t = (int)(delay - Game.deltaT);
            delay = t;
            if(t <= 0)
                step = nextStep;
            break;
        default:
        }
    }
    
    /**
     * Order is score, moves, min moves, mask, time, items. In pokazPuzz mode, step 5 jumps
     * straight to terminal step 12 after a pause.
     */
    private void processPuzzle(){
        switch(step){
        case 0:
            showScore = true;
            counter = 0;
            counterAdd = maxScore;
            step = 1;
            break;
        case 1:
            if(counter()){
                nextStep(2, DELAY);
            }
            score = counter;
            scoreString = "   " + score;
            break;
        case 2:
            showMoves = true;
            counter = 0;
            counterAdd = maxMoves;
            step = 3;
            break;
        case 3:
            if(counter()){
                nextStep(4, DELAY);
            }
            moves = counter;
            movesString = Integer.toString(moves);
            break;
        case 4:
            // Min moves are not counted up, and the row appears only for a positive minimum.
            showMinMoves = minMoves > 0;
            minMovesString = Integer.toString(minMoves);
            step = 5;
            break;
        case 5:
            if(Game.pokazPuzz){
              nextStep(12, DELAY);
              break;
            }
            nextStep(6, DELAY);
            break;
        case 6:
            showMask = true;
            step = 7;
            break;
        case 7:
            nextStep(8, DELAY);
            break;
        case 8:
            showTime = true;
            step = 9;
            break;
        case 9:
            nextStep(10, DELAY);
            break;
        case 10:
            showItems = true;
            counter = 0;
            counterAdd = maxItems;
            step = 11;
            break;
        case 11:
            if(counter()){
                step = 12;
            }
            destroyedItems = counter;
            // Destroyed items are shown as a percentage in puzzle mode.
            destroyed = Integer.toString(destroyedItems) + "%";
            break;
            
        case 50:
            delay = DELAY;
            step = 51;
            break;
        case 51:
            int t = (int)(delay - Game.deltaT);
            delay = t;
            if(t <= 0)
                step = nextStep;
            break;
        default:
        }
    }

    public void process(){
        // Base Window processing runs before the result animation advances each frame.
        super.process();
        if(type == WND_MATCH3)
            processMatch3();
        else if(type == WND_BONUS_LEVEL)
            processBonus();
        else if(type == WND_PUZZLE)
            processPuzzle();
    }

    /**
     * If the animation has not reached its terminal step, the press only jumps every row to its
     * final value and is consumed. A later press at the terminal step reaches super.modalResult.
     */
    public void modalResult(int action){
       if(type == WND_MATCH3 && step != 14){
            showScore = true;
            showTime = true;
            showGold = true;
            showCombo = true;
            showItems = true;
            showBonus = true;
            showTotem = true;
            scoreString = "   " + maxScore;
            goldString = Integer.toString(maxGold);
            bestCombo = Integer.toString(maxCombo);
            destroyed = Integer.toString(maxItems);
            usedBonus = Integer.toString(maxBonus);
            usedTotem = Integer.toString(maxTotem);
            step = 14;
            return;
        }else if(type == WND_BONUS_LEVEL && step != 6){
            showScore = true;
            showTime = true;
            showAccuracy = true;
            scoreString = "   " + maxScore;
            accuracyString = Integer.toString(maxAccuracy) + "%";
            step = 6;
            return;
        }else if(type == WND_PUZZLE && step != 12){
            // Mirrors the state steps 0 to 11 would leave, including showing min moves only when
            // positive.
            showScore = true;
            scoreString = "   " + maxScore;
            showMoves = true;
            movesString = Integer.toString(maxMoves);
            showMinMoves = minMoves > 0;
            minMovesString = Integer.toString(minMoves);
            showMask = true;
            showTime = true;
            showItems = true;
            destroyed = Integer.toString(maxItems) + "%";
            step = 12;
            return;
        }
        
        super.modalResult(action);
    }
}
