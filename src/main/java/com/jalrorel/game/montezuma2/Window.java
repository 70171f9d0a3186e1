/*
 * Popup window drawn over a GameScreen. The constructors size the frame through Loader and centre
 * it. Buttons are laid out either in a horizontal row (createWindowH) or in a vertical column
 * (createWindowV), and the text's vertical position is computed. Each tick, _process first grows
 * the frame while the static animate flag is on, then runs the process hook and forwards the
 * queued touch or key events. paint draws the frame, and only after growth ends draws the caption,
 * the text (auto-scrolled when it does not fit), paintUI, the buttons and paintUI_konec.
 * Subclasses hook in through init (run once from the first paint), process, paintUI and
 * paintUI_konec, and every button choice ends in modalResult.
 */
package com.jalrorel.game.montezuma2;

/*
 * <p>Класс для всплывающих окон.</p>
 *
 * <p>При animate=true окно появляется, плавно расширяясь до заданных размеров.</p>
 *
 * @see WindowController
 * */
public class Window extends BaseView {

    /**
     * Window identifier from the constructor; keyPressed checks ID == 2 on a Match3 owner to
     * enable its extra shortcut keys.
     */
    public int ID;

    protected String caption, text;

    /**
     * Filled from elements 0..3 of Loader.getFrameParam(style) and left at 0 if that returns null;
     * frameW and frameH also serve as the per-tick growth steps in _process.
     */
    protected int
            frameW,frameH, // рамка
            headerY, headerH; // заголовок

    protected int style;
    public static final int
            MR_NONE=-1, MR_CANCEL=-3,MR_YES=-2,MR_NO=-4, MR_OK=-2; // все отрицательные

    /**
     * Static, so it affects every window; it is read when a window is constructed and again in
     * calcOffset and paint.
     */
    public static boolean animate=false; // анимированное появление окон


    protected GameScreen p;
    public boolean isInited; // true после первого вызова init()
    private boolean grow; // сейчас анимирует появление
    /**
     * When animating, these start at frameW*3 by frameH*2 and grow to Width by Height.
     */
    private int curWidth, // анимированное появление текущих параметров окна
            curHeight;
    private int offsX, offsY; // смещение рамки при анимации
    /**
     * textOknoH is the height of the visible scroll area, textVerx is the current top of the
     * scrolling text, and textVesH is the full text height; these are set only by createWindowH
     * when the text does not fit.
     */
    protected int textY, // Y начала текста с учетом центрирования

    textOknoH,textVerx, textVesH,textX; // параметры прокрута
	/**
	 * Offset passed to drawBlockText while the text fits; a negative value also forces that plain
	 * drawing path instead of auto-scroll.
	 */
	public int sdvig = 0;
	/**
	 * false switches paint to the clipped, auto-scrolling text path.
	 */
	protected boolean lezet = true;
    
    /**
     * paint checks only 110, 111 and 114, each selecting a different quest or town draw call
     * before the frame; any other value draws nothing extra.
     */
    protected int scenePict=-1; // что дорисовать под окном

    /**
     * These two fields gate the two-button SOFTLEFT/BACK shortcuts in keyPressed.
     */
    private boolean isWindowH=false; //wnd horizontal
    protected int kolvoKnop =-1; // for horizontal wnd

    /**
     * FT_NONE is negative, and every style >= 0 check (frame drawing, growth) skips it; text and
     * caption are drawn only for FT_TITLE.
     */
    public static final int
            FT_TITLE = 0,
            FT_NOTITLE=1, FT_NONE=-1;

    public Window(GameScreen pOwner, int x, int y, int w, int h, String cap, String txt, int frmStyle,
                     int id) {
        p = pOwner;
        this.x = x;
        this.y = y;
        // Requested sizes are normalised by Loader against the owner's size; getContentHeight
        // below reads Width and frameW, so those must be set first.
        this.Width = Loader.getFrameWidth(w, pOwner.Width, frmStyle);
        this.Height = Loader.getFrameHeight(h, pOwner.Height, frmStyle);
        caption = cap;
        text = txt;
        style = frmStyle;
        ID = id;

        int[] frmParam = getFrameParam();
        if (frmParam != null) {
            frameW = frmParam[0];
            frameH = frmParam[1];
            headerY = frmParam[2];
            headerH = frmParam[3];
        }

        if (animate && frmStyle >= 0) { // если готовим анимированные параметры окна
            curWidth = frameW * 3;
            curHeight = frameH * 2;
            grow = true;
        } else {
            curWidth = Width;
            curHeight = Height;
            grow = false;
        }

        int textH =getContentHeight();

        // Shift binds looser than minus, so the free space is halved before headerH is added; e.g.
        // Height 200, frameH 20, textH 100, headerH 30 gives 30 + 40 = 70.
        textY= headerH+(Height - frameH - textH >> 1) ; // стандартное вычисление положения

        if (dConst.STAGE == 2 && textY < frameH)
            textY = frameH - 2;

        if (Game.isTouch)
            selected=-1; // на сенсорном экране изначально ничего не выбрано
        else
            selected=0;

        // -1 means nothing released; pointerReleased acts only on an index >= 0.
        released=-1;

    }

