/*
 * Drives the game's front-end screens: the logo splash, the title loading bar, the main menu,
 * options, help pages, about, the language picker and the statistics pages, with the current
 * screen held in the static numMenu. toMenu switches screens, resets that screen's state and loads
 * its layout through Loader.init. process advances timers, butterflies and the sync state machine
 * each tick, and paintUI and onAfterPaintUI draw the frame. onDrawMenuAnimation and onDrawMenuText
 * are the per-element callbacks of Loader.drawItemMenu: they move, redraw or hide layout pieces,
 * and they fill the touch tables that the input handlers read on the secondary screens. Touch and
 * key input end in mainMenuSelect, optionMenuSelect, helpMenuSelect or statMenuSelect; showWindow
 * builds the modal dialogs and modalResult acts on their answers.
 */
package com.jalrorel.game.montezuma2;

public class MainMenu extends Menu
{

    /**
     * Sets every per-instance default before any screen is entered. The help and stat tables are
     * picked by dConst.STAGE, so the page lists and MENU_STAT depend on the build stage. The
     * butterfly Particles are not created here; toMenu(MENU_MAIN) creates them through
     * initButterflies.
     */
    public MainMenu()
    {
        suppRect = null;
        kudaPosleGdite = 0;
        curLogo = -1;
        tickCount = 0;
        MAX_BUTTERFLY = 5;
        animButterfly = -1;
        // Each entry is the current index into dConst.sin for the matching id in but. Starting
        // them 3 apart (0, 3, 6, 9, 12) puts the five buttons at different points of the wave, so
        // they do not bob in step.
        di = (new int[] {
            0, 3, 6, 9, 12
        });
        // Ids of the main-menu buttons that bob up and down in drawButton; entry i pairs with
        // di[i].
        but = (new int[] {
            4, 5, 6, 7, 10
        });
        // ABOUT_TEXT, ABOUT_TEXT_TYPE and ABOUT_TEXT_FONT are parallel, with 18 entries each, and
        // entry i is line i of the scrolling about text. Type 3 marks the icon line, which is why
        // entry 1 holds -1 for its text and font: drawAbout draws aboutIcon there instead of a
        // string.
        ABOUT_TEXT = (new int[] {
            237, -1, 238, 239, 240, 241, 242, 243, 244, 245, 
            246, 247, 248, 249, 291, 292, 252, 253
        });
        ABOUT_TEXT_TYPE = (new int[] {
            0, 3, 1, 2, 1, 2, 1, 2, 1, 1, 
            2, 1, 1, 2, 1, 2, 1, 1
        });
        ABOUT_TEXT_FONT = (new int[] {
            61, -1, 62, 62, 62, 62, 62, 62, 62, 62, 
            62, 62, 62, 62, 62, 62, 62, 62
        });
        // -50000 is a sentinel meaning the scroll must restart. drawAbout swaps it for the bottom
        // edge of the about box, and toMenu(HELP_ABOUT) sets it again.
        aboutY = -50000;
        aboutIcon = -1;
        // Number of main-menu slots, ids 0 to 11. initMenuButtons walks this many slots, and the
        // list drawers iterate up to it.
        menuCount = 12;
        
        // help and stat hold screen numbers, not indexes. helpPtr and statPtr index into them, and
        // isHelpScreen and isStatScreen test membership.
        help = dConst.help[dConst.STAGE];
        helpLen = help.length;
        stat = dConst.stat[dConst.STAGE];
        statLen = stat.length;
        // The first stat screen is the entry point that mainMenuSelect(9) opens.
        MENU_STAT = stat[0];
    }

    /**
     * Only allocates the butterfly slots and records MENU_LOGO. The logo setup in toMenu runs
     * later, when validate calls toMenu(numMenu).
     */
    public void init()
    {
        butterfly = new Particle[MAX_BUTTERFLY];
        numMenu = MENU_LOGO;
    }

    /**
     * Runs each time the menu becomes the active view. It resets the pulsing wait icon to its
     * smallest size (razmer 10, growing, no pause, voshli 0). It then re-enters the current screen
     * through toMenu, which reruns that screen's reset and layout load.
     */
    public void validate()
    {
        rasteet = true;
        razmer = 10;
        ono = false;
        onoStep = 33;
        voshli = 0;
        // Restamping the login time makes the GPGS.TIME_LOGIN timeout in process count from this
        // entry rather than from an earlier one.
        if(Game.gpgs != null && Game.gpgs.needWait())
            Game.timeLogin = System.currentTimeMillis();
        retGame = -1;
        // Entering while on MENU_HELP1 remembers the game mode, so going back from help resumes
        // the game.
        if(numMenu == MENU_HELP1)
            retGame = Game.gameMode;
        // Runs before toMenu. On the first entry it returns at once because no items exist yet;
        // initMenuButtons calls it again once the items are built.
        updateButtons();
        toMenu(numMenu);
        Game.playMusic(Game.MUSIC_MENU);
    }

    /**
     * Syncs the enabled look of the three game-mode entries with Game.player.gameMode and the
     * purchase flags. The button layout and the list layout keep this state in different places.
     */
    private void updateButtons()
    {
        // There is nothing to update until initMenuButtons has added items. This guard stops
        // modeButtons or list from being read while still unset.
        if(itemsCount == 0)
            return;
        if(dConst.var(0) == 0)
        {
            // Mode button i is enabled when gameMode >= i. For example, gameMode 1 enables buttons
            // 0 and 1 and leaves 2 locked until the checks below unlock it.
            for(int i = 0; i < 3; i++)
                modeButtons[i].enabled = Game.player.gameMode >= i;

            if(HCLib.getGlobalProperty("byeEndl", false))
                modeButtons[1].enabled = true;
            if(HCLib.getGlobalProperty("byePuzz", false))
                modeButtons[2].enabled = true;
            if(Game.ECAP && AppCtrl.isDemoVersion())
            {
                modeButtons[1].enabled = true;
                modeButtons[2].enabled = true;
            }
        } else
        if(list != null)
        {
            // In the list layout, column 2 of an item is the base animation frame: 0 draws the
            // locked look and 1 the normal one. The first three list entries are always ids 0, 1
            // and 2, so index i here is mode i.
            for(int i = 0; i < 3; i++)
                list.items[i][2] = Game.player.gameMode < i ? 0 : 1;

        }
    }

    /**
     * Builds the main-menu items once, from paintUI, when MENU_MAIN is first painted with
     * animModel loaded. Each layout row is {x0, y0, x1, y1}, and items receive x, y, width (x1-x0)
     * and height (y1-y0). dConst.var(0) picks the layout: 0 gives free buttons, otherwise one
     * scrolling List.
     */
    private void initMenuButtons()
    {
        animMainButton = animModel[0];
        // Stage 16 at exactly 1280x720 reads frame 0 instead of the touch frame. It then shifts
        // mode rows 0-2 right by 42 and row 3 right by 84.
        int animLocal[][] = Loader.getAnimationRect(animMainButton, (dConst.STAGE != 16 || GameView.Width != 1280 || GameView.Height != 720) ? Game.stageTouch : 0);
        if(dConst.STAGE == 16 && GameView.Width == 1280 && GameView.Height == 720)
        {
            for(int i = 0; i < 3; i++)
            {
                animLocal[i][0] += 42;
                animLocal[i][2] += 42;
            }

            animLocal[3][0] += 84;
            animLocal[3][2] += 84;
        }
        // On stage 12 screens shorter than 590 px, rows 3-8 and row 10 move up by 590 - Height; at
        // Height 560 that is 30 px. Heights 590 to 600 match neither this branch nor the next.
        if(dConst.STAGE == 12 && GameView.Height < 590)
        {
            int f = 600 - GameView.Height - 10;
            for(int i = 3; i <= 8; i++)
            {
                animLocal[i][1] -= f;
                animLocal[i][3] -= f;
            }

            animLocal[10][1] -= f;
            animLocal[10][3] -= f;
        }
        // On stage 12 screens taller than 600 px, the same rows move down by the excess; at Height
        // 720 that is 120 px. Rows 0-2 are not shifted here, because the mode buttons get their
        // own offset below.
        if(dConst.STAGE == 12 && GameView.Height > 600)
        {
            int f = GameView.Height - 600;
            for(int i = 3; i <= 8; i++)
            {
                animLocal[i][1] += f;
                animLocal[i][3] += f;
            }

            animLocal[10][1] += f;
            animLocal[10][3] += f;
        }
        // Holds the three mode buttons so that updateButtons can toggle them without searching
        // items.
        modeButtons = new ButtonM[3];
        int size = menuCount;
        if(dConst.var(0) == 0)
        {
            for(int i = 0; i < size; i++)
            {
                if(i < 3)
                {
                    int id = i;
                    // In the demo build under ECAP, slots 1 and 2 are constructed with 288 and 600
                    // in place of their slot index.
                    if(Game.ECAP && AppCtrl.isDemoVersion())
                        if(i == 1)
                            id = 288;
                        else
                        if(i == 2)
                            id = 600;
                    int f = 0;
                    // Stage 12 on a tall screen lowers the mode buttons by Height - stageHeight.
                    // This is separate from the row shift above, which skipped rows 0-2.
                    if(dConst.STAGE == 12 && GameView.Height > 600)
                        f = GameView.Height - GameView.stageHeight;
                    modeButtons[i] = new ButtonM(this, animLocal[i][0], animLocal[i][1] + f, animLocal[i][2] - animLocal[i][0], animLocal[i][3] - animLocal[i][1], id, 0, 0, 0);
                    addItem(modeButtons[i], i);
                    continue;
                }
                // Without more-games, slot 8 is still added but parked at -100,-100. Items
                // therefore stay indexed by id, which keyPressed relies on with items[8] and
                // items[3].
                if(i == 8 && !StringManager.isMoreGame)
                {
                	addButton(-100, -100, animLocal[i][2] - animLocal[i][0], animLocal[i][3] - animLocal[i][1], i);
                    continue;
                }
                // Slots 10 and 11 are always placed off screen at -100,-100, so they exist as ids
                // without being visible. Slot 11 takes its size from row 3.
                if(i == 10)
                {
                    addButton(-100, -100, animLocal[i][2] - animLocal[i][0], animLocal[i][3] - animLocal[i][1], i);
                } else
                if(i == 11 )
                {
                	addButton(-100, -100, animLocal[3][2] - animLocal[3][0], animLocal[3][3] - animLocal[3][1], i);
                } else
                {
                    addButton(animLocal[i][0], animLocal[i][1], animLocal[i][2] - animLocal[i][0], animLocal[i][3] - animLocal[i][1], i);
                }
            }

            // Three social buttons with ids 12-14 sit at x 5, on the same rows as the three mode
            // buttons, and use the size in SocialNetworks.snRasmer.
            if(Game.isBFT)
            {
                for(int i = 0; i < 3; i++)
                    addButton(5, animLocal[i][1], SocialNetworks.snRasmer[0], SocialNetworks.snRasmer[1], i + 12);

            }
        } else
        {
            // List layout. listClip is the visible band of the list, taken from frame 1 of
            // animModel[2] and shifted down by Height - stageHeight like the list itself.
            listClip = Loader.getAnimationRect(animModel[2], 1)[0];
            int f = GameView.Height - GameView.stageHeight;
            listClip[1] += f;
            listClip[3] += f;
            rowH = animLocal[0][3] - animLocal[0][1];
            rowW = animLocal[0][2] - animLocal[0][0];
            // dConst.var(38) picks the orientation. With 0 the list is vertical: rowCount rows are
            // visible and each is a row-pitch apart. Otherwise it is horizontal: one item is
            // visible and the step is the clip width.
            if(dConst.var(38) == 0)
            {
                rowCount = animLocal.length;
                rowStep = animLocal[1][1] - animLocal[0][1];
            } else
            {
                rowCount = 1;
                rowStep = listClip[2] - listClip[0];
                if(Game.isTouch)
                {
                    // On touch devices the horizontal list gets prev and next buttons with ids 100
                    // and 101. mainMenuSelect maps these to list.prevItem and list.nextItem, and
                    // drawButton draws nothing for ids of 100 or more.
                    buttons = new ButtonM[2];
                    buttons[0] = new ButtonM(this, animLocal[1][0], animLocal[1][1] + f, animLocal[1][2] - animLocal[1][0], animLocal[1][3] - animLocal[1][1], -1, 100, -1, 0, 0, 0);
                    buttons[1] = new ButtonM(this, animLocal[2][0], animLocal[2][1] + f, animLocal[2][2] - animLocal[2][0], animLocal[2][3] - animLocal[2][1], -1, 101, -1, 0, 0, 0);
                    addItem(buttons[0]);
                    addItem(buttons[1]);
                }
            }
            // Each list.add pairs a label string id with the id later passed to mainMenuSelect.
            // With isMoreGame set, the order is 0,1,2,4,5,6,7, then label 315 for id 9, label 288
            // for id 8, and exit id 3 last. Slots 10 and 11 are left out.
            list = new List(this, animLocal[0][0], animLocal[0][1] + f, animLocal[0][2] - animLocal[0][0], animLocal[0][3] - animLocal[0][1], dConst.var(38), 0, 0, 0);
            for(int i = 0; i < size; i++)
                if(i == 8)
                    list.add(315, 9);
                else
                if(i == 9)
                {
                    if(StringManager.isMoreGame)
                        list.add(288, 8);
                } else
                if(i != 10 && i != 11 && i != 3)
                    list.add(i, i);

            // Exit is appended after the loop so that it is always the last list entry.
            list.add(3, 3);
            addItem(list, 0);
        }
        // This is the first call that finds items, since the call from validate ran before any
        // existed.
        updateButtons();
    }

