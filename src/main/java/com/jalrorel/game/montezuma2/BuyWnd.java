/*
 * Builds and paints a window about one town item: its title, icon, level line, price line and
 * description, with up to three buttons below. The constructor picks string keys from the item
 * index and its current level, measures the text through getContentHeight, sizes and centres the
 * frame, then places buttons either in a row or stacked, depending on dConst.var(44). paintUI
 * later draws the same content downward from textY, so getContentHeight and paintUI must advance
 * by the same steps. drawIcon layers animation frames chosen by item range and town type.
 */
package com.jalrorel.game.montezuma2;

public class BuyWnd extends Window{

    private int item;
    /**
     * Base string key for this item: the title is "T"+ptr and the per-level descriptions use the
     * keys after it.
     */
    private int ptr;
    /**
     * Read once from the town in the constructor, so the window keeps showing this level even if
     * the item changes later.
     */
    private int level;
    private String levelString;
    private String priceString;
    private String infoString;
    private int iconW;
    private int iconH;
    
    private static final int B_CLOSE   = 0;
    private static final int B_BUY     = 1;
    private static final int B_BUYSMS  = 2;    
    
    /* buy windows */
    public static final int WN_INFO           = 0;
    public static final int WN_BUY            = 1;
    public static final int WN_BUY_DISABLED   = 2;
    