    public Window(GameScreen pOwner, int w, int h, String cap, String txt, int frmStyle, int id) {
        // Centres the window: with owner width 240 and normalised width 200, x = (240 - 200) >> 1
        // = 20.
        this(pOwner,pOwner.Width - Loader.getFrameWidth(w, pOwner.Width, frmStyle) >> 1, // x
                pOwner.Height- Loader.getFrameHeight(h, pOwner.Height, frmStyle) >> 1, // y
                Loader.getFrameWidth(w, pOwner.Width, frmStyle),Loader.getFrameHeight(h, pOwner.Height, frmStyle),
                cap,txt,frmStyle,id);
    }

    public Window(GameScreen pOwner, int[] coords, String cap, String txt, int frmStyle, int id) {
        // coords holds x, y, width and height, in that order.
        this(pOwner,coords[0],coords[1],coords[2],coords[3],cap,txt,frmStyle,id);
    }

    // только кнопки, без заголовка и текста
    public Window(GameScreen owner, int[] butts, int layout, int frmStyle, int id) {
        // Sizes of 0 leave the final size entirely to the button layout.
        this(owner, 0, 0, null, null, butts, null, null, layout, frmStyle, id);
    }

    // только кнопки, без заголовка и текста
    public Window(GameScreen owner, int[] butts, int results[], int buttonStyles[], int layout, int frmStyle, int id) {
        this(owner, 0, 0, null, null, butts, results, buttonStyles, layout, frmStyle, id);
    }

    // горизонтальный ряд кнопок
    public Window(GameScreen owner, int w, int h, String cap, String txt, int[] butts, int id) {
        this(owner, w, h, cap, txt, butts, null, null, 0, 0, id);
    }

    // кнопки с заданной раскладкой
    public Window(GameScreen owner, int w, int h, String cap, String txt, int[] butts, int layout, int id) {
        this(owner, w, h, cap, txt, butts, null, null, layout, 0, id);
    }

    // layout == 0 - кнопки в ряд, иначе - столбиком
    public Window(GameScreen owner, int w, int h, String cap, String txt, int[] butts,
                     int[] results, int[] buttonStyles, int layout, int frmStyle, int id) {
        // The delegated constructor sets a provisional size, position and textY, which
        // createWindowH or createWindowV then overwrite.
        this(owner, w, h, cap, txt, frmStyle, id);

        if (layout == 0)
            createWindowH(w, h, butts, results, buttonStyles);
        else
            createWindowV(w, h, butts, results, buttonStyles);
    }
    
    /**
     * Measures each label "T"+id with font 5 and sizes a button for the widest one; the strict >
     * keeps the first of equal widths, and at least one button is needed because pButts[maxInd] is
     * read.
     */
    protected int getMaxButtonWidth(int[] pButts) {
        int cnt = pButts.length, maxInd = 0, maxW = 0;
        for (int i = 0; i < cnt; ++i)
            if (Game.imgFnt[5].stringWidth(StringManager.getProperty("T" + pButts[i])) > maxW) {
                maxInd = i;
                maxW = Game.imgFnt[5].stringWidth(StringManager.getProperty("T" + pButts[i]));
            }
        return Loader.getButtonWidth(Game.imgFnt[5], StringManager.getProperty("T" + pButts[maxInd]));
    }

    protected int getButtonBlockWidth(int[] pButts) {
        int butCnt = pButts.length;
        int buttW = getMaxButtonWidth(pButts);
        int space = dConst.var(36);
        // Example: 2 buttons of width 60 with spacing 10 give 130.
        return butCnt * buttW + space * (butCnt - 1);
    }

    protected int getButtonBlockHeight(int[] pButts) {
        int butCnt = pButts.length;
        int btnOfs = dConst.var(37);
        int buttH = getButtonsParam()[3];
        // Same sum as the width version, but with button heights and the vertical spacing var(37).
        return butCnt * buttH + btnOfs * (butCnt - 1);
    }