    /**
     * Draws one main-menu button. The frame is 1 normally and 2 when state is 1; buttons with id 3
     * or more add 6, and a locked mode button uses frame 0. Ids in but get a vertical bob taken
     * from dConst.sin.
     */
    protected void drawButton(ButtonM b, int state)
    {
        int id = b.ID;
        if(id >= 100)
            return;
        if(numMenu != MENU_MAIN)
            return;
        int frame;
        // Any exception while drawing a social button or picking the frame abandons this button
        // for the current frame only.
        try
        {
            // social network buttons are plain images
            if(Game.isBFT && (id == 12 || id == 13 || id == 14))
            {
                int n = id - 12;
                if(SocialNetworks.snMenuButtons[n] != -1)
                {
                    // Pressed social images are stored after the normal ones, so the pressed index
                    // is the normal index plus the number of networks. A network with
                    // snMenuButtons -1 draws nothing.
                    if(state == 1)
                        Loader.drawImage(SocialNetworks.snImageData[SocialNetworks.snMenuButtons[n] + SocialNetworks.snSocialNetworks.length], b.rect[0], b.rect[1], 20);
                    else
                        Loader.drawImage(SocialNetworks.snImageData[SocialNetworks.snMenuButtons[n]], b.rect[0], b.rect[1], 20);
                }
                return;
            }
            frame = 1 + (state != 1 ? 0 : 1);
        }
        catch(Exception e)
        {
            return;
        }
        // The lock test repeats the rules of updateButtons: the mode is above player.gameMode, not
        // in the ECAP demo, and not bought through byeEndl or byePuzz.
        if(id >= 3)
            frame += 6;
        else
        if(id > 0 && Game.player.gameMode < id && (!Game.ECAP || !AppCtrl.isDemoVersion()) && (id != 1 || !HCLib.getGlobalProperty("byeEndl", false)) && (id != 2 || !HCLib.getGlobalProperty("byePuzz", false)))
            frame = 0;
        // For a bobbing button the offset is var(31) * sin / 1024; with var(31) 8 and a table
        // value of 512 the button is drawn 4 px lower. The index advances on every draw and wraps
        // to 0 at the end of the table.
        int len = but.length;
        int f = 0;
        for(int i = 0; i < len; i++)
            if(id == but[i])
            {
                // The selected button is drawn without the bob offset, but its phase still
                // advances.
                if(selected != id)
                    f = dConst.var(31) * dConst.sin[di[i]] / 1024;
                if(++di[i] >= dConst.sin.length)
                    di[i] = 0;
            }

        // The frame background is drawn first, then either a centred label or an icon on top of
        // it.
        Loader.drawAnimation(animModel[3], frame, b.rect[0], b.rect[1] + f);
        // Mode buttons 0-2 show their text centred in font 0. Other ids draw icon frame id + 6, so
        // button 4 uses frame 10; id 11 gets no icon.
        if(id < 3)
            Game.imgFnt[id < 3 ? 0 : 1].drawString(StringManager.getProperty("T" + b.textID), b.rect[0] + ((b.rect[2] - b.rect[0]) >> 1), b.rect[1] + ((b.rect[3] - b.rect[1]) >> 1), 3);
        else
        if(id != 11)
            Loader.drawAnimation(animModel[3], id + 9 - 3, b.rect[0], b.rect[1] + f);
    }

    /**
     * Draws the vertical list and scrolls it smoothly so that the selection stays among the
     * rowCount visible rows. listOfs is the first visible index, listDY the scroll distance still
     * to travel, and listY the offset already applied.
     */
    protected void drawListV(List l, int state)
    {
        int size = menuCount;
        int x = l.rect[0];
        int y = l.rect[1];
        int middleX = x + ((l.rect[2] - l.rect[0]) >> 1);
        int h = rowH >> 1;
        int step = rowStep;
        int count = rowCount;
        // The visible window holds at most the smaller of menuCount and rowCount rows.
        if(size > count)
            size = count;
        // When the selection leaves the window, listOfs jumps at once and the pixel distance is
        // added to listDY. For example, with 4 visible rows, listOfs 0 and selection 4, listDY
        // drops by one rowStep and listOfs becomes 1.
        int first = l.selected;
        if(first < listOfs)
        {
            if(listDY == 0)
                listSpeed = 2;
            listDY += (listOfs - first) * rowStep;
            listOfs = first;
        } else
        if(first >= listOfs + size)
        {
            if(listDY == 0)
                listSpeed = 2;
            listDY -= ((first - (listOfs + size)) + 1) * rowStep;
            listOfs = (first - size) + 1;
        }
        // The step starts at 2 px and doubles every frame, and the overshoot is taken back on the
        // last frame. With rowStep 60, listY goes -2, -6, -14, -30, then -62 corrected by +2 to
        // -60, and listDY ends at 0.
        if(listDY != 0)
        {
            if(listDY < 0)
            {
                listDY += listSpeed;
                listY -= listSpeed;
                if(listDY > 0)
                {
                    listY += listDY;
                    listDY = 0;
                }
            } else
            if(listDY > 0)
            {
                listDY -= listSpeed;
                listY += listSpeed;
                if(listDY < 0)
                {
                    listY += listDY;
                    listDY = 0;
                }
            }
            // The speed doubles on every moving frame, so a long jump is still finished in a few
            // frames.
            listSpeed += listSpeed;
        }
        y += listY;
        // Drawing is clipped to the list band, offset by menuY, which onDrawMenuAnimation records
        // from the menu panel.
        Loader.canvasClip(0, menuY + listClip[1], Width, listClip[3] - listClip[1]);
        for(int i = 0; i < menuCount; i++)
        {
            if(y + rowH > menuY + listClip[1])
            {
                if(y >= menuY + listClip[3])
                {
                    y += step;
                    continue;
                }
                // A row wholly above or below the band is skipped, but y still advances. The
                // highlighted row adds 1 to its base frame unless state is 0.
                int frame = state == 0 ? l.items[i][2] : l.items[i][2] + (first != i ? 0 : 1);
                Loader.drawAnimation(animModel[3], frame, x, y);
                Game.imgFnt[0].drawString(StringManager.getProperty("T" + l.items[i][0]), middleX, h + y, 3);
            }
            y += step;
        }

        Loader.canvasRestore();
    }

    /**
     * The horizontal version of drawListV, driven by listX. Here listOfs always ends equal to the
     * selection, so each change moves the strip by (selection - old offset) * rowStep in one
     * direction or the other.
     */
    protected void drawListH(List l, int state)
    {
        int size = menuCount;
        int x = l.rect[0];
        int y = l.rect[1];
        // h is the text baseline: half a row below the list top, plus the tunable dConst.var(93).
        int h = (rowH >> 1) + y + dConst.var(93);
        int middleX = rowW >> 1;
        int step = rowStep;
        int first = l.selected;
        // With no selection (first < 0) the strip keeps its position and only the running scroll
        // continues.
        if(first >= 0)
            if(first < listOfs)
            {
                if(listDY == 0)
                    listSpeed = 2;
                if(first - listOfs == menuCount - 1)
                    listDY += rowStep;
                else
                    listDY += (listOfs - first) * rowStep;
                listOfs = first;
            } else
            if(first > listOfs)
            {
                if(listDY == 0)
                    listSpeed = 2;
                // Moving right by two items sets listDY to -2 * rowStep. The strip then slides
                // left with the same doubling speed and the same clamp used in drawListV.
                listDY -= (first - listOfs) * rowStep;
                listOfs = first;
            }
        if(listDY != 0)
        {
            if(listDY < 0)
            {
                listDY += listSpeed;
                listX -= listSpeed;
                if(listDY > 0)
                {
                    listX += listDY;
                    listDY = 0;
                }
            } else
            if(listDY > 0)
            {
                listDY -= listSpeed;
                listX += listSpeed;
                if(listDY < 0)
                {
                    listX += listDY;
                    listDY = 0;
                }
            }
            listSpeed += listSpeed;
        }
        x += listX;
        // The clip is the horizontal band from menuX + listClip[0] to menuX + listClip[2], over
        // the full screen height.
        Loader.canvasClip(menuX + listClip[0], 0, listClip[2] - listClip[0], Height);
        for(int i = 0; i < size; i++)
        {
            if(x + rowW > menuX + listClip[0])
            {
                if(x >= menuX + listClip[2])
                {
                    x += step;
                    continue;
                }
                // The base frame comes from updateButtons; a frame-1 entry steps to frame 2 while
                // this menu's selected is 2.
                int frame = l.items[i][2];
                if(frame == 1 && selected == 2)
                    frame++;
                Loader.drawAnimation(animModel[3], frame, x, y);
                Game.imgFnt[0].drawString(StringManager.getProperty("T" + l.items[i][0]), x + middleX, h, 3);
            }
            x += step;
        }

        Loader.canvasRestore();
    }

    /**
     * Uses the same dConst.var(38) flag that initMenuButtons used to pick rowCount and rowStep, so
     * the drawing matches the layout.
     */
    protected void drawList(List l, int state)
    {
        if(dConst.var(38) == 0)
            drawListV(l, state);
        else
            drawListH(l, state);
    }

    /**
     * Called for each item of the main menu only. Slot 8 is skipped when there are no more games,
     * even though it already sits off screen.
     */
    protected void drawItem(ItemMon i, int state)
    {
        if(numMenu != MENU_MAIN)
            return;
        if(i instanceof ButtonM)
        {
            ButtonM b = (ButtonM)i;
            // drawButton itself re-checks numMenu, so the guard above is a second barrier on other
            // screens.
            if(b.ID == 8 && !StringManager.isMoreGame)
                return;
            drawButton(b, state);
        } else
        if(i instanceof List)
            drawList((List)i, state);
    }

    /**
     * Scrolling language list, used when dConst.var(87) is 1. It uses the same offset, distance
     * and doubling-speed scheme as drawListV, with its own lang* fields.
     */
    protected void drawLangList()
    {
        int size = Game.LANG_NUM;
        int x = langRect[1][0];
        int y = langRect[1][1];
        int middleX = x + ((langRect[1][2] - langRect[1][0]) >> 1);
        int h = langRowH >> 1;
        int step = langRowStep;
        int count = langRowCount;
        if(size > count)
            size = count;
        // langMenuSel is 1-based because index 0 of langRect is the back button, so the row index
        // is langMenuSel - 1.
        int first = langMenuSel - 1;
        if(first < langListOfs)
        {
            if(langListDY == 0)
                langListSpeed = 2;
            langListDY += (langListOfs - first) * step;
            langListOfs = first;
        } else
        if(first >= langListOfs + size)
        {
            if(langListDY == 0)
                langListSpeed = 2;
            langListDY -= ((first - (langListOfs + size)) + 1) * step;
            langListOfs = (first - size) + 1;
        }
        if(langListDY != 0)
        {
            if(langListDY < 0)
            {
                langListDY += langListSpeed;
                langListY -= langListSpeed;
                if(langListDY > 0)
                {
                    langListY += langListDY;
                    langListDY = 0;
                }
            } else
            if(langListDY > 0)
            {
                langListDY -= langListSpeed;
                langListY += langListSpeed;
                if(langListDY < 0)
                {
                    langListY += langListDY;
                    langListDY = 0;
                }
            }
            langListSpeed += langListSpeed;
        }
        y += langListY;
        // langClip holds x, y, width and height, unlike listClip, which holds edges.
        Loader.canvasClip(langClip[0], langClip[1], langClip[2], langClip[3]);
        for(int i = 0; i < Game.LANG_NUM; i++)
        {
            if(y + langRowH > langClip[1])
            {
                if(y >= langClip[1] + langClip[3])
                {
                    y += step;
                    continue;
                }
                // Only the row for langMenuSel is highlighted; touch selection does not change
                // this row's frame.
                int frame = langMenuSel - 1 != i ? 0 : 1;
                Loader.drawAnimation(animModel[5], frame, x, y);
                Game.imgFnt[1].drawString(StringManager.langMenu[i], middleX, h + y, 3);
            }
            y += step;
        }

        Loader.canvasRestore();
    }

    /**
     * Draws the language screen and builds its geometry on the first call. dConst.var(87) picks a
     * fixed grid (0) or a scrolling list (1).
     */
    private void drawLang()
    {
        // langRect doubles as the built flag, so all geometry here is computed once per menu
        // instance.
        if(langRect == null)
        {
            animLang = animModel[4];
            int animLocal[][] = Loader.getAnimationRect(animLang, 0);
            // Grid mode centres a box whose width and height come from the first two values of row
            // 0. Stages 6, 10 and 5 nudge it by fixed pixel amounts.
            if(dConst.var(87) == 0)
            {
                // The shift binds after the subtraction, so this is (Width - boxWidth) / 2.
                langX = Width - animLocal[0][0] >> 1;
                langY = Height - animLocal[0][1] >> 1;
                if(dConst.STAGE == 6)
                {
                    langX -= 20;
                    langY -= 14;
                } else
                if(dConst.STAGE == 10)
                    langX -= 21;
                else
                if(dConst.STAGE == 5)
                    langX -= 13;
            } else
            {
                // List mode takes the box size from row 0's last two values. The arrows come from
                // rows 1 and 2, and the clip runs from the top of row 3 to the bottom of row 4.
                int boxW = animLocal[0][2];
                int boxH = animLocal[0][3];
                int startX = Width - boxW >> 1;
                int startY = Height - boxH >> 1;
                langArrow1X = startX + animLocal[1][0];
                langArrow1Y = startY + animLocal[1][1];
                langArrow2X = startX + animLocal[2][0];
                langArrow2Y = startY + animLocal[2][1];
                // The clip width is symmetric about the screen centre; for Width 480 and box width
                // 300, startX is 90 and the width is 300.
                langClip = new int[4];
                langClip[0] = startX;
                langClip[1] = startY + animLocal[3][1];
                langClip[2] = Width - (startX << 1);
                langClip[3] = animLocal[4][3] - animLocal[3][1];
                langX = Width - animLocal[0][2] >> 1;
                langY = Height - animLocal[0][3] >> 1;
            }
            // Frame 1 gives one rect per language slot. In list mode its row height and the pitch
            // between its first two rows drive drawLangList.
            int animLocal2[][] = Loader.getAnimationRect(animLang, 1);
            if(dConst.var(87) == 1)
            {
                langRowCount = animLocal2.length;
                langRowH = animLocal2[0][3] - animLocal2[0][1];
                langRowStep = animLocal2[1][1] - animLocal2[0][1];
            }
            // The arrays are one longer than the row count because index 0 holds the back button,
            // which matches the touch ids used in pointerReleased.
            langRect = new int[animLocal2.length + 1][4];
            langPoints = new int[animLocal2.length + 1][];
            for(int i = 0; i < animLocal2.length; i++)
            {
                langRect[i + 1][0] = animLocal2[i][0] + langX;
                langRect[i + 1][1] = animLocal2[i][1] + langY;
                langRect[i + 1][2] = animLocal2[i][2] + langX;
                langRect[i + 1][3] = animLocal2[i][3] + langY;
                // Keyboard navigation centres exist only for real languages; getNearPoint in
                // menuKey moves between these points.
                if(i < Game.LANG_NUM)
                {
                    langPoints[i + 1] = (new int[] {
                        langRect[i + 1][0] + (langRect[i + 1][2] - langRect[i + 1][0] >> 1), langRect[i + 1][1] + (langRect[i + 1][3] - langRect[i + 1][1] >> 1)
                    });
                }
            }

            // Slot 0 reuses langCoord[0], the bottom-right back button, so onDrawMenuAnimation
            // must already have run for OPTIONS_LANG.
            langRect[0] = langCoord[0];
        }
        // The grid draws every language button at its fixed rect.
        if(dConst.var(87) == 0)
        {
            int size = Game.LANG_NUM;
            for(int i = 1; i <= size; i++)
            {
                int frame = 0;
                // Touch highlights the rect under the finger through selected, and keys highlight
                // langMenuSel; both are 1-based here.
                if(Game.isTouch ? selected == i : langMenuSel == i)
                    frame = 1;
                Loader.drawAnimation(animModel[5], frame, langRect[i][0], langRect[i][1]);
                Game.imgFnt[1].drawString(StringManager.langMenu[i - 1], langRect[i][0] + ((langRect[i][2] - langRect[i][0]) >> 1), langRect[i][1] + ((langRect[i][3] - langRect[i][1]) >> 1), 3);
            }

        } else
        {
            // The up arrow shows when rows are hidden above, and the down arrow when langListOfs +
            // langRowCount is below LANG_NUM.
            if(langListOfs > 0)
                Loader.drawAnimation(animModel[6], 0, langArrow1X, langArrow1Y);
            if(langListOfs + langRowCount < Game.LANG_NUM)
                Loader.drawAnimation(animModel[6], 1, langArrow2X, langArrow2Y);
            Loader.canvasClip(langClip[0], langClip[1], langClip[2], langClip[3]);
            drawLangList();
            Loader.canvasRestore();
        }
    }