    public BuyWnd(final Town town, int type, int dw, int dh, int item, int frmStyle, int id) {
        super(town, dw, dh, null, null, frmStyle, id);
        this.item = item;
        // Each item owns five consecutive keys, so item 2 gives ptr 30, with title T30 and level
        // descriptions from T31.
        ptr = 20 + 5*item;
        int[] sizes = town.getIconSize(item); 
        iconW = sizes[0];
        iconH = sizes[1];
        int h;
        level = ((Town)p).getItemLevel(item);
        // WN_INFO describes the current level and uses price index level-1, while both buy types
        // describe the next level at price index level; at level 2, info shows level 2 and
        // getItemPrice(item,1), buy shows level 3 and getItemPrice(item,2).
        if (type==WN_INFO) {
            levelString = StringManager.getProperty("T100")+" "+Integer.toString(level);            
            priceString = StringManager.getProperty("T101")+" "+Integer.toString(Town.getItemPrice(item,level-1));
            infoString = StringManager.getProperty("T"+(ptr+level));            
        } else {
            levelString = StringManager.getProperty("T100")+" "+Integer.toString(level+1);
            priceString = StringManager.getProperty("T101")+" "+Integer.toString(Town.getItemPrice(item,level));            
            infoString = StringManager.getProperty("T"+(ptr+(level+1)));
        }
        // Must run after ptr, iconH and infoString are set, because getContentHeight reads all
        // three.
        h = getContentHeight();
        int buttonLayout = dConst.var(44);
        int[] tp = getButtonsParam();
        
        // The widest label among Close, Buy and, for VIP, the extra purchase label becomes the
        // single width used by every button.
        int maxButtonWS = Loader.getButtonWidth(Game.imgFnt[5], StringManager.getProperty("T19"));
        int tempW = Loader.getButtonWidth(Game.imgFnt[5], StringManager.getProperty("T18"));
        
        if ( maxButtonWS<tempW ) {
            maxButtonWS = tempW;
        }
        if ( Game.isVIP != false) {
            if (Game.androidMarket != null)
                tempW = Loader.getButtonWidth(Game.imgFnt[5], "   "+StringManager.getProperty("T529"));                
            else 
                tempW = Loader.getButtonWidth(Game.imgFnt[5], StringManager.getProperty("T286"));
            
            if (maxButtonWS<tempW) {
                maxButtonWS = tempW;
            }
        } 
        
        int maxButtonW = maxButtonWS;
        // In the stacked layout, buttons narrower than two thirds of Width are widened to a width
        // Loader derives from that value.
        if ((buttonLayout == 1) && (maxButtonWS < ((Width << 1) / 3))) {
            maxButtonW = Loader.getButtonWidth((Width<<1)/3, Width);
        }
        
        int spritType2H = tp[3];
        
        int space = dConst.var(36);
        // Only the three-button row needs this: if three buttons and four gaps overflow dw, the
        // gap becomes the leftover split four ways, never below zero; dw 300, button 90 and gap 20
        // need 350, so the gap becomes (300-270)/4 = 7.
        if ((buttonLayout == 0) && (type != WN_INFO) && Game.isVIP) { 
            int f1W = maxButtonW * 3; 
            int f1WSpace = space * 4; 
            if ((f1W + f1WSpace) > dw) {
                space = dw - f1W;
                space = space / 4; 
                if (space < 0) {
                    space = 0;
                }
            }
        }
        
        // Base frame content height: measured text plus frameH plus one line of font 4.
        int ww = h + (frameH + Game.imgFnt[4].getHeight());
        int bbH = 0;
        // Stacked buttons grow the height by all but one button height; with n 3, button height 40
        // and gap 10, bbH is 140 and ww grows by 100.
        if (buttonLayout == 1) {
            int x = spritType2H; 
            int n;
            n = Game.isVIP ? 3 : 2;
            if (type == WN_INFO) {
                if ((level < 4) && Game.isVIP) {
                    n = 2;
                } else {
                    n = 1;
                }
            }
            bbH = x * n + (n - 1) * space;
            ww = ww + (bbH - x);
        }
        // The requested dh is a minimum height.
        if (dh > ww) {
            ww = dh;
        }
        
        Height = Loader.getFrameHeight(ww, town.getHeight(), frmStyle);
        // Centres the window vertically in the town; calcOffset runs only after Height and y are
        // final.
        y = (town.getHeight() - Height) >> 1;
        calcOffset();
        
        int spSpace2 = space;
        
        int fX = maxButtonW >> 1 ; 
        if (buttonLayout == 0) {
            /* standart orientation */
            int ff = frameH;
            textY = (Height - h - frameH) >> 1;
            if (type == WN_INFO) {
                // Below level 4 a VIP user gets Close and the extra purchase button at -space and
                // +space, and kolvoKnop records two buttons; otherwise a single centred Close is
                // added.
                if ((level < 4) && Game.isVIP) { 
                    addButton(-spSpace2, ff, maxButtonW, spritType2H, 19, B_CLOSE, maxButtonW, 0, 33);
                    
                    if (Game.androidMarket != null)
                        addButton(spSpace2, ff, maxButtonW, spritType2H, 529, B_BUYSMS, 1, 0, 0, 33);
                    else 
                        addButton(spSpace2, ff, maxButtonW, spritType2H, 286, B_BUYSMS, 1, 0, 0, 33);
                    
                    kolvoKnop = 2;
                } else {
                    addButton(0, ff, maxButtonW, spritType2H, 19, B_CLOSE, fX, 0, 33);
                }
            } else {
                // Passed with the Buy button: B_BUYSMS for WN_BUY_DISABLED, B_CLOSE for WN_BUY.
                int bid = type == WN_BUY_DISABLED ? B_BUYSMS : B_CLOSE;
                if (!Game.isVIP) { 
                    addButton(-spSpace2, ff, maxButtonW, spritType2H, 19, B_CLOSE, maxButtonW, 0, 33);
                    addButton(spSpace2, ff, maxButtonW, spritType2H, 18, B_BUY, bid, 0, 0, 33);
                    kolvoKnop = 2;
                } else {
                    // Three-button row: Close sits at offset 0, Buy and the extra purchase button
                    // at minus and plus (space + half a button width).
                    addButton(0, ff, maxButtonW, spritType2H, 19, B_CLOSE, fX, 0, 33);
                    addButton(-(spSpace2+fX), ff, maxButtonW, spritType2H, 18, B_BUY, bid, maxButtonW, 0, 33);
                    
                    if (Game.androidMarket != null)
                        addButton(spSpace2+fX, ff, maxButtonW, spritType2H, 529, B_BUYSMS, 1, 0, 0, 33);
                    else
                        addButton(spSpace2+fX, ff, maxButtonW, spritType2H, 286, B_BUYSMS, 1, 0, 0, 33);
                }
            }
        } else {
            // First button position so the stacked block of height bbH ends near the frame bottom;
            // each further button moves down by gg, one button height plus one gap.
            int ff = Height - frameH + spritType2H - bbH; 
            // Text is centred in the area above the first stacked button.
            textY = (ff - h) >> 1;
            int gg = spritType2H + space;
            if (type == WN_INFO) {
                if ((level < 4) && Game.isVIP) { 
                    addButton(0, ff, maxButtonW, spritType2H, 286, B_BUYSMS, 1, fX, 0, 1);
                    ff = ff + gg;
                } 
                addButton(0, ff, maxButtonW, spritType2H, 19, B_CLOSE, fX, 0, 1);
            } else {
                int bid = type == WN_BUY_DISABLED ? B_BUYSMS : B_CLOSE;
                if (!Game.isVIP) { 
                    addButton(0, ff, maxButtonW, spritType2H, 18, B_BUY, bid, fX, 0, 1);
                    ff = ff + gg;
                    addButton(0, ff, maxButtonW, spritType2H, 19, B_CLOSE, fX, 0, 1);
                } else {
                    addButton(0, ff, maxButtonW, spritType2H, 18, B_BUY, bid, fX, 0, 1);
                    ff = ff + gg;
                    addButton(0, ff, maxButtonW, spritType2H, 286, B_BUYSMS, 1, fX, 0, 1);
                    ff = ff + gg;
                    addButton(0, ff, maxButtonW, spritType2H, 19, B_CLOSE, fX, 0, 1);
                }
            }
        }
        // Applied after both layouts, so it shifts the text in either orientation.
        textY = textY + dConst.var(45);
    }