    protected void createWindowH(int w, int h, int[] pButts, int[] pResults, int[] pButtonStyles) {
        isWindowH = true;

        int butCnt = kolvoKnop = pButts.length;
        int buttW = getMaxButtonWidth(pButts), btnOfs = dConst.var(36);
        int buttsBlockW = getButtonBlockWidth(pButts);
        int wndW;

        // Width is the larger of caption-plus-frame and the button block, plus a frame on each
        // side, but never less than w; e.g. caption 100, frameW 10, block 130 gives 130 + 20 =
        // 150.
        if (caption != null)
            wndW = Game.imgFnt[0].stringWidth(caption) + frameW;
        else
            wndW = 0;

        if (buttsBlockW > wndW)
            wndW = buttsBlockW;

        wndW += frameW << 1;
        wndW = w > wndW ? w : wndW;

        Width = Loader.getFrameWidth(wndW, p.getWidth(), style);

        int textH = getContentHeight();
        int wndH;
        // Height comes from the text alone: a titleless frame adds 1.5 frameH, and any other style
        // adds 2 frameH.
        if (style == FT_NOTITLE) {
            wndH = textH + frameH + (frameH / 2);
        } else {
            wndH = textH + (frameH << 1);
        }
        Height = Loader.getFrameHeight(wndH, p.getHeight(), style);

        // Re-centres, since Width and Height have just changed.
        x = p.getWidth() - Width >> 1;
        y = p.getHeight() - Height >> 1;
        
        // Button x values are offsets from the window centre; with a block of 130, buttons of 60
        // and spacing 10, they are -65 and 5.
        int btnH = getButtonsParam()[3], btnX = -(buttsBlockW >> 1);
        for (int i = 0; i < butCnt; ++i, btnX += buttW + btnOfs) {
            addButton(btnX, frameH, buttW, btnH, pButts[i],
                    pResults == null ? -1 : pResults[i], pButtonStyles == null ? 0 : pButtonStyles[i], 0, 0, 33);
        }

        // текст не помещается в окно - включаем прокрутку
        if (frameH+textH+frameH+(dConst.otstupNeLezet<<1) > Height) {
            textY = frameH+dConst.otstupNeLezet;
            lezet = false;
            textOknoH=Height-frameH-frameH-(dConst.otstupNeLezet<<1);
            textVesH=textH;
            textVerx=textY+textOknoH;
        } else {
            // When the text fits, it is centred over the whole height, with the header ignored.
            textY = Height - textH >> 1;
            lezet = true;
        }
    }

    protected void createWindowV(int w, int h, int[] pButts, int[] pResults, int[] pButtonStyles) {
        int buttH = getButtonsParam()[3];
        int buttCnt = pButts.length, buttW = getMaxButtonWidth(pButts), btnOfs = dConst.var(37);

        int buttsBlockH = buttH * buttCnt + btnOfs * (buttCnt - 1);
        int captionW;

        if (caption != null)
            captionW = Game.imgFnt[0].stringWidth(caption);
        else
            captionW = 0;

        int wndW = captionW;
        if (buttW > wndW)
            wndW = buttW;
        
        // FT_TITLE pads both sides, FT_NOTITLE without a caption pads once, and other cases add no
        // padding.
        if (style == FT_TITLE)
            wndW += frameW << 1;
        else if (style == FT_NOTITLE && caption == null)
            wndW += frameW;

        wndW = w > wndW ? w : wndW;
        Width = Loader.getFrameWidth(wndW, p.getWidth(), style);

        if (buttW < captionW) // заголовок шире кнопок - ширину кнопки считаем от ширины окна
            buttW = Loader.getButtonWidth(Width*2/3, Width-(frameW << 1));

        int textH = getContentHeight();
        int wndH = Loader.getFrameHeight(textH, p.getHeight(), style);

        // For any style other than these two cases wndH becomes 0, so Height then comes from h
        // alone.
        if (style == FT_TITLE) {
            wndH += buttsBlockH + frameH;
        } else if (style == FT_NOTITLE && caption == null) {
            wndH = Loader.getFrameHeight(wndH + buttsBlockH, p.getHeight(), style);
            // Adds a frame height when less than half a frame remains beyond the button block.
            if (wndH - buttsBlockH < (frameH >> 1))
                wndH += frameH;
        } else {
            wndH = 0;
        }

        Height = Loader.getFrameHeight(h > wndH ? h : wndH, p.getHeight(), style);

        x = p.getWidth() - Width >> 1;
        y = p.getHeight() - Height >> 1;

        int btnX = -(buttW >> 1), btnY;
        // A window with only buttons centres the block vertically; otherwise the block is placed
        // from the bottom frame.
        if (style == FT_NOTITLE && caption == null && text == null)
            btnY = Height - buttsBlockH >> 1;
        else
            btnY = Height - frameH + buttH - buttsBlockH;

        // Centres the text in the gap between the header and the top of the button block.
        textY = (btnY - headerH - textH >> 1) + headerH;

        for (int i = 0; i < buttCnt; ++i, btnY += buttH + btnOfs) {
            addButton(btnX, btnY, buttW, buttH, pButts[i],
                    pResults == null ? -1 : pResults[i], pButtonStyles == null ? 0 : pButtonStyles[i], 0, 0, 1);
        }
    }