    /**
     * Paints one frame of the current screen in layers: background, then the layout through
     * drawItemMenu, then any screen-specific overlay. Exceptions are printed and the frame is
     * abandoned, not propagated.
     */
    public void paintUI()
    {
        try
        {
            if(numMenu == MENU_LOGO)
            {
                // The background comes from ProvColor while curLogo is -1, the provider splash,
                // and is 0 for the numbered logos.
                Loader.drawBackground(curLogo != -1 ? 0 : StringManager.getProperty("ProvColor", 0));
                drawIntroLogo();
                return;
            }
            if(MainMenu.numMenu == MENU_TITLE)
                Loader.drawBackground(0);
            // With dConst.var(108) 1, every screen except title and main gets the shared back
            // image.
            if(dConst.var(108) == 1 && MainMenu.numMenu != MENU_TITLE && MainMenu.numMenu != MENU_MAIN)
                Loader.drawImage(Game.backImg, 0, 0, 0);
            if(dConst.HD && MainMenu.numMenu == MENU_MAIN && Game.backMenuImg != null)
                Loader.drawImage(Game.backMenuImg, 0, 0, 0);
            // On stage 12 tall screens, numMenu 3 and above covers options and every later screen.
            if(dConst.STAGE == 12 && GameView.Height > 600 && Game.backImg != null && MainMenu.numMenu >= 3)
                Loader.drawImage(Game.backImg, 0, 0, 0);
            if(dConst.STAGE == 12 && GameView.Height > 600 && Game.backMenuImg != null && MainMenu.numMenu == MENU_MAIN)
                Loader.drawImage(Game.backMenuImg, 0, GameView.Height - GameView.stageHeight - Game.backMenuImg.getHeight(), 0);
            // Loader.drawItemMenu calls back into onDrawMenuAnimation, onDrawMenuText and drawItem
            // for the current screen.
            Loader.drawItemMenu(this, MainMenu.numMenu);
            if(MainMenu.numMenu == MENU_MAIN)
            {
                // Main-menu items need animModel entries up to index 8; until they are loaded,
                // nothing beyond the layout is built.
                if(animModel == null || animModel.length < 9)
                    return;
                // Built after drawItemMenu, so the first main-menu frame shows no buttons.
                // menuInited makes the build happen once per instance.
                if(!menuInited)
                {
                    initMenuButtons();
                    menuInited = true;
                }
            } else
            if(MainMenu.numMenu == HELP_ABOUT)
            {
                if(Game.isScrollAbout)
                    drawAbout();
                else
                if(Game.isStaticAbout)
                    drawStaticAbout();
            } else
            if(MainMenu.numMenu == OPTIONS_LANG)
                drawLang();
            else
            if(isStatScreen(MainMenu.numMenu) && dConst.HD)
            {
                // On HD stat screens the edit-name control is drawn at editNameRect, with the
                // pressed image while selected is 25, the value that touch handling assigns to it.
                if(selected == 25)
                    Loader.drawCollection(3, 17, 0 + editNameRect[0], 0 + editNameRect[1] + 2);
                else
                    Loader.drawCollection(3, 18, 2 + editNameRect[0], 4 + editNameRect[1]);
                Loader.drawCollection(3, 26, 13 + editNameRect[0], 15 + editNameRect[1]);
            }
        }
        catch(Exception ex)
        {
            // Only the stack trace is printed, and painting resumes with the next frame.
            ex.printStackTrace();
        }
    }

    /**
     * Draws over the painted UI: butterflies on the main menu and, while Game.gpgs is waiting, a
     * fade with a pulsing wait icon in HD.
     */
    @Override
    public void onAfterPaintUI() {
        if (numMenu == MENU_MAIN) {
            drawButterfly();
            // The fade covers the menu, and input is ignored during the wait because the pointer
            // handlers return early.
            if (Game.gpgs != null && Game.gpgs.needWait()) {
                Loader.g.drawImageFade(15);
                if (dConst.HD) {
                    // pulsing wait icon: grows and shrinks a few times, then pauses
                    if (!ono) {
                        // razmer climbs from 10 to 22 and falls back one unit per frame. Each
                        // return to 10 counts in voshli, and the third return starts a pause.
                        // voshli stays at 2, so after that first pause every single cycle is
                        // followed by a pause.
                        if (rasteet) {
                            razmer++;
                            if (razmer > 22) {
                                rasteet = false;
                                razmer = 22;
                            }
                        } else {
                            razmer--;
                            if (razmer < 10) {
                                rasteet = true;
                                razmer = 10;
                                // The counter runs 0 to 1 to 2; the test at 2 turns the pause on
                                // rather than counting further.
                                if (voshli >= 2) {
                                    ono = true;
                                    onoStep = 33;
                                } else {
                                    voshli++;
                                }
                            }
                        }
                    } else {
                        // onoStep counts from 33 down past 0, so a pause lasts 34 frames.
                        onoStep--;
                        if (onoStep < 0) {
                            ono = false;
                        }
                    }
                    // A 70 px region of Game.pesok is scaled by razmer/10 and kept centred near
                    // (640, 376). At razmer 22, animSize is 84, so the origin is 598, 334.
                    int y = 70;
                    float oneCoef = (razmer * y) / 10.0f;
                    int animSize = (int) oneCoef - y;
                    int x = 640;
                    int animX = x - (animSize / 2);
                    int animY = y + 306 - (animSize / 2);
                    Loader.g.drawRegionWithScale(Game.pesok, 0, 0, y, y, 0, animX, animY, 20, razmer);
                }
            } else if (!paintMainMenu) {
                // Set once the main menu has been painted with no wait pending, and never cleared
                // here.
                paintMainMenu = true;
            }
        }
    }

    /**
     * One tick of menu logic. An active sync run takes over the whole tick; after that, only the
     * logo, title and main screens have timed work.
     */
    public void process()
    {
        // Counts ticks from construction and is never reset, so the logo timeout compares the
        // total ticks with allTimeLogo.
        tickCount++;
        // The sync state machine: -1 is idle. Step 0 shows WND_SYNC unless it is already up. The
        // next frame only counts up, and the frame after that (step 2) runs the action picked by
        // kudaPosleGdite. Input to the rest of the menu is skipped while it runs.
        if(synchronizeStep >= 0)
        {
            // Window animation is off during a sync run and is restored from dConst.var(78) when
            // the run finishes.
            Window.animate = false;
            if(synchronizeStep == 0)
            {
                // The window is only shown when GameView.netWND reports it missing, so a restart
                // through case 2 does not stack a second one.
                if(!GameView.netWND(WND_SYNC))
                    showWindow(WND_SYNC);
                synchronizeStep++;
            } else
            {
                if(synchronizeStep >= 2)
                {
                    synchronizeStep = -1;
                    Window.animate = dConst.var(78) == 1;
                    // Cases 1 and 3 run proEr14 once and report the result in WND_ERR_YCR. Case
                    // 2 restarts the machine as case 3 when nError is 0, asks to exit on 9191, and
                    // otherwise reports the error.
                    switch(kudaPosleGdite)
                    {
                    case 1:
                        Game.neNadoVMenu = true;
                        nError = 0;
                        nError = Game.proEr14(0);
                        updateButtons();
                        GameView.closeModal();
                        showWindow(WND_ERR_YCR);
                        Game.neNadoVMenu = false;
                        break;

                    case 2:
                        Game.neNadoVMenu = true;
                        nError = 0;
                        nError = Game.proEr14(0);
                        // 9191 is singled out: it leads to the exit prompt instead of the error
                        // window.
                        if(nError != 9191)
                        {
                            if(nError == 0)
                            {
                                // neNadoVMenu stays true and the sync window stays open; case 3
                                // then runs proEr14 again two ticks later and clears both.
                                synchronizeStep = 0;
                                kudaPosleGdite = 3;
                                return;
                            } else
                            {
                                GameView.closeModal();
                                showWindow(WND_ERR_YCR);
                                Game.neNadoVMenu = false;
                            }
                        } else
                        {
                            Game.neNadoVMenu = false;
                            GameView.closeModal();
                            showWindow(WND_EXIT);
                        }
                        break;

                    case 3:
                        Game.neNadoVMenu = true;
                        nError = 0;
                        nError = Game.proEr14(0);
                        updateButtons();
                        GameView.closeModal();
                        showWindow(WND_ERR_YCR);
                        Game.neNadoVMenu = false;
                        break;
                    }
                } else
                {
                    synchronizeStep++;
                }
                return;
            }
            return;
        }
        // For example, with LOGO_NUM 2, LOGO_TIME 60 and a provider splash present, allTimeLogo is
        // 180 ticks.
        if(numMenu == MENU_LOGO)
        {
            if(tickCount >= allTimeLogo)
                toMenu(MENU_TITLE);
            return;
        }
        if(numMenu == MENU_TITLE)
        {
            // The loading bar is driven by elapsed time in Game.deltaT units, not by real loading,
            // and it is clamped to TIME_TITLE.
            progressTime += Game.deltaT;
            if(progressTime >= dConst.TIME_TITLE)
            {
                progressTime = dConst.TIME_TITLE;
                progress = 100;
                toMenu(MENU_MAIN);
                // vseInited is static, so sound is initialised only the first time any instance
                // reaches the main menu.
                if(!vseInited)
                {
                    Game.initSound();
                    Game.playMusic(Game.MUSIC_MENU);
                    vseInited = true;
                }
            } else
            {
                // The percent is computed in 12-bit fixed point. progressTime 750 of a TIME_TITLE
                // of 3000 gives 307200000 / 3000 = 102400, which shifted right by 12 is 25.
                progress = ((progressTime << 12) * 100) / dConst.TIME_TITLE >> 12;
            }
            return;
        } else
        if(numMenu == MENU_MAIN)
        {
            // Butterflies move only while the main menu is shown; drawButterfly reads the
            // positions set here.
            moveButterfly();
            // A timeLogin of -1 means no wait is timed. A wait older than GPGS.TIME_LOGIN ms is
            // ended, and the stamp is cleared.
            if (Game.gpgs != null && Game.gpgs.needWait() && Game.timeLogin != -1 && System.currentTimeMillis() - Game.timeLogin > GPGS.TIME_LOGIN) {
                Game.gpgs.endWait();
                Game.timeLogin = -1;
            }
            // The cloud-load prompt opens only when no window is up, the user is signed in and
            // needLoad reports pending data.
            if (GameView.notWnd() && Game.gpgs != null && Game.gpgs.isSignedIn() && Game.gpgs.needLoad())
                            	showWindow(WND_GPGS_LOAD);
        }
        // Reached only on the main and other static screens; logo and title return earlier.
        // onDrawMenuAnimation raises skipFrame again when it lays out options.
        skipFrame = false;
    }

    /**
     * Scrolls the about lines upward inside aboutBox[0], which onDrawMenuAnimation converted to x,
     * y, width and height. aboutY is the top of the text block on screen.
     */
    private void drawAbout()
    {
        // Starting at the box's bottom edge makes the text enter from below.
        if(aboutY == -50000)
            aboutY = aboutBox[0][1] + aboutBox[0][3];
        ImageFont f[] = Game.imgFnt;
        Loader.canvasClip(aboutBox[0][0], aboutBox[0][1], aboutBox[0][2], aboutBox[0][3]);
        int y = 0;
        int len = ABOUT_TEXT.length;
        int lineH = 0;
        // The line height comes from the type: types 0-3 read dConst.var(54) to var(57). y is the
        // running offset of each line inside the block.
        for(int i = 0; i < len; i++)
        {
            if(ABOUT_TEXT_TYPE[i] == 0)
                lineH = dConst.var(54);
            else
            if(ABOUT_TEXT_TYPE[i] == 1)
                lineH = dConst.var(55);
            else
            if(ABOUT_TEXT_TYPE[i] == 2)
                lineH = dConst.var(56);
            else
            if(ABOUT_TEXT_TYPE[i] == 3)
                lineH = dConst.var(57);
            // Lines wholly outside the box are counted but not drawn, so total height stays
            // correct for the wrap test.
            if(aboutY + y + lineH < aboutBox[0][1] || aboutY + y > aboutBox[0][1] + aboutBox[0][3])
            {
                y += lineH;
                continue;
            }
            // Text fonts are indirect: ABOUT_TEXT_FONT holds a dConst.var index, and that var
            // gives the slot in Game.imgFnt.
            if(ABOUT_TEXT_TYPE[i] != 3)
                f[dConst.var(ABOUT_TEXT_FONT[i])].drawString(StringManager.getProperty("T" + ABOUT_TEXT[i]), Width >> 1, aboutY + y, 17);
            else
                Loader.drawAnimation(aboutIcon, 0, Width - (aboutBox[1][2] - aboutBox[1][0]) >> 1, aboutY + y);
            y += lineH;
        }

        Loader.canvasRestore();
        // After the loop, y is the full block height. Once aboutY + y has risen above the box top,
        // the sentinel restarts the scroll from the bottom.
        aboutY -= Game.prokrutStep;
        if(aboutY + y < aboutBox[0][1])
            aboutY = -50000;
    }