    /**
     * Must follow the same vertical steps as paintUI, or the window height will not match what is
     * drawn. The two steps that place and pass the level line add iconH/2, the same total that
     * paintUI advances after the icon, whichever branch it takes.
     */
    protected int getContentHeight() {
        int h = 0;
        int fontN = dConst.var(66);
        // Title height is its wrapped line count times the height of font dConst.var(66), the same
        // value paintUI computes as lH.
        h = h+Loader.getBlockTextHeight(StringManager.getProperty("T"+ptr), fontN, textX, 0, 0, Width - frameW, 0)*Game.imgFnt[fontN].getHeight();
        h = h+(Game.imgFnt[4].getHeight()>>1);
        h = h+((iconH>>1)-Game.imgFnt[4].getHeight());
        h = h+Game.imgFnt[4].getHeight();
        // These two steps add two font-4 heights, matching what paintUI advances after the price
        // line before drawing the description.
        h = h+(Game.imgFnt[4].getHeight()+(Game.imgFnt[4].getHeight()>>1));
        h = h+(Game.imgFnt[4].getHeight()>>1);
        // The description is wrapped to Width - frameW, as paintUI draws it.
        h = h+Loader.getBlockTextHeight(infoString, 4, Width>>1, h, 1, Width - frameW, 0)*Game.imgFnt[4].getHeight();        
        return h;
    }