    protected int getContentHeight() {
        int wndW = Width - frameW;
        // The returned value is multiplied by font 4's height, with the text wrapped to Width -
        // frameW; e.g. 3 lines at height 12 give 36.
        int h = Loader.getBlockTextHeight(text, 4, Width >> 1, 0, 1, wndW, 0);
        return h * Game.imgFnt[4].getHeight();
    }

    protected void calcOffset() {
        if (!animate) {
            offsX = 0;
            offsY = 0;
        } else {
            // Example: Width 200 and curWidth 60 give offsX 70, so the growing frame stays
            // centred.
            offsX = Width - curWidth >> 1; // смещение нужно только для рамки,
            offsY = Height - curHeight >> 1; // а не для всего содержимого окна
        }
    }

    public GameScreen getOwner() {
        return p;
    }

    public final void paint() {
        // Drawn first so that the scene lies under the frame.
        if (scenePict == 110)
        Game.quest.paintTownButt(x,y);
        else if(scenePict == 111)
        Game.town.paintBonus0(0);
        else if(scenePict == 114)
        Game.town.paintBonus0(1);

        // init runs lazily here, and calcOffset needs the final Width and curWidth.
        if ( ! isInited) {
            init();
            calcOffset();
            isInited = true;
        }

        if (style >= 0) {
            if (animate) // с анимационным появлением
                Loader.drawFrame(x + offsX, y + offsY, curWidth, curHeight, style);
            else {
                Loader.drawFrame(x, y, Width, Height, style);
            }
        }
        
        // During growth only the frame is drawn; this return comes before the translate, so
        // nothing needs undoing.
        if (grow) // окно ещё разворачивается
            return;
        
        final Graphics g = Game.getGraphics();
        // Everything below is drawn relative to the window origin and must be undone by the
        // matching translate at the end.
        g.translate(x, y);
                
        if (caption != null && style == 0)
            Game.imgFnt[0].drawString(caption, Width >> 1, headerY + (headerH >> 1), 3); // head
        
        if (text != null) {
            int wndW = Width - frameW;
            if (style == 0) {
	            if (lezet || sdvig<0) {
	            	Loader.drawBlockText(text, 4, Width >> 1, textY, 1, wndW, sdvig);
				} else {		
		            Loader.canvasClip(0, textY,GameView.Width,textOknoH);
		            Loader.drawBlockText(text, 4, Width >> 1, textVerx, 1, wndW, 0);
		            Loader.canvasRestore();
		            // Each paint moves the text up by prokrutStep; once it has fully passed the
		            // top (textY - textVesH), it restarts below the area, so scroll speed follows
		            // the paint rate.
		            if ((textVerx -= Game.prokrutStep) < textY-textVesH) textVerx=textY+textOknoH;
				}
            }
        }
        paintUI();
        
        drawItems();
        
        // Exceptions are swallowed so that the closing translate still runs.
        try {
        	paintUI_konec();
        } catch (Exception e) {        	
        }
        
        g.translate(-x, -y);
    }

    public void init() {
    }

    public void _process() {
        // Grows by one frame step per tick, clamped to the target; e.g. from 60 toward 200 with
        // frameW 20 takes 7 ticks. Queued input flags are not consumed until growth ends.
        if (grow && style >= 0 && (curWidth != Width || curHeight != Height)) { // анимация появления, пока размеры не достигли заданных
            if ((curWidth += frameW) >= Width)
                curWidth = Width;

            if ((curHeight += frameH) >= Height)
                curHeight = Height;

            calcOffset();

            if (curWidth == Width && curHeight == Height)
                grow = false;
        } else {
            process();

            if (Game.isTouch) {
                if (isPressed) {
                    pointerPressed(pressedPos[0], pressedPos[1]);

                    // Feedback is given only if the press landed on a button.
                    if (selected >= 0) {
                        Game.vibrate();
                        Game.playSound(Game.SOUND_CLICK);
                    }

                    // Each flag is cleared after handling, so every queued event is handled once.
                    isPressed = false;
                }

                if (isDragged) {
                    pointerDragged(draggedPos[0], draggedPos[1]);

                    isDragged = false;
                }
                
                if (isReleased) {
                    pointerReleased(releasedPos[0], releasedPos[1]);

                    isReleased = false;
                }
            } else {
                if (isKeyPressed) {
                    keyPressed(keyCodePressed);
                    
                    isKeyPressed = false;
                }
                
                if (isKeyReleased) {
                    keyReleased(keyCodeReleased);
                    
                    isKeyReleased = false;
                }
            }
            
        }
    }