    /**
     * Fixed about layout. Stage 11 uses tighter spacing (60/45/80/30 instead of 100/55/100/40) and
     * fewer block lines (3 instead of 5).
     */
    private void drawStaticAbout()
    {
        Loader.canvasClip(aboutBox[0][0], aboutBox[0][1], aboutBox[0][2], aboutBox[0][3]);
        int y = aboutBox[0][1] + (dConst.STAGE != 11 ? 100 : 60);
        Game.imgFnt[0].drawString(StringManager.getProperty("T237"), Width >> 1, y, 17);
        y += dConst.STAGE != 11 ? 55 : 45;
        // The icon is drawn from animation 24, but it is centred using the width of aboutIcon's
        // first rect.
        int iconRect[][] = Loader.getAnimationRect(aboutIcon, 0);
        int iconW = iconRect[0][2] - iconRect[0][0];
        Loader.drawAnimation(24, 0, Width - iconW >> 1, y);
        y += dConst.STAGE != 11 ? 100 : 80;
        Game.imgFnt[4].drawString(StringManager.getProperty("T238"), Width >> 1, y, 17);
        y += dConst.STAGE != 11 ? 40 : 30;
        // The TABO text is wrapped to the box width and centred on the screen.
        Loader.drawBlockText(StringManager.getProperty("TABO"), 4, Width >> 1, y, 1, aboutBox[0][2], dConst.STAGE != 11 ? 5 : 3);
        Loader.canvasRestore();
    }

    /**
     * Linear membership test over the stage's help screen numbers; isStatScreen below does the
     * same for stat.
     */
    private boolean isHelpScreen(int scr)
    {
        for(int i = 0; i < helpLen; i++)
            if(scr == help[i])
                return true;

        return false;
    }

    private boolean isStatScreen(int scr)
    {
        for(int i = 0; i < statLen; i++)
            if(scr == stat[i])
                return true;

        return false;
    }

    /**
     * Callback for each layout element that Loader.drawItemMenu draws. args[0] is the animation
     * id, args[1] x and args[2] y, and it may rewrite them. It returns the frame to draw or -1 to
     * hide the element. Some elements are drawn here directly and then hidden so they do not draw
     * twice.
     */
    public int onDrawMenuAnimation(int menuNum, int itemId, int frame, int args[])
    {
        boolean val = true;
        // The default frame is the touch-stage frame. Most branches below replace it with the
        // frame passed in.
        int anim = Game.stageTouch;
        int cX = Game.correctStageX;
        int cY = Game.correctStageY;
        // Title item 0 is the logo, with two frames per touch stage: the second of each pair is
        // used when ILANG is non-zero.
        if(menuNum == MENU_TITLE && itemId == 0)
        {
            int f = 0;
            if(dConst.STAGE == 12 && GameView.Height < 600)
                f = GameView.Height - 600;
            else
            if(dConst.STAGE == 12 && GameView.Height > 600)
                f = (GameView.Height - 600) - cY;
            if(progressBar == null)
            {
                // The progress-bar rect is read once from frame stageTouch + 4, and its top is
                // lowered by the same offsets as the logo.
                progressBar = Loader.getAnimationRect(args[0], Game.stageTouch + 4);
                progressBar[0][1] += cY + f;
            }
            frame = (Game.stageTouch << 1) + (StringManager.getProperty("ILANG", 0) == 0 ? 0 : 1);
            Loader.drawAnimation(args[0], frame, args[1], args[2] + cY + f);
            val = false;
        } else
        if(menuNum == MENU_TITLE && itemId == 1)
        {
            // The bar is drawn with a width scaled by progress; a 200 px bar at 25 shows 50 px.
            Loader.drawAnimation(args[0], frame, progressBar[0][0], progressBar[0][1], (progressBar[0][2] - progressBar[0][0]) * progress / 100, -1, -1);
            val = false;
        } else
        if(menuNum == MENU_MAIN)
        {
            // On HD, elements of animation 3 are hidden on the main menu; drawButton draws the
            // buttons from that animation instead.
            if(dConst.HD && args[0] == 3)
                val = false;
            // On stage 12 tall screens this adds Height - stageHeight to y, matching the shifts in
            // initMenuButtons.
            if(dConst.STAGE == 12 && GameView.Height > 600)
                args[2] -= GameView.stageHeight - GameView.Height;
            // Item 2 is the menu panel, moved left by any width deficit. In the list layout its
            // origin is stored in menuX and menuY, which drawListV and drawListH use as their clip
            // offset.
            if(itemId == 2)
            {
                args[1] -= GameView.stageWidth - GameView.Width;
                Loader.drawAnimation(args[0], 0, args[1], args[2]);
                if(dConst.var(0) == 1)
                {
                    menuX = args[1];
                    menuY = args[2];
                    Loader.drawAnimation(args[0], 2, args[1], args[2]);
                    Loader.drawAnimation(args[0], 3, args[1], args[2]);
                }
                val = false;
            } else
            if(itemId == 3)
                val = false;
            else
            if(itemId == 4)
                frame = Game.player.sex;
            else
            if(itemId == 5)
            {
                // The frame style is set once, the first time this item draws with none set.
                if(Loader.animFrame[0] < 0)
                    Loader.setFrameStyle(args[0]);
                val = false;
            } else
            if(itemId == 8)
                val = false;
        }
        // Runs once, the first time the options item numbered dConst.var(99) is drawn, and caches
        // the options touch rects. The input handlers and the option drawing below index these
        // rows by number.
        if(menuNum == MENU_OPTIONS && itemId == dConst.var(99) && optionsCoord == null)
        {
            // Rect 0 of each screen's cached touch table is moved so it ends at the screen's
            // bottom-right corner, keeping its own width and height. The same pattern repeats for
            // help, about, language and stat.
            optionsCoord = Loader.getAnimationRect(args[0], Game.stageTouch);
            optionsCoord[0][0] = Width - (optionsCoord[0][2] - optionsCoord[0][0]);
            optionsCoord[0][1] = Height - (optionsCoord[0][3] - optionsCoord[0][1]);
            optionsCoord[0][3] = Height;
            optionsCoord[0][2] = Width;
            GameUtil.correctRects(optionsCoord, 1, 0, cY);
            // optionsFrame holds the position of the options frame art, lowered by cY.
            optionsFrame = Loader.getPosFromAnimation(args[0], Game.stageTouch + 2, args[1], args[2]);
            optionsFrame[0][1] += cY;
            int coord[] = new int[4];
            // sliderPos copies row 9, the music slider track, and getSliderPos maps touches
            // through it.
            coord[0] = optionsCoord[9][0];
            coord[1] = optionsCoord[9][1];
            coord[2] = optionsCoord[9][2];
            coord[3] = optionsCoord[9][3];
            sliderPos = coord;
            // skipFrame makes onDrawMenuText hide all text for this frame unless this build
            // happens on item 0.
            skipFrame = itemId != 0;
        } else
        if (menuNum == help[0] && itemId == 0 && helpCoord == null) {
            // On stage 12 screens shorter than 600 px, the help rects move up by 600 - Height
            // rather than down by twice cY.
            helpCoord = Loader.getAnimationRect(args[0], Game.stageTouch);
            helpCoord[0][0] = Width - (helpCoord[0][2] - helpCoord[0][0]);
            helpCoord[0][1] = Height - (helpCoord[0][3] - helpCoord[0][1]);
            helpCoord[0][3] = Height;
            helpCoord[0][2] = Width;
            if (dConst.STAGE == 12 && GameView.Height < 600) {
                int f = GameView.Height - 600;
                GameUtil.correctRects(helpCoord, 1, 0, f);
            } else {
                GameUtil.correctRects(helpCoord, 1, 0, cY * 2);
            }
            helpFrame = Loader.getPosFromAnimation(args[0], Game.stageTouch + 2, args[1], args[2]);
            helpFrame[0][1] += cY;
        } else
        if(menuNum == HELP_ABOUT && itemId == 0 && aboutCoord == null)
        {
            // suppRect is cleared whenever the about rects are rebuilt.
            aboutCoord = Loader.getAnimationRect(args[0], Game.stageTouch);
            suppRect = null;
            aboutCoord[0][0] = Width - (aboutCoord[0][2] - aboutCoord[0][0]);
            aboutCoord[0][1] = Height - (aboutCoord[0][3] - aboutCoord[0][1]);
            aboutCoord[0][3] = Height;
            aboutCoord[0][2] = Width;
            aboutFrame = Loader.getPosFromAnimation(args[0], Game.stageTouch + 2, args[1], args[2]);
            aboutFrame[0][1] += cY;
            // In scrolling mode the text box comes from frame 4 and is converted from edges to x,
            // y, width and height, as drawAbout expects.
            if(Game.isScrollAbout)
            {
                aboutBox = Loader.getAnimationRect(args[0], 4);
                // On stage 5 without image fonts, a box whose left edge is 20 is widened by 15 px
                // on each side; any other box is replaced by fixed values.
                if (dConst.STAGE == 5 && !Game.IMAGE_FONT) {
                	if (aboutBox[0][0] == 20) {
                		aboutBox[0][0] -= 15;
                		aboutBox[0][2] += 15;
                	} else {
                		aboutBox[0][0] = 5;
                    	aboutBox[0][1] = 55;
                    	aboutBox[0][2] = 234;
                    	aboutBox[0][3] = 283;
                	}
                }
                aboutBox[0][2] -= aboutBox[0][0];
                aboutBox[0][3] -= aboutBox[0][1];
                aboutBox[0][1] += cY;
            } else
            if(Game.isStaticAbout)
            {
                // In static mode the box is inset from every screen edge by the frame's origin.
                aboutBox = new int[1][4];
                aboutBox[0][0] = aboutFrame[0][0];
                aboutBox[0][1] = aboutFrame[0][1];
                aboutBox[0][2] = Width - (aboutFrame[0][0] << 1);
                aboutBox[0][3] = Height - (aboutFrame[0][1] << 1);
            }
        } else if(menuNum == OPTIONS_LANG && itemId == 0 && langCoord == null)
        {
            // Cached like the options rects; drawLang reuses langCoord[0] as langRect[0].
            langCoord = Loader.getAnimationRect(args[0], Game.stageTouch);
            langCoord[0][0] = Width - (langCoord[0][2] - langCoord[0][0]);
            langCoord[0][1] = Height - (langCoord[0][3] - langCoord[0][1]);
            langCoord[0][3] = Height;
            langCoord[0][2] = Width;
            GameUtil.correctRects(langCoord, 1, 0, cY);
            langFrame = Loader.getPosFromAnimation(args[0], Game.stageTouch + 2, args[1], args[2]);
            langFrame[0][1] += cY;
        } else
        if(menuNum == stat[0] && itemId == 0 && statCoord == null)
        {
            // The same stage-12 short-screen rule as help applies to the stat rects.
            statCoord = Loader.getAnimationRect(args[0], Game.stageTouch);
            statCoord[0][0] = Width - (statCoord[0][2] - statCoord[0][0]);
            statCoord[0][1] = Height - (statCoord[0][3] - statCoord[0][1]);
            statCoord[0][3] = Height;
            statCoord[0][2] = Width;
            if(dConst.STAGE == 12 && GameView.Height < 600)
            {
                int f = GameView.Height - 600;
                GameUtil.correctRects(statCoord, 1, 0, f);
            } else
            {
                GameUtil.correctRects(statCoord, 1, 0, cY * 2);
            }
            statFrame = Loader.getPosFromAnimation(args[0], Game.stageTouch + 2, args[1], args[2]);
            statFrame[0][1] += cY;
        }
        // Until the options rects exist nothing is drawn, so no options element shows before its
        // touch rects are ready.
        if(menuNum == MENU_OPTIONS && optionsCoord == null)
            return -1;
        boolean help_menu = isHelpScreen(menuNum);
        boolean stat_menu = isStatScreen(menuNum);
        // The secondary screens share item roles: 1 is always visible, 3 is the back button at the
        // cached bottom-right rect 0, and 2 is the frame art.
        if(menuNum == MENU_OPTIONS || menuNum == HELP_ABOUT || menuNum == OPTIONS_LANG || help_menu || stat_menu)
        {
            if(itemId == 1)
                val = true;
            else
            if(itemId == 3)
            {
                // The back button shows frame 1 while it is touched, which means selected 0.
                anim = Game.isTouch && selected == 0 ? 1 : 0;
                if(menuNum == MENU_OPTIONS)
                {
                    args[1] = optionsCoord[0][0];
                    args[2] = optionsCoord[0][1];
                } else
                if(help_menu)
                {
                    args[1] = helpCoord[0][0];
                    args[2] = helpCoord[0][1];
                } else
                if(menuNum == HELP_ABOUT)
                {
                    args[1] = aboutCoord[0][0];
                    args[2] = aboutCoord[0][1];
                } else
                if(menuNum == OPTIONS_LANG)
                {
                    args[1] = langCoord[0][0];
                    args[2] = langCoord[0][1];
                } else
                if(stat_menu)
                {
                    args[1] = statCoord[0][0];
                    args[2] = statCoord[0][1];
                }
            } else
            if(itemId == 2)
            {
                // Stage 6 screens narrower than 400 px use frame 1 for the background frame art.
                if(dConst.STAGE == 6 && Width < 400)
                    anim = 1;
                else
                    anim = 0;
                if(menuNum == MENU_OPTIONS)
                {
                    args[1] = optionsFrame[0][0];
                    args[2] = optionsFrame[0][1];
                } else
                if(help_menu)
                {
                    args[1] = helpFrame[0][0];
                    args[2] = helpFrame[0][1];
                } else
                if(menuNum == HELP_ABOUT)
                {
                    args[1] = aboutFrame[0][0];
                    args[2] = aboutFrame[0][1];
                } else
                if(menuNum == OPTIONS_LANG)
                {
                    args[1] = langFrame[0][0];
                    args[2] = langFrame[0][1];
                } else
                if(stat_menu)
                {
                    args[1] = statFrame[0][0];
                    args[2] = statFrame[0][1];
                }
            } else
            if(help_menu)
            {
                // Item 4 on help pages is the about button, highlighted while touched as selected
                // 1.
                if(itemId == 4)
                {
                    if(selected == 1)
                        anim = 1;
                    else
                        anim = 0;
                } else
                if(itemId == 5)
                {
                    // The left arrow hides on the first page (helpPtr 0), and the right arrow
                    // hides on the last; otherwise each moves to rect 2 or 3.
                    if(helpPtr != 0)
                    {
                        args[1] = helpCoord[2][0];
                        anim = frame;
                    } else
                    {
                        anim = frame;
                        val = false;
                    }
                } else
                if(itemId == 6)
                {
                    if(helpPtr != helpLen - 1)
                    {
                        args[1] = helpCoord[3][0];
                        anim = frame;
                    } else
                    {
                        anim = frame;
                        val = false;
                    }
                } else
                if(itemId > 6)
                {
                    // Page art above item 6 is moved by the stage correction, left by cX and down
                    // by cY.
                    args[1] -= cX;
                    args[2] += cY;
                    anim = frame;
                } else
                {
                    anim = frame;
                }
            } else
            if(menuNum == HELP_ABOUT & (itemId == 4))
            {
                // Without a scrolling or static about, the icon is a normal layout element; stage
                // 5 moves it a further 15 px left.
                if(!Game.isScrollAbout && !Game.isStaticAbout)
                {
                    args[1] -= cX;
                    args[2] += cY;
                    if(dConst.STAGE == 5)
                        args[1] -= 15;
                    anim = frame;
                } else
                {
                    // Otherwise the icon's animation id is kept for drawAbout and drawStaticAbout,
                    // and the layout copy is hidden.
                    aboutIcon = args[0];
                    anim = -1;
                }
            } else
            if(menuNum == OPTIONS_LANG && (itemId == 4 || itemId == 5))
            {
                // The language screen hides items 4 to 6 because drawLang draws the buttons
                // itself.
                anim = frame;
                val = false;
            } else
            if(menuNum == OPTIONS_LANG && (itemId == 6))
            {
                anim = frame;
                val = false;
            } else
            if(stat_menu)
            {
                // Stat items 4 and 5 are the page arrows, hidden at the first and last stat page.
                if(itemId == 4)
                {
                    if(statPtr == 0)
                    {
                        anim = frame;
                        val = false;
                    } else
                    {
                        args[1] = statCoord[2][0];
                        anim = frame;
                    }
                } else
                if(itemId == 5)
                {
                    if(statPtr == statLen - 1)
                    {
                        anim = frame;
                        val = false;
                    } else
                    {
                        args[1] = statCoord[3][0];
                        anim = frame;
                    }
                } else
                if(itemId == 6)
                {
                    // Stat item 6 picks its frame from Game.player.sex, like main item 4.
                    anim = Game.player.sex;
                    args[1] -= cX;
                    args[2] += cY;
                } else
                if (itemId == 7) {
                    args[1] -= cX;
                    args[2] += cY;
                    // Item 7 gets an extra shift: down by 600 - Height on short stage 12 screens,
                    // or up by 130 px on tall ones.
                    if (dConst.STAGE == 12 && GameView.Height < 600) {
                        args[2] += 600 - GameView.Height;
                    }
                    if (dConst.STAGE == 12 && GameView.Height > 600) {
                        args[2] -= 130;
                    }
                    anim = frame;
                } else
                {
                    anim = frame;
                }
            } else
            {
                anim = frame;
            }
        } else
        {
            anim = frame;
        }
        // Options items 4-7 map to rects 1-4, and items 8-12 to other fixed rows. This must stay
        // in step with the selected ids that optionMenuSelect acts on.
        if(menuNum == MENU_OPTIONS)
            if(itemId < 4 || itemId > 7)
            {
                // Item 8 sits on rect 10 and lights up for touch id 10 or key selection 10.
                if(itemId == 8)
                {
                    args[1] = optionsCoord[10][0];
                    args[2] = optionsCoord[10][1];
                    if(Game.isTouch ? selected == 10 : 10 == optionMenuSel)
                    {
                        anim = 1;
                    }
                    else
                        anim = 0;
                    val = true;
                } else
                if(itemId == 9)
                {
                    args[1] = optionsCoord[5][0];
                    args[2] = optionsCoord[5][1];
                    // The music toggle shows frame 0 when music is on and 1 when it is off; the
                    // sound toggle for item 12 follows the same rule.
                    anim = Game.isOption[Game.OPTION_MUSIC] == 1 ? 0 : 1;
                    val = true;
                } else
                if(itemId == 10)
                {
                    args[1] = optionsCoord[6][0];
                    args[2] = optionsCoord[6][1];
                    // The vibration toggle is visible only on devices with vibration.
                    anim = Game.isOption[Game.OPTION_VIBRA] != 1 ? 1 : 0;
                    val = false;
                    if(Game.bVIBRATE)
                        val = true;
                } else if(itemId == 11) {
                	// The slider art rects are read once; row 1 holds the thumb, whose width is
                	// taken from its third value.
                	if (slider == null) {
                		slider = Loader.getAnimationRect(args[0], 0);
                	}
                    // Both sliders are drawn here, and the item itself is hidden. The thumb offset
                    // is (track width - thumb width) * volume / 100: a 200 px track with a 20 px
                    // thumb at volume 50 puts the thumb 90 px in.
                    if(Game.isVolumeEnable)
                    {
                        args[1] = optionsCoord[9][0];
                        args[2] = optionsCoord[9][1];
                        int animGlobal = args[0];
                        Loader.drawAnimation(animGlobal, 1, args[1], args[2]);
                        // Thumb frame 2 marks an enabled channel and frame 3 a muted one.
                        int slide = Game.isOption[Game.OPTION_MUSIC] == 1 ? 2 : 3;
                        int offset = (optionsCoord[9][2] - optionsCoord[9][0] - slider[1][2]) * Game.isOption[Game.OPTION_MUSIC_VOLUME] / 100;
                        Loader.drawAnimation(animGlobal, slide, args[1] + offset, args[2]);
                        args[1] = optionsCoord[12][0];
                        args[2] = optionsCoord[12][1];
                        Loader.drawAnimation(animGlobal, 1, args[1], args[2]);
                        slide = Game.isOption[Game.OPTION_SOUND] == 1 ? 2 : 3;
                        offset = (optionsCoord[12][2] - optionsCoord[12][0] - slider[1][2]) * Game.isOption[Game.OPTION_SOUND_VOLUME] / 100;
                        Loader.drawAnimation(animGlobal, slide, args[1] + offset, args[2]);
                    }
                    val = false;
                } else
                if(itemId == 12)
                {
                    args[1] = optionsCoord[11][0];
                    args[2] = optionsCoord[11][1];
                    anim = Game.isOption[Game.OPTION_SOUND] == 1 ? 0 : 1;
                } 
            } else
            {
                // For items 4-7, rect itemId - 3 is the touch id, so touch highlight and keyboard
                // optionMenuSel both compare against 1-4.
                args[1] = optionsCoord[itemId - 3][0];
                args[2] = optionsCoord[itemId - 3][1];
                if(Game.isTouch ? selected == itemId - 3 : itemId - 3 == optionMenuSel)
                    anim = 1;
                else
                    anim = 0;
                val = true;
                // Item 5 shares row 2 with the vibration option, so it is hidden when the device
                // cannot vibrate.
                if(!Game.bVIBRATE)
                    if(itemId == 5)
                        val = false;
            } 
        // Every hide path ends here, turning the value into -1.
        if(!val)
            anim = -1;
        return anim;
    }