    public void paintUI() {                                               
        int markH = Game.imgFnt[4].getHeight();
        int markW = Game.imgFnt[4].stringWidth(" ");
        int yy = textY;
        int  wdth = Game.imgFnt[4].stringWidth(levelString);
        
        int fontN = dConst.var(66);
        // Recomputed here so the title step matches getContentHeight exactly.
        int lH = Loader.getBlockTextHeight(StringManager.getProperty("T"+ptr), fontN, textX, 0, 0, Width - frameW, 0)*Game.imgFnt[fontN].getHeight();
        
        Loader.drawBlockText(StringManager.getProperty("T"+ptr), fontN, Width>>1, yy, 1, Width - frameW, 0);
        
        yy = yy+(lH+(markH>>1)); 
                
        // Centres icon, two spaces and level text as one group: Width 240, iconW 48, space 4 and
        // text 80 leave 104, halved to 52.
        int xx = Width - (iconW + 2*markW +wdth);
        
        xx = xx>>1;
        
        drawIcon(xx, yy);
        
        xx = xx+(iconW+(markW<<1));
        
        // Below level 4 the level line starts a full line above the icon's middle so the price
        // fits under it; at level 4 or more only the level line is drawn, half a line above; with
        // iconH 64 and font 16 both paths advance 32 in total.
        yy = yy+((iconH>>1)-(level< 4?Game.imgFnt[4].getHeight():Game.imgFnt[4].getHeight()>>1));
        
        Game.imgFnt[4].drawString(levelString,xx, yy, 0);
        
        yy = yy+  (level< 4?Game.imgFnt[4].getHeight():Game.imgFnt[4].getHeight()>>1);
        
        // From level 4 on, no price line is drawn, though its space is still skipped.
        if (level<4) { 
            Game.imgFnt[4].drawString(priceString,xx, yy, 0);
        }
        
        yy = yy+(Game.imgFnt[4].getHeight()+(Game.imgFnt[4].getHeight()>>1));
        yy = yy+(Game.imgFnt[4].getHeight()>>1);        
        
        Loader.drawBlockText(infoString,4,Width>>1,yy,1,Width - frameW, 0);
        
    }

    private void drawIcon(int x, int y) {
        
        // Town type 0 draws frames of animation 3 only; other types draw a base frame of animation
        // 29 plus a frame from an animation chosen by item.
        int imgN = item;
        
        if (((Town)p).type == 0) 
        {
            // Items split into three ranges, below 7, 7 to 12 and 13 up; in type 0, item 2 draws
            // frame (2<<1)+7+1 = 12.
            if (imgN < 7) 
            {              
                Loader.drawAnimation(3,1,x,y);
                Loader.drawAnimation(3,((imgN << 1) + 7) + 1,x,y);
                
            } 
            else 
            if (imgN < 13) 
            {
                // Items 7 to 12 map to bonusLevel indices 0 to 5, and the drawn frame depends on
                // that bonus level for indices 1 and 3.
                int bn = imgN - 7; 
                Loader.drawAnimation(3,3,x,y);
                
                if (bn == 3) 
                {
                    Loader.drawAnimation(3,3,x,y);
                    Loader.drawAnimation(3, 39 +((Town) p).bonusLevel[bn] - 1,x,y);                    
                } 
                else 
                {
                    Loader.drawAnimation(3,(bn << 1) + 21 + 1,x,y);
                }
                
                if (bn == 1) 
                Loader.drawAnimation(3,43 +((Town) p).bonusLevel[bn] - 1,x,y);
                
            } 
            else 
            {
                // Item 15 draws frame ((15-13)<<1)+34 = 38.
                Loader.drawAnimation(3,5,x,y);
                Loader.drawAnimation(3,((imgN - 13) << 1) + 33 + 1,x,y);
            }
        } 
        else 
        {
            if (imgN < 7) 
            {   
                Loader.drawAnimation(29,0,x,y);             
                // Item 2 in other town types draws frame 1 of animation 6.
                Loader.drawAnimation(imgN + 4,1,x,y);                
            } 
            else 
            if (imgN < 13) 
            {
                int bn = imgN - 7; 
                Loader.drawAnimation(29,2,x,y);
                // Here the frame is the bonus level itself; item 9 draws animation 13 at frame
                // bonusLevel[2].
                Loader.drawAnimation(bn + 11,((Town) p).bonusLevel[bn],x,y);                
            } 
            else {
                Loader.drawAnimation(29,4,x,y);
                Loader.drawAnimation(imgN - 13 + 17,1,x,y);
            }
        }
    }
}