    public void process() {
    }

    /**
     * KEY_SOFTLEFT and KEY_BACK pick a button directly, but only when there are exactly two.
     */
    public void keyPressed(int key) {
        // Branches are else-if, so the first match wins; the Match3 shortcuts are reached only
        // when no earlier branch matched.
        super.keyPressed(key);

        if (items == null)
            return;

        final int KEY = convertKey(key);
        if (KEY == GameView.KEY_SELECT)
            modalResult(items[selected].ID);
        else if (KEY == GameView.KEY_RIGHT || KEY == GameView.KEY_LEFT || KEY == GameView.KEY_UP || KEY == GameView.KEY_DOWN) {
            final int[] a = { 1, 1, 1, 1 };
            selected = GameUtil.getNearPoint(selected, KEY, items, itemsCount, a);
        // быстрый выбор кнопки в окнах с двумя кнопками
        } else if (KEY == GameView.KEY_SOFTLEFT && isWindowH && kolvoKnop ==2)
            modalResult(items[0].ID);
        else if (KEY == GameView.KEY_BACK && isWindowH && kolvoKnop ==2)
            modalResult(items[1].ID);
        else if (KEY == GameView.KEY_SOFTLEFT && this instanceof HintWnd && kolvoKnop ==2)
            modalResult(items[0].ID);
        else if (KEY == GameView.KEY_BACK && this instanceof HintWnd && kolvoKnop ==2)
            modalResult(items[1].ID);
        else if (KEY == GameView.KEY_SOFTLEFT && this instanceof ResultWnd && kolvoKnop ==2) {
            // Here SOFTLEFT takes items[1] and BACK takes items[0].
            modalResult(items[1].ID); // у ResultWnd кнопки в обратном порядке
        } else if (KEY == GameView.KEY_BACK && this instanceof ResultWnd && kolvoKnop ==2) {
            modalResult(items[0].ID);
        }
        else if (KEY == GameView.KEY_SOFTLEFT && this instanceof BuyWnd && dConst.var(44) == 0 && kolvoKnop ==2) {
            modalResult(items[0].ID);
        } else if (KEY == GameView.KEY_BACK && this instanceof BuyWnd && dConst.var(44) == 0 && kolvoKnop ==2) {
            modalResult(items[1].ID);
        }
        else if ((p instanceof Match3 && ID == 2)) {
            // Quest and endless modes map MIX and HINT to the buttons with ID 4 and 5; puzzle mode
            // maps MIX to ID 6, and nothing happens if no such button exists.
            if (Game.gameMode == Game.GM_QUEST || Game.gameMode == Game.GM_ENDLESS){
                if (KEY == GameView.KEY_MIX) {
                    for (int i = 0; i < items.length; i++) if (items[i].ID==4) {
                        modalResult(items[i].ID);
                        break;
                    }

                } else if (KEY == GameView.KEY_HINT) {
                    for (int i = 0; i < items.length; i++) if (items[i].ID==5) {
                        modalResult(items[i].ID);
                        break;
                    }
                }

            } else if (Game.gameMode == Game.GM_PUZZLE && KEY == GameView.KEY_MIX) {
                for (int i = 0; i < items.length; i++) if (items[i].ID==6) {
                    modalResult(items[i].ID);
                    break;
                }
            }
        }
    }

    public final int[] getFrameParam() { return Loader.getFrameParam(style); }

    public final int[] getButtonsParam() { return Loader.getButtonsParam(); }

    public void pointerReleased(int pX, int pY) {
        super.pointerReleased(pX, pY);

        // Acts only when the inherited handling left a valid released index.
        if (released >= 0)
            modalResult(items[released].ID);
    }

    public void modalResult(int res) {
        // Touch devices already vibrated on press in _process, so vibration here is for keys only.
        if ( ! Game.isTouch)
            Game.vibrate();

        GameView.modalResult(res);
    }

    public void setScenePict(int value) {
        this.scenePict = value;
    }

	/**
	 * Hook drawn after the buttons; paint ignores any exception it throws.
	 */
	public void paintUI_konec() {
		
	}
}