    /**
     * Callback for each layout text. args[0] is the font slot, args[1] the string id (-1 hides
     * it), args[2] x and args[3] y. A non-null return is drawn instead of the string id.
     */
    public String onDrawMenuText(int menuNum, int itemId, int args[])
    {
        // Font slot 2 is always redrawn with slot 4.
        if(args[0] == 2)
            args[0] = 4;
        // Texts whose args[5] is neither 1 nor 4 are shifted left by the stage x correction.
        if(args[5] != 1 && args[5] != 4)
            args[2] -= Game.correctStageX;
        // While skipFrame is set, or before the options rects exist, every text is hidden.
        if(skipFrame || menuNum == MENU_OPTIONS && optionsCoord == null)
        {
            args[1] = -1;
            return null;
        }
        String out = null;
        // String id 9 is hidden on devices without vibration.
        if(!Game.bVIBRATE && args[1] == 9)
        {
            args[1] = -1;
            return null;
        }
        boolean stat_screen = isStatScreen(menuNum);
        if(menuNum == MENU_MAIN)
        {
            // Main-menu texts follow the same tall-screen shift as the animations. Item 0 is
            // excluded because it shows the player name and undoes the x correction.
            if(dConst.STAGE == 12 && GameView.Height > 600 && itemId != 0)
                args[3] -= GameView.stageHeight - GameView.Height;
            if(itemId == 0)
            {
                out = Game.player.name;
                args[2] += Game.correctStageX;
            }
        } else
        if(menuNum == MENU_OPTIONS && itemId >= 1 && itemId <= 4)
        {
            // Options labels 1-4 are centred in rects 1-4. y is the top plus half the leftover
            // height: a row at 100 that is 50 tall with a 20 px font gives 115.
            args[2] = optionsCoord[itemId][0] + (optionsCoord[itemId][2] - optionsCoord[itemId][0] >> 1);
            args[3] = optionsCoord[itemId][1] + ((optionsCoord[itemId][3] - optionsCoord[itemId][1] - Game.imgFnt[args[0]].getHeight()) >> 1);
        } else
        if(menuNum == MENU_OPTIONS && itemId == 5)
        {
            // Items 5 and 6 show only when dConst.var(90) is non-zero. Item 6 prints the player
            // name in font 4 on row 8.
            if(dConst.var(90) == 0)
            {
                args[1] = -1;
            } else
            {
                args[0] = 4;
                args[1] = 186;
                args[2] = optionsCoord[7][0];
                args[3] = optionsCoord[7][1] + ((optionsCoord[7][3] - optionsCoord[7][1] - Game.imgFnt[args[0]].getHeight()) >> 1);
            }
        } else
        if(menuNum == MENU_OPTIONS && itemId == 6)
        {
            if(dConst.var(90) == 0)
            {
                args[1] = -1;
            } else
            {
                args[0] = 4;
                args[2] = optionsCoord[8][0];
                args[3] = optionsCoord[8][1] + ((optionsCoord[8][3] - optionsCoord[8][1] - Game.imgFnt[args[0]].getHeight()) >> 1);
                out = Game.player.name;
            }
        } else
        if(menuNum == MENU_OPTIONS && itemId == 7)
        {
            // Item 7 is centred on rect 10, the same rect used by options item 8.
            args[2] = optionsCoord[10][0] + (optionsCoord[10][2] - optionsCoord[10][0] >> 1);
            args[3] = optionsCoord[10][1] + ((optionsCoord[10][3] - optionsCoord[10][1] - Game.imgFnt[args[0]].getHeight()) >> 1);
        } else
        if(isHelpScreen(menuNum) && itemId == 1)
            out = Integer.toString(helpPtr + 1) + " / " + Integer.toString(helpLen);
        else
        if(stat_screen && itemId == 1)
            out = Integer.toString(statPtr + 1) + " / " + Integer.toString(statLen);
        else
        if(stat_screen && itemId == 2)
        {
            out = Game.player.name;
            args[3] += Game.correctStageY;
        } else
        if(stat_screen && statPtr == 0 && itemId == 9)
        {
            // The label id grows by one for every 40 quest levels; questLevel 85 gives T108.
            out = StringManager.getProperty("T" + (106 + (Game.questLevel / 40)));
            args[3] += Game.correctStageY;
        } else
        if(stat_screen && statPtr == 0 && itemId == 10)
        {
            out = GameUtil.formatTimeStringDHM(Game.questTime);
            args[3] += Game.correctStageY;
        } else
        if(stat_screen && statPtr == 0 && itemId == 11)
        {
            out = Integer.toString(Game.questScore);
            args[3] += Game.correctStageY;
        } else
        if(stat_screen && statPtr == 0 && itemId == 12)
        {
            // Town progress is reported out of 64 levels, so level 32 shows 50%.
            out = Integer.toString(Game.town.level * 100 / 64) + "%";
            args[3] += Game.correctStageY;
        } else
        if(stat_screen && statPtr == 0 && itemId == 13)
        {
            out = Integer.toString(Game.greenMask);
            args[3] += Game.correctStageY;
            // On stage 12 tall screens the three mask counters are lifted 130 px, like stat item
            // 7.
            if(dConst.STAGE == 12 && GameView.Height > 600)
                args[3] -= 130;
        } else
        if(stat_screen && statPtr == 0 && itemId == 14)
        {
            out = Integer.toString(Game.yelloMask);
            args[3] += Game.correctStageY;
            if(dConst.STAGE == 12 && GameView.Height > 600)
                args[3] -= 130;
        } else
        if(stat_screen && statPtr == 0 && itemId == 15)
        {
            out = Integer.toString(Game.blueMask);
            args[3] += Game.correctStageY;
            if(dConst.STAGE == 12 && GameView.Height > 600)
                args[3] -= 130;
        } else
        if(stat_screen && statPtr == 1 && itemId == 8)
        {
            out = GameUtil.formatTimeStringDHM(Game.endlessTime);
            args[3] += Game.correctStageY;
        } else
        if(stat_screen && statPtr == 1 && itemId == 9)
        {
            out = Integer.toString(Game.endlessScore);
            args[3] += Game.correctStageY;
        } else
        if(stat_screen && statPtr == 1 && itemId == 10)
        {
            out = Integer.toString(Game.endlessLevel);
            args[3] += Game.correctStageY;
        } else
        if(stat_screen && statPtr == 2 && itemId == 8)
        {
            out = GameUtil.formatTimeStringDHM(Game.puzzleTime);
            args[3] += Game.correctStageY;
        } else
        if(stat_screen && statPtr == 2 && itemId == 9)
        {
            out = Integer.toString(Game.puzzleScore);
            args[3] += Game.correctStageY;
        } else
        if(stat_screen && statPtr == 2 && itemId == 10)
        {
            // Puzzle progress is reported out of 40 levels; level 10 shows 25%.
            out = Integer.toString(Game.puzzleLevel * 100 / 40) + "%";
            args[3] += Game.correctStageY;
        } else
        {
            // Every other text only receives the stage y correction.
            args[3] += Game.correctStageY;
        }
        // In scrolling and static about modes, drawAbout or drawStaticAbout draws the text, so
        // layout texts above item 0 are hidden.
        if(menuNum == HELP_ABOUT && (Game.isScrollAbout || Game.isStaticAbout) && itemId > 0)
        {
            args[1] = -1;
            out = null;
        }
        // On stage 5 with a non-scrolling about, strings 238 and 239 are shifted 15 px left,
        // matching the icon shift in onDrawMenuAnimation.
        if(menuNum == HELP_ABOUT && !Game.isScrollAbout && dConst.STAGE == 5)
        {
            int tId = args[1];
            if(tId == 238 || tId == 239)
                args[2] -= 15;
        }
        return out;
    }

    /**
     * Replaces all MAX_BUTTERFLY particles with fresh random ones; toMenu calls it on every entry
     * to the main menu.
     */
    public void initButterflies()
    {
        for(int i = 0; i < MAX_BUTTERFLY; i++)
        {
            butterfly[i] = new Particle();
            initButterfly(butterfly[i]);
        }

    }

    /**
     * Respawns one butterfly just outside the screen, heading inward. Positions and speeds are
     * GameUtil fixed-point values.
     */
    public void initButterfly(Particle bfl)
    {
        // The horizontal speed is Width >> 7 plus a random term bounded by Width >> 5, with a
        // random sign.
        int dx = GameUtil.int2Fixed((Width >> 7) + GameUtil.getRandom(Width >> 5));
        if(GameUtil.getRandom(20) < 10)
            dx = -dx;
        int x;
        // A butterfly moving right starts up to 50 px left of the screen; one moving left starts
        // up to 50 px past the right edge.
        if(dx > 0)
            x = -GameUtil.int2Fixed(GameUtil.getRandom(50));
        else
            x = GameUtil.int2Fixed(Width + GameUtil.getRandom(50));
        int dy = GameUtil.int2Fixed((Height >> 7) + GameUtil.getRandom(Height >> 5));
        if(GameUtil.getRandom(20) < 10)
            dy = -dy;
        // The start height is random across the screen, and the vertical speed follows the same
        // rule as the horizontal, based on Height.
        int y = GameUtil.int2Fixed(GameUtil.getRandom(Height));
        int a = GameUtil.int2Fixed(1);
        int a_x = GameUtil.fixed2Int(GameUtil.fixMul(dx, a));
        int a_y = GameUtil.fixed2Int(GameUtil.fixMul(dy, a));
        // mod is the whole-pixel length of the velocity, and a is rescaled inversely to it. For a
        // velocity of (3, 4), mod is 5 and a is int2Fixed(800) / 1000.
        int mod = GameUtil.sqrt(a_x * a_x + a_y * a_y);
        a = GameUtil.int2Fixed(4000 / mod) / 1000;
        // The particle receives its position, its velocity and the derived a.
        bfl.setParam(x, y, dx, dy, 0, 0, GameUtil.getRandom(3) * 10, 5, a);
    }

    /**
     * The butterfly animation id is taken lazily from animModel[8], the ninth entry that paintUI
     * also waits for.
     */
    private void drawButterfly()
    {
        if(animButterfly < 0)
        {
            if(animModel == null || animModel.length < 9)
                return;
            animButterfly = animModel[8];
        }
        for(int i = 0; i < MAX_BUTTERFLY; i++)
        {
            Particle p = butterfly[i];
            int x = GameUtil.fixed2Int(p.getX());
            int y = GameUtil.fixed2Int(p.getY());
            int f = 0;
            // Butterflies moving right use the frames 5 further on, so each direction has its own
            // facing.
            if(p.getSpeedX() > 0)
                f = 5;
            Loader.drawAnimation(animButterfly, p.getFrame() + f, x, y);
        }

    }

    /**
     * Advances each butterfly by the frame time and respawns any that drift more than 50 px
     * outside the screen.
     */
    private void moveButterfly()
    {
        // deltaT is taken as milliseconds and converted to fixed-point seconds before
        // Particle.update.
        int time = GameUtil.int2Fixed((int)Game.deltaT) / 1000;
        for(int i = 0; i < MAX_BUTTERFLY; i++)
        {
            Particle p = butterfly[i];
            p.update(time);
            int x = GameUtil.fixed2Int(p.getX());
            int y = GameUtil.fixed2Int(p.getY());
            if(x < -50 || y < -50 || x > Width + 50 || y > Height + 50)
                initButterfly(p);
        }

    }

    /**
     * Shows logo number curLogo centred, for Game.LOGO_TIME frames, then moves on to the next one.
     * process ends the sequence at allTimeLogo.
     */
    public void drawIntroLogo()
    {
        if(logoImg == null)
            loadLogo(curLogo);
        Loader.drawImage(logoImg, (Width - logoImg.getWidth()) >> 1, (Height - logoImg.getHeight()) >> 1, 0);
        // With isFadeLogo set, Platform.forLogo is given the frame counter for the current logo.
        if(Game.isFadeLogo)
            Platform.forLogo(logoTime, Loader.g);
        logoTime++;
        // Clearing logoImg makes the next call load the next logo file.
        if(logoTime >= Game.LOGO_TIME)
        {
            curLogo++;
            logoTime = 0;
            logoImg = null;
        }
    }

    /**
     * Loads logo num from /img/l<num>.png, or from the s16 copy for the first logo on stage 12
     * tall screens.
     */
    private void loadLogo(int num)
    {
        try {
            if (num == 0 && dConst.STAGE == 12 && GameView.Height > 600) {
                try {
                    logoImg = Image.createImage("/s16/img/l0.png");
                } catch (Throwable t) {					
				}
            } else {
                logoImg = Image.createImage("/img/l" + Integer.toString(num) + ".png");
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }

    /**
     * Maps a touch x to a 0-100 position on the music track in sliderPos, clamped to the track's
     * ends. For a track from 100 to 300, x 250 gives 150 * 100 / 200 = 75.
     */
    private int getSliderPos(int x)
    {
        int x0 = sliderPos[0];
        if(x < x0)
            x = x0;
        x -= x0;
        int r = sliderPos[2] - x0;
        if(x > r)
            x = r;
        return (x * 100) / r;
    }

    /**
     * Press handling selects the touched element per screen and clears the selection for elements
     * that are hidden or disabled. Any valid hit plays the click and vibrates.
     */
    public void pointerPressed(int x, int y)
    {
        // All touch input is ignored while Game.gpgs is waiting.
        if(Game.gpgs != null && Game.gpgs.needWait())
            return;
        if(numMenu == MENU_MAIN)
        {
            // Menu's own handling does the hit test on the main menu; the checks below cancel hits
            // on the hidden more-games slot and on missing social buttons.
            super.pointerPressed(x, y);
            if(selected == 8 && !StringManager.isMoreGame)
                selected = -1;
            if (Game.isBFT) {
            	if((selected == 12 && SocialNetworks.snMenuButtons[0] == -1) || (selected == 13 && SocialNetworks.snMenuButtons[1] == -1) || (selected == 14 && SocialNetworks.snMenuButtons[2] == -1))
            		selected = -1;
            }
        } else
        if(numMenu == MENU_OPTIONS)
        {
            // Rect 3 is refused when only one language exists, and rect 2 when the device cannot
            // vibrate.
            selected = Loader.downTouch(optionsCoord, x, y);
            if(Game.LANG_NUM == 1 && selected == 3)
                selected = -1;
            if(!Game.bVIBRATE && selected == 2)
                selected = -1;
            // A slider is grabbed only near the thumb. With the volume at 50, a press mapping to
            // 58 gives a difference of 8, which is inside the plus-or-minus 9 window.
            if(selected == 9)
            {
                if(Game.isVolumeEnable && Game.isOption[Game.OPTION_MUSIC] == 1)
                {
                    int p = getSliderPos(x) - Game.isOption[Game.OPTION_MUSIC_VOLUME];
                    if(p > -10 && p < 10)
                        isSliderPressed = true;
                }
            } else
            if(selected == 12)
            {
                if(Game.isVolumeEnable && Game.isOption[Game.OPTION_SOUND] == 1)
                {
                    int p = getSliderPos(x) - Game.isOption[Game.OPTION_SOUND_VOLUME];
                    if(p > -10 && p < 10)
                        isSliderPressed = true;
                }
            }
        } else
        if(isHelpScreen(numMenu))
        {
            selected = Loader.downTouch(helpCoord, x, y);
            // Help arrows act on press. At the first or last page the selection is cleared, but
            // helpMenuSelect still runs and simply stays on that page.
            if(selected == 2)
            {
                if(numMenu == help[0])
                    selected = -1;
                helpMenuSelect(GameView.KEY_LEFT);
            } else
            if(selected == 3)
            {
                if(numMenu == help[helpLen - 1])
                    selected = -1;
                helpMenuSelect(GameView.KEY_RIGHT);
            }
        } else
        if(numMenu == HELP_ABOUT)
        {
            selected = Loader.downTouch(aboutCoord, x, y);
        } else
        if(numMenu != 6 && numMenu != 7)
        if(numMenu == OPTIONS_LANG)
        {
            // The language screen tests the back and frame rects first, then the language rows;
            // langRect[0] is the same back rect.
            selected = Loader.downTouch(langCoord, x, y);
            if(selected < 0)
                selected = Loader.downTouch(langRect, x, y);
        } else
        if(isStatScreen(numMenu))
        {
            selected = Loader.downTouch(statCoord, x, y);
            // On HD the edit-name area outside every stat rect reports id 25.
            if(selected == -1)
            {
                if(dConst.HD && Loader.PointInRect(x, y, editNameRect))
                    selected = 25;
            }
            if(selected == 2)
            {
                if(numMenu == stat[0])
                    selected = -1;
                statMenuSelect(GameView.KEY_LEFT);
            } else
            if(selected == 3)
            {
                if(numMenu == stat[statLen - 1])
                    selected = -1;
                statMenuSelect(GameView.KEY_RIGHT);
            }
        }
        // Sound and vibration follow any hit that survived the filters above.
        if(selected >= 0)
        {
            Game.playSound(Game.SOUND_CLICK);
            Game.vibrate();
        }
    }

    /**
     * While a slider is held, dragging applies the new volume at once through setSoundOptions and
     * keeps the other three settings.
     */
    public void pointerDragged(int x, int y)
    {
        if(Game.gpgs != null && Game.gpgs.needWait())
            return;
        if(numMenu == MENU_OPTIONS)
            if(isSliderPressed)
                if(selected == 9)
                {
                    int pos = getSliderPos(x);
                    Game.setSoundOptions(Game.isOption[Game.OPTION_MUSIC] == 1, Game.isOption[Game.OPTION_SOUND] == 1, pos, Game.isOption[Game.OPTION_SOUND_VOLUME]);
                } else
                if(selected == 12)
                {
                    int pos = getSliderPos(x);
                    Game.setSoundOptions(Game.isOption[Game.OPTION_MUSIC] == 1, Game.isOption[Game.OPTION_SOUND] == 1, Game.isOption[Game.OPTION_MUSIC_VOLUME], pos);
                }
    }

    /**
     * A release acts only when it lands on the element selected by the press; otherwise the
     * selection is dropped. selected is always cleared at the end.
     */
    public void pointerReleased(int x, int y)
    {
        if(Game.gpgs != null && Game.gpgs.needWait())
            return;
        if(numMenu == MENU_MAIN)
        {
            super.pointerReleased(x, y);
            if(selected == 8 && !StringManager.isMoreGame)
                selected = -1;
        } else
        if(numMenu == MENU_OPTIONS)
        {
            // Options act on release with the rect id, which optionMenuSelect reads as its option
            // id.
            if(Loader.downTouch(optionsCoord, x, y) != selected)
                selected = -1;
            if(selected != -1)
                optionMenuSelect(selected);
        } else
        if(isHelpScreen(numMenu))
        {
            if(Loader.downTouch(helpCoord, x, y) != selected)
                selected = -1;
            if(selected == 0)
                helpMenuSelect(GameView.KEY_BACK);
            else
            if(selected == 1)
                helpMenuSelect(GameView.KEY_SOFTLEFT);
        } else
        if(numMenu == HELP_ABOUT)
        {
            if(Loader.downTouch(aboutCoord, x, y) != selected)
                selected = -1;
            if(selected == 0)
                toMenu(MENU_HELP1);
            else
            if(selected == 1)
                StringManager.toSupport();
        } else
        if(numMenu == OPTIONS_LANG)
        {
            int id = Loader.downTouch(langCoord, x, y);
            if(id < 0)
                id = Loader.downTouch(langRect, x, y);
            // Language row n maps to option 150 + n - 1, so touching row 2 selects language index
            // 1.
            if(id != selected)
                selected = -1;
            if(selected == 0)
                toMenu(MENU_OPTIONS);
            else
            if(selected > 0 && selected <= Game.LANG_NUM)
                optionMenuSelect(selected - 1 + 150);
        } else
        if(isStatScreen(numMenu))
        {
            int id = Loader.downTouch(statCoord, x, y);
            if(id == -1)
            {
                if(dConst.HD && Loader.PointInRect(x, y, editNameRect))
                    id = 25;
            }
            if(id != selected)
                selected = -1;
            if(selected == 0)
                statMenuSelect(GameView.KEY_BACK);
            else
            if(selected == 1)
                statMenuSelect(GameView.KEY_SOFTLEFT);
            else
            if(selected == 25)
            {
                // Heroes.fromStat records that the heroes screen was opened from statistics;
                // optionMenuSelect sets it false.
                Heroes.fromStat = true;
                Game.showHeroes();
            }
        }
        selected = -1;
    }

    /**
     * A help visit that started in a game, with retGame set in validate, resumes that game mode
     * instead of returning to the main menu.
     */
    private void helpBack()
    {
        if(retGame < 0)
            toMenu(MENU_MAIN);
        else
            Game.startGame(retGame);
    }

    /**
     * Called by Menu when a main-menu item fires. A list reports the id of its selected entry, not
     * the entry's index.
     */
    public void onItemPressed(ItemMon i)
    {
        if(numMenu == MENU_MAIN)
            if(i instanceof ButtonM)
            {
            	// The hidden more-games slot must not act, even though it sits off screen.
            	if (selected == 8 && !StringManager.isMoreGame) {
            		return;
            	}
                mainMenuSelect(i.ID);
            } else
            if(i instanceof List)
            {
                List l = (List)i;
                mainMenuSelect(l.getSelectedID());
            }
    }

    public void keyPressed(int code)
    {
        if(numMenu == MENU_MAIN)
        {
            // STAGE 6 without touch maps KEY_SOFTLEFT to the more-games button and KEY_BACK to
            // button 3, going through items[] by index.
            if(dConst.STAGE == 6 && !Game.isTouch)
            {
                int key = Gamelet.gameView.convertKey(code);
                if(key == GameView.KEY_SOFTLEFT && StringManager.isMoreGame)
                {
                    Game.vibrate();
                    onItemPressed(items[8]);
                } else
                if(key == GameView.KEY_BACK)
                {
                    Game.vibrate();
                    onItemPressed(items[3]);
                } else
                {
                    super.keyPressed(code);
                }
            } else
            {
                super.keyPressed(code);
            }
        } else
        {
            // Every other screen handles keys here after converting them. keyCode is cleared so
            // the key is not processed again.
            menuKey(convertKey(code));
            keyCode = 0;
        }
    }

    /**
     * Key handling for the secondary screens; main-menu keys are left to Menu.
     */
    public void menuKey(int code)
    {
        if(numMenu == MENU_MAIN)
            return;
        if(numMenu == MENU_OPTIONS)
        {
            if(code == GameView.KEY_BACK)
            {
                Game.vibrate();
                toMenu(MENU_MAIN);
            }
            // optionMenuSel runs from 1 to 4 and skips entry 2 without vibration and entry 3 with
            // a single language. Without vibration, down from 1 lands on 3.
            if(code == GameView.KEY_DOWN && optionMenuSel < 4)
            {
                optionMenuSel++;
                if(!Game.bVIBRATE && optionMenuSel == 2)
                    optionMenuSel++;
                if(Game.LANG_NUM == 1 && optionMenuSel == 3)
                    optionMenuSel++;
            } else
            if(code == GameView.KEY_UP && optionMenuSel > 1)
            {
                // Moving up checks the language gap before the vibration gap, the reverse of
                // moving down, so both skips still work in one step.
                optionMenuSel--;
                if(Game.LANG_NUM == 1 && optionMenuSel == 3)
                    optionMenuSel--;
                if(!Game.bVIBRATE && optionMenuSel == 2)
                    optionMenuSel--;
            }
            // KEY_SELECT applies the option under the cursor with the same ids touch uses.
            if(code == GameView.KEY_SELECT)
            {
                Game.vibrate();
                optionMenuSelect(optionMenuSel);
            }
        } else
        if(isHelpScreen(numMenu))
            helpMenuSelect(code);
        else
        if(numMenu == HELP_ABOUT)
        {
            if(code == GameView.KEY_BACK)
            {
                Game.vibrate();
                toMenu(MENU_HELP1);
            }
        } else
        if(isStatScreen(numMenu))
            statMenuSelect(code);
        else
        if(numMenu == OPTIONS_LANG)
        {
            // In grid mode the other keys move to the nearest language point in the key's
            // direction; in list mode up and down move through 1..LANG_NUM.
            if(code == GameView.KEY_BACK)
            {
                Game.vibrate();
                toMenu(MENU_OPTIONS);
            } else
            if(code == GameView.KEY_SELECT)
            {
                Game.vibrate();
                optionMenuSelect((langMenuSel + 150) - 1);
            } else
            if(dConst.var(87) == 0)
                langMenuSel = GameUtil.getNearPoint(langMenuSel, code, langPoints, new int[] {
                    1, 1, 1, 1
                });
            else
            if(code == GameView.KEY_DOWN)
            {
                if(langMenuSel < Game.LANG_NUM)
                    langMenuSel++;
            } else
            if(code == GameView.KEY_UP && langMenuSel > 1)
                langMenuSel--;
        }
    }

    /**
     * Runs the action for a main-menu id, from a button or from the list. Ids 100 and 101 only
     * step the horizontal list.
     */
    private void mainMenuSelect(int id)
    {
        if(id == 0)
            Game.startGame(id);
        else
        if(id == 1)
        {
            // Endless mode shows an ECAP offer in the demo, a lock message without progress or
            // purchase, a continue prompt when a saved match exists, and otherwise starts fresh.
            if(Game.ECAP && AppCtrl.isDemoVersion())
                showWindow(WND_MORE_GAME_ECAP);
            else
            if(Game.player.gameMode <= 0 && !HCLib.getGlobalProperty("byeEndl", false))
                showWindow(WND_NA1);
            else
            if(Game.match3 == null && Game.endlessData == null)
                Game.startGame(id);
            else
                showWindow(WND_CONTINUE);
        } else
        if(id == 2)
        {
            if(Game.ECAP && AppCtrl.isDemoVersion())
                AppCtrl.demoPurchase();
            else
            if(Game.player.gameMode <= 1 && !HCLib.getGlobalProperty("byePuzz", false))
                showWindow(WND_NA2);
            else
                Game.startGame(id);
        } else
        if(id == 3)
            showWindow(WND_EXIT);
        else
        if(id == 4)
            toMenu(MENU_OPTIONS);
        else
        if(id == 5)
            toMenu(MENU_HELP1);
        else
        if(id == 6)
            GameView.setCurrent(Game.awards);
        else
        if(id == 7 && Game.gpgs != null)
        {
        	// Leaderboards open when signed in; otherwise a silent sign-in is started.
        	if (Game.gpgs.isSignedIn()) {
        		Game.gpgs.ShowLeaderboardsRequested();
        	} else {
        		Game.gpgs.signInSilently(3, -1);
        	}
        } else
        if(id == 8 && StringManager.isMoreGame)
        {
            if(Game.ECAP)
                showWindow(WND_MORE_GAME_ECAP);
            else
                showWindow(WND_MORE_GAME);
        } else if (Game.isBFT && (id == 12 || id == 13 || id == 14)) {
        	// Social ids 12-14 become 0-2 to pick the SOCIALNET_n string, and the app closes only
        	// when the platform accepts the request.
        	id -= 12;
            String snRedirect = StringManager.getProperty("SOCIALNET_" + id);
            if(snRedirect != null && GameView.platformRequest(snRedirect))
                Gamelet.instance.destroyApp(false);
        } else
        if(id == 9)
        {
            // Statistics always open at the first page.
            statPtr = 0;
            Game.showMenu(MENU_STAT);
        } else
        if(id == 100)
            this.list.prevItem();
        else
        if(id == 101)
            this.list.nextItem();
    }

    /**
     * Applies an option id from touch or keys: 0 back with profile save, 1 music, 2 vibration, 3
     * language screen, 4 heroes, 9 and 12 slider release, 10 sound, and 150 or more picks a
     * language.
     */
    private void optionMenuSelect(int id)
    {
        if(id == 0)
        {
            toMenu(MENU_MAIN);
            // The profile is saved when leaving options, so the toggles changed here persist.
            Game.saveProfile(Game.playerNum);
        } else
        {
            if(id == 1)
            {
                // Toggles music and keeps sound and both volumes.
                Game.setSoundOptions(Game.isOption[Game.OPTION_MUSIC] != 1, Game.isOption[Game.OPTION_SOUND] == 1, Game.isOption[Game.OPTION_MUSIC_VOLUME], Game.isOption[Game.OPTION_SOUND_VOLUME]);
                return;
            }
            if(id == 2)
            {
                // Vibration is flipped from the current option value.
                Game.setVibraOptions(Game.isOption[Game.OPTION_VIBRA] != 1);
                return;
            }
            if(id == 3)
            {
                toMenu(OPTIONS_LANG);
                return;
            }
            if(id == 4)
            {
                Heroes.fromStat = false;
                Game.showHeroes();
                return;
            }
            // Releasing a slider commits the dragged volumes. Slider 12 also plays SOUND_CLICK when
            // released.
            if(id == 9)
            {
                if(isSliderPressed)
                {
                    Game.setSoundOptions(Game.isOption[Game.OPTION_MUSIC] == 1, Game.isOption[Game.OPTION_SOUND] == 1, Game.isOption[Game.OPTION_MUSIC_VOLUME], Game.isOption[Game.OPTION_SOUND_VOLUME]);
                    isSliderPressed = false;
                }
                return;
            }
            if (id == 10) {
            	Game.setSoundOptions(Game.isOption[Game.OPTION_MUSIC] == 1, Game.isOption[Game.OPTION_SOUND] != 1, Game.isOption[Game.OPTION_MUSIC_VOLUME], Game.isOption[Game.OPTION_SOUND_VOLUME]);
            	return;
            }
            if(id == 12)
            {
                if(isSliderPressed)
                {
                    Game.setSoundOptions(Game.isOption[Game.OPTION_MUSIC] == 1, Game.isOption[Game.OPTION_SOUND] == 1, Game.isOption[Game.OPTION_MUSIC_VOLUME], Game.isOption[Game.OPTION_SOUND_VOLUME]);
                    Game.playSound(Game.SOUND_CLICK);
                    isSliderPressed = false;
                }
                return;
            }
            // A language change takes effect only if it differs and more than one language exists.
            // Otherwise the old value is restored and no strings are reloaded.
            if(id >= 150)
            {
                byte lang = Game.isOption[Game.OPTION_LANG];
                Game.isOption[Game.OPTION_LANG] = (byte)(id - 150);
                if(lang != Game.isOption[Game.OPTION_LANG] && Game.LANG_NUM > 1)
                {
                    Game.loadStrings((Game.isOption[Game.OPTION_LANG]));
                    Game.saveProfile(Game.playerNum);
                } else
                {
                    Game.isOption[Game.OPTION_LANG] = lang;
                }
                toMenu(MENU_OPTIONS);
                return;
            }
        }
    }

    /**
     * Key actions for help pages. The page index is clamped at both ends, and the page is
     * re-entered through toMenu even when the index did not change.
     */
    private void helpMenuSelect(int key)
    {
        if(key == GameView.KEY_BACK)
        {
            Game.vibrate();
            helpBack();
        } else
        if(key == GameView.KEY_SOFTLEFT)
        {
            Game.vibrate();
            toMenu(HELP_ABOUT);
        } else
        if(key == GameView.KEY_RIGHT)
        {
            Game.vibrate();
            // Paging moves by screen number through the help table.
            if(helpPtr < helpLen - 1)
                helpPtr++;
            toMenu(help[helpPtr]);
        } else
        if(key == GameView.KEY_LEFT)
        {
            Game.vibrate();
            if(helpPtr > 0)
                helpPtr--;
            toMenu(help[helpPtr]);
        }
    }

    /**
     * Works like helpMenuSelect over the stat table, with no vibration when paging.
     */
    private void statMenuSelect(int key)
    {
        if(key == GameView.KEY_BACK)
        {
            Game.vibrate();
            toMenu(MENU_MAIN);
        } else
        if(key == GameView.KEY_RIGHT)
        {
            if(statPtr < statLen - 1)
                statPtr++;
            toMenu(stat[statPtr]);
        } else
        if(key == GameView.KEY_LEFT)
        {
            if(statPtr > 0)
                statPtr--;
            toMenu(stat[statPtr]);
        }
    }

    /**
     * Builds and shows the dialog for a window id. Most pass the title string, the body string and
     * the button label ids, and modalResult receives the same id back.
     */
    private void showWindow(int id)
    {
        if(id == WND_CONTINUE)
            GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T" + dConst.var(47)), StringManager.getProperty("T115"), new int[] {
                116, 117, 105
            }, dConst.var(24), WND_CONTINUE));
        else
        if(id == WND_EXIT)
            GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T3"), StringManager.getProperty("T13"), new int[] {
                14, 15
            }, WND_EXIT));
        else
        if(id == WND_MORE_GAME)
            GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T288"), StringManager.getProperty("T581"), new int[] {
                    14, 15
                }, WND_MORE_GAME));
        else
        if(id == WND_SOUNDS)
        {
            // The sounds prompt sets a frame style first if none is set, choosing style 8 on stage
            // 5 and 7 elsewhere.
            if(Loader.animFrame[0] < 0)
                Loader.setFrameStyle(dConst.STAGE != 5 ? 7 : 8);
            GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T111"), StringManager.getProperty("T520"), new int[] {
                14, 15
            }, WND_SOUNDS));
        } else
        if(id == WND_NA1)
            GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T1"), StringManager.getProperty("T295"), new int[] {
                104
            }, WND_NA1));
        else
        if(id == WND_NA2)
            GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T2"), StringManager.getProperty("T296"), new int[] {
                104
            }, WND_NA2));
        else
        if(id == WND_NA1FREE)
            GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T1"), StringManager.getProperty("T538"), new int[] {
                18, 105
            }, WND_NA1FREE));
        else
        if(id == WND_NA2FREE)
            GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T2"), StringManager.getProperty("T539"), new int[] {
                18, 105
            }, WND_NA2FREE));
        else
        if(id == WND_XOTITE_SINX)
            GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T502"), StringManager.getProperty("T522"), new int[] {
                14, 15
            }, WND_XOTITE_SINX));
        else
        if(id == WND_VIP_REG)
            GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T502"), StringManager.getProperty("T514"), new int[] {
                14, 15
            }, WND_VIP_REG));
        else
        if(id == WND_ERR_YCR)
            GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T502"), StringManager.getProperty("er" + nError), new int[] {
                104
            }, WND_ERR_YCR));
        else
        if(id == WND_SYNC)
            GameView.show(new Window(this, dConst.var(101), Height >> 2, StringManager.getProperty("T502"), StringManager.getProperty("T314"), 0, WND_SYNC), GameView.WM_STAY_ON_TOP);
        else
        if(id == WND_TO_GLOBSCR)
            GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T502"), StringManager.getProperty("GLOB_SCR_QWE"), new int[] {
                14, 15
            }, WND_TO_GLOBSCR));
        else
        if(id == WND_MORE_GAME_ECAP)
            GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T288"), StringManager.getProperty("MESS12"), new int[] {
                14, 15
            }, WND_MORE_GAME_ECAP));
        else if (id == WND_GPGS_LOAD) {
        	// fill the saved-progress template with the cloud values
        	String locTemplate = StringManager.getProperty("T599");
        	// The T599 template gets the cloud values put in place of %d%, %n1%, %n2% and %n3%;
        	// only the first occurrence of each is replaced.
        	int findPos = locTemplate.indexOf("%d%");
        	if (findPos != -1)
        		locTemplate = locTemplate.substring(0, findPos) + GPGS.kada + locTemplate.substring(findPos + 3);
        	findPos = locTemplate.indexOf("%n1%");
        	if (findPos != -1)
        		locTemplate = locTemplate.substring(0, findPos) + GPGS.questLevel_ + locTemplate.substring(findPos + 4);
        	findPos = locTemplate.indexOf("%n2%");
        	if (findPos != -1)
        		locTemplate = locTemplate.substring(0, findPos) + GPGS.puzzleLevel_ + locTemplate.substring(findPos + 4);
        	findPos = locTemplate.indexOf("%n3%");
        	if (findPos != -1)
        		locTemplate = locTemplate.substring(0, findPos) + (GPGS.gold_t + GPGS.pokupCntGold_) + locTemplate.substring(findPos + 4);
        	// When local quest progress exists, T600 is appended and its placeholders are filled
        	// with local values. The search then finds T600's copies, because the cloud ones were
        	// already replaced.
        	if(Game.questLevel > 0)
        	{
                locTemplate += '^' + StringManager.getProperty("T600");
                findPos = locTemplate.indexOf("%n1%");
                if (findPos != -1)
                	locTemplate = locTemplate.substring(0, findPos) + Game.questLevel + locTemplate.substring(findPos + 4);
                findPos = locTemplate.indexOf("%n2%");
                if (findPos != -1)
                	locTemplate = locTemplate.substring(0, findPos) + Game.puzzleLevel + locTemplate.substring(findPos + 4);
                findPos = locTemplate.indexOf("%n3%");
                if (findPos != -1)
                	locTemplate = locTemplate.substring(0, findPos) + Town.gold + locTemplate.substring(findPos + 4);
        	}
			// T601 is always appended after the values, with a '^' between parts.
			locTemplate += '^' + StringManager.getProperty("T601");
        	Window msgWnd;
        	// HD places the window lower on screen. Other builds pass the full screen size and a
        	// sdvig of -5.
        	if (dConst.HD)
        		msgWnd = new Window(this, Width >> 1, Height - (Height >> 2), StringManager.getProperty("T602"), locTemplate, new int[] {14, 15}, WND_GPGS_LOAD);
        	else {
        		msgWnd = new Window(this, Width, Height, StringManager.getProperty("T602"), locTemplate, new int[] {14, 15}, WND_GPGS_LOAD);
        		msgWnd.sdvig = -5;
        	}
        	GameView.showModal(msgWnd);
        }
    }

    /**
     * Acts on a dialog's answer. The modal is closed first, so any window shown here replaces it.
     */
    public void modalResult(Window w, int res)
    {
        int id = w.ID;
        GameView.closeModal();
        if(id == WND_CONTINUE)
        {
            // For the continue prompt, answer 0 resumes endless mode. Answer 1 clears the saved
            // match, the endless data and the score before starting.
            if(res == 0)
                Game.startGame(Game.GM_ENDLESS);
            else
            if(res == 1)
            {
                Game.match3 = null;
                Game.endlessData = null;
                Game.endlessScore = 0;
                Game.startGame(Game.GM_ENDLESS);
            }
        } else
        if(id == WND_EXIT)
        {
            // Exit only raises Gamelet.nadoExit.
            if(res == 0)
                Gamelet.nadoExit = true;
        } else
        if(id == WND_MORE_GAME) {
            if(res == 0) {
                // The app closes only when the platform accepted the request. WND_MORE_GAME_ECAP
                // closes it regardless.
                if(GameView.platformRequest(StringManager.getProperty("DMGU")))
                    Gamelet.instance.destroyApp(true);
            }
        } else
        if(id == WND_SOUNDS)
        {
            if(res == 0)
            {
                // Declining sounds turns off music, sound and vibration and saves. Sound is
                // initialised and menu music requested for either answer.
                Game.isOption[Game.OPTION_MUSIC] = 0;
                Game.isOption[Game.OPTION_SOUND] = 0;
                Game.isOption[Game.OPTION_VIBRA] = 0;
                Game.saveProfile(Game.playerNum);
            }
            Game.initSound();
            Game.playMusic(Game.MUSIC_MENU);
        } else
        if(id == WND_XOTITE_SINX)
        {
            // Accepting sync runs it directly for a registered player and otherwise asks first
            // through WND_VIP_REG.
            if(res == 0)
            {
                // A registered player gets case 1 of the sync machine.
                if(Game.player.isReg)
                {
                    synchronizeStep = 0;
                    kudaPosleGdite = 1;
                } else
                {
                    showWindow(WND_VIP_REG);
                }
            } else
            {
                showWindow(WND_EXIT);
            }
        } else
        if(id == WND_ERR_YCR)
            showWindow(WND_EXIT);
        else
        if(id == WND_VIP_REG)
        {
            // Accepting registration starts case 2, which may chain into case 3.
            if(res == 0)
            {
                synchronizeStep = 0;
                kudaPosleGdite = 2;
            } else
            if(res == 1)
                showWindow(WND_EXIT);
        } else
        if(id == WND_NA1FREE)
        {
            if(res == 0)
                GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T286"), StringManager.getProperty("T540"), new int[] {
                    18, 105
                }, WND_BUYSMS1));
        } else
        if(id == WND_NA2FREE)
        {
            if(res == 0)
                GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T286"), StringManager.getProperty("T540"), new int[] {
                    18, 105
                }, WND_BUYSMS2));
        } else
        if(id == WND_TO_GLOBSCR)
        {
            // The global-scores link closes the app only when the platform accepts the request.
            if(res == 0 && GameView.platformRequest(StringManager.getProperty("GLOB_SCR_URL")))
                Gamelet.instance.destroyApp(false);
        }else
        if(id == WND_MORE_GAME_ECAP)
        {
            if(res == 0) {
                GameView.platformRequest(StringManager.getProperty("DMGU"));
                Gamelet.instance.destroyApp(true);
            }
        } else if (w.ID == WND_GPGS_LOAD) {
        	// Answer 0 calls loadDA and any other answer loadNET, when signed in; without a
        	// sign-in both cancel the load.
        	if (res == 0) {
            	if (Game.gpgs != null && Game.gpgs.isSignedIn()) {
            		Game.gpgs.loadDA();
            	} else {
            		GPGS.processLoadCancel();
            	}
        	} else {
        		if (Game.gpgs != null && Game.gpgs.isSignedIn()) {
            		Game.gpgs.loadNET();
            	} else {
            		GPGS.processLoadCancel();
            	}
        	}
        }
    }

    /**
     * Switches to a screen: it stops the menu, resets that screen's state, stores numMenu, loads
     * the layout and starts again. A number above 100 means the same screen minus 100 and also
     * clears Game.Img.
     */
    public void toMenu(int _numMenu)
    {
        stop();
        if(_numMenu > 100)
        {
            _numMenu -= 100;
            Game.Img = null;
        }
        if(_numMenu == MENU_LOGO)
            try
            {
                // If the provider splash loads, it runs before the numbered logos, so the total is
                // (LOGO_NUM + 1) * LOGO_TIME and curLogo stays -1.
                logoImg = Image.createImage("/prov.png");
                allTimeLogo = (Game.LOGO_NUM + 1) * Game.LOGO_TIME;
            }
            catch(Exception e)
            {
                // Without a splash, logos start at 0 and last LOGO_NUM * LOGO_TIME ticks.
                curLogo = 0;
                allTimeLogo = Game.LOGO_NUM * Game.LOGO_TIME;
            }
        else
        if(_numMenu == MENU_TITLE)
        {
            logoImg = null;
            progress = 0;
        } else
        if(_numMenu == MENU_MAIN)
            initButterflies();
        else if(_numMenu == MENU_OPTIONS)
        {
            // The options cursor is reset only when coming from the main menu, so returning from
            // the language screen keeps it.
            if(MainMenu.numMenu == MENU_MAIN)
                optionMenuSel = 1;
        } else
        if(_numMenu == help[0])
            helpPtr = 0;
        else
        if(_numMenu == HELP_ABOUT)
            aboutY = -50000;
        else
        if(_numMenu == OPTIONS_LANG)
            langMenuSel = Game.isOption[Game.OPTION_LANG] + 1;
        else if (_numMenu == stat[0])
        	statPtr = 0;
        // Screen 0, the logo, has no layout to load.
        MainMenu.numMenu = _numMenu;
        if(MainMenu.numMenu > 0)
            Loader.init("/m.n", 0, MainMenu.numMenu);
        start();
    }

    /**
     * State of the pulsing wait icon drawn by onAfterPaintUI. validate resets it on every menu
     * entry.
     */
    static int onoStep = 44;
    static int razmer = 10;
    /**
     * Becomes true after the main menu has been painted once with no wait pending.
     */
    public static boolean paintMainMenu = false;
    static boolean rasteet = true;
    static boolean ono = false;
    /**
     * Guards the one-time initSound in process.
     */
    public static boolean vseInited = false;
    static int voshli = 0;


    /**
     * Keyboard cursor on options, 1 to 4, matching the ids of optionMenuSelect.
     */
    public static int optionMenuSel = 1;
    /**
     * 1-based language cursor; index 0 is the back button in langRect.
     */
    public static int langMenuSel = 1;
    /**
     * The music track as {x0, y0, x1, y1}, copied from options row 9 for getSliderPos.
     */
    public int sliderPos[];
    public int slider[][];
    /**
     * Window ids. showWindow builds them and modalResult dispatches on them.
     */
    public static final int WND_MORE_GAME = 19;
    private static final int WND_MORE_GAME_ECAP = 18;
    public static final int WND_NA1 = 4;
    public static final int WND_NA2 = 5;
    public static final int WND_CONTINUE = 0;
    public static final int WND_EXIT = 1;
    public static final int WND_SOUNDS = 3;
    public static final int WND_ACTI = 2;
    public static final int WND_REZTOFRIEND = 7;
    public static final int WND_NA1FREE = 12;
    public static final int WND_NA2FREE = 13;
    private static final int WND_VIP_REG = 8;
    private static final int WND_ERR_YCR = 9;
    private static final int WND_XOTITE_SINX = 10;
    private static final int WND_SYNC = 11;
    private static final int WND_BUYSMS1 = 14;
    private static final int WND_BUYSMS2 = 15;
    private static final int WND_ERR_SMS = 16;
    private static final int WND_TO_GLOBSCR = 17;
    private static final int WND_GPGS_LOAD = 20;
    /**
     * Screen numbers stored in numMenu. MENU_STAT and the help table come from dConst for the
     * stage.
     */
    public static final int MENU_LOGO = 0;
    public static final int MENU_TITLE = 1;
    public static final int MENU_MAIN = 2;
    public static final int MENU_OPTIONS = 3;
    public static final int MENU_HELP1 = 4;
    public static final int HELP_ABOUT = 5;
    public static final int OPTIONS_LANG = 8;
    public static int MENU_STAT;
    public static final int MENU_HELP2 = 9;
    public static final int MENU_HELP3 = 10;
    public static final int MENU_HELP4 = 11;
    public static final int MENU_HELP5 = 12;
    public static final int MENU_HELP6 = 13;
    public static final int MENU_HELP7 = 14;
    /**
     * Title progress bar rect, cached on first draw; progress is its fill in percent.
     */
    private int progressBar[][];
    private int progress;
    private int progressTime;
    private int logoTime;
    /**
     * Game mode to resume after help, or -1 to return to the main menu.
     */
    private int retGame;
    /**
     * Index into stat; helpPtr below indexes help.
     */
    private int statPtr;
    private int statCoord[][];
    private int statFrame[][];
    private int helpPtr;
    private int helpCoord[][];
    private int helpFrame[][];
    /**
     * Row 0 is the about text area as x, y, width and height, in both about modes.
     */
    private int aboutBox[][];
    private List list;
    private ButtonM modeButtons[];
    private boolean isSliderPressed;
    private int rowW;
    private int rowH;
    private int rowStep;
    /**
     * Scroll offsets applied to the main list. listDY and listSpeed hold the movement still
     * pending and the current per-frame step.
     */
    private int listX;
    private int listY;
    private int listOfs;
    private int rowCount;
    private int listSpeed;
    private int listDY;
    /**
     * Origin of the menu panel, recorded by onDrawMenuAnimation and used to place the list clip.
     */
    private int menuX;
    private int menuY;
    private int listClip[];
    private int aboutCoord[][];
    private int aboutFrame[][];
    private int suppRect[][];
    /**
     * Set while laying out options, when every text is hidden for that frame.
     */
    private boolean skipFrame;
    private int langX;
    private int langY;
    private int langRowH;
    private int langRowStep;
    private int langRowCount;
    private int langListOfs;
    private int langListDY;
    private int langListSpeed;
    private int langListY;
    private int langClip[];
    /**
     * Touch rects of the language screen, with index 0 the back button and 1 to LANG_NUM the
     * languages.
     */
    private int langRect[][];
    private int langPoints[][];
    private int langArrow1X;
    private int langArrow1Y;
    private int langArrow2X;
    private int langArrow2Y;
    private int animMainButton;
    private int animLang;
    /**
     * HD edit-name area as {x0, y0, x1, y1}, tested with PointInRect and used as the draw origin.
     */
    private static int editNameRect[] = { 1170, 93, 1239, 162 };
    /**
     * Step of the sync machine in process; -1 means idle.
     */
    private int synchronizeStep = -1;
    /**
     * Which sync case, 1 to 3, process runs when the step reaches 2.
     */
    private int kudaPosleGdite;
    /**
     * Last proEr14 result; WND_ERR_YCR shows the string "er" followed by it.
     */
    private static int nError;
    /**
     * Current logo number, with -1 meaning the provider splash.
     */
    private int curLogo;
    private Image logoImg;
    /**
     * Total logo ticks, compared with tickCount in process.
     */
    private static int allTimeLogo = -1;
    private int tickCount;
    /**
     * Set once initMenuButtons has built the main-menu items.
     */
    private boolean menuInited;
    private final int MAX_BUTTERFLY;
    private Particle butterfly[];
    private int animButterfly;
    /**
     * Sine phase indexes for the bobbing buttons, one per id in but.
     */
    private int di[];
    private int but[];
    private int optionsCoord[][];
    private int optionsFrame[][];
    private int helpLen;
    private int statLen;
    private int help[];
    private int stat[];
    private int ABOUT_TEXT[];
    private int ABOUT_TEXT_TYPE[];
    private int ABOUT_TEXT_FONT[];
    private int aboutY;
    /**
     * Animation id of the about icon, taken from layout item 4, or -1 before it is seen.
     */
    private int aboutIcon;
    private int langCoord[][];

	/**
	 * Main-menu slot count, 12, set in the constructor.
	 */
	private int menuCount;
	
	/**
	 * Prev and next arrows for the horizontal list on touch devices; these are null in every other
	 * layout.
	 */
	private ButtonM[] buttons;
}
