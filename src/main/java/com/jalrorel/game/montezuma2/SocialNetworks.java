/*
 * Shows a row or column of share buttons on the current MIDP Canvas, slides them in from below the
 * bottom edge and back out, and turns stylus and key input into a highlighted and a chosen button.
 * Icons are loaded by initLockedImage or by init with a network list; init(MIDlet) then lays the
 * buttons out for the canvas size and starts the arrival animation. The host then calls process()
 * each frame, draw() to paint, and passes input in through setStylusState and setKey. All state is
 * static and shared: snButtons holds one int record per button, snImageData holds the normal icons
 * followed by the highlighted ones, and snEnable and snInit gate the entry points. When the close
 * button's exit animation ends, process returns SN_P_STATE_CLOSE after deinit has dropped the
 * screen references.
 */
package com.jalrorel.game.montezuma2;

import java.util.Vector;

public class SocialNetworks
{
    /**
     * Return codes of process(): NO_INIT when isInit() is false, WORK while the buttons are shown
     * or moving, and CLOSE once they have left after the close button was chosen.
     */
    public static final int SN_P_STATE_NO_INIT = 2;
    public static final int SN_P_STATE_WORK = -1;
    public static final int SN_P_STATE_CLOSE = 1;
    public static final int SN_P_STATE_CALL_UCRAFT = 7;

    private static final int SOCIAL_NETWORKS_COUNT = 8;

    public static final int SN_VKONTAKTE = 1;
    public static final int SN_FACEBOOK = 2;
    public static final int SN_TWITTER = 3;
    public static final int SN_MAIL = 4;
    public static final int SN_BUZZ = 5;
    public static final int SN_ODNOKLASSNIKI = 6;
    public static final int SN_UCRAFT = 7;

    /**
     * Id of the close button, which is appended as the last entry of snSocialNetworks; its icons
     * load from "sn_255" and "sn_255_h".
     */
    public static final int SN_CLOSE = 255;

    public static final boolean ENABLED = true;
    private static final String SN_URL_VKONTAKTE = "http://vkontakte.ru/share.php?url=";
    private static final String SN_URL_FACEBOOK = "http://m.facebook.com/sharer.php?u=";
    private static final String SN_URL_TWITTER = "https://mobile.twitter.com/home?status=";
    private static final String SN_URL_MAIL = "http://connect.mail.ru/share?url=";
    private static final String SN_URL_BUZZ = "http://www.google.com/buzz/post?url=";
    private static final String SN_URL_ODNOKLASSNIKI = null;

    /**
     * Indexed by network id: slot 0 is empty so that id 1 maps to index 1, and only ids 1 to 5
     * have entries.
     */
    private static final String[] SN_URL_DATA = {"", SN_URL_VKONTAKTE, SN_URL_FACEBOOK, SN_URL_TWITTER, SN_URL_MAIL, SN_URL_BUZZ};
    private static final String[] SN_TITLE_DATA = {"", "&title=", "&t=", "&text=", "&title=", "&message="};
    private static final String[] SN_IMG_DATA = {"", "&image=", "", "", "&imageurl=", "&imageurl="};
    private static final String[] SN_DESCRIPTION_DATA = {"", "&description=", "", "", "&description=", ""};

    private static final String[] SN_ACH_DATA = {"", "&image=http%3A%2F%2Fwap.gamestudio.example%2Fres%2Fach%2F", "", "", "", ""};

    // Images
    public static Image[] snImageData;

    // Positional
    private static final int SN_B_X = 0;
    /**
     * Slots of each int[] record in snButtons: X is the horizontal centre and Y the top edge,
     * because drawButton anchors with TOP | HCENTER; END_X and END_Y are the targets of the slide
     * animation.
     */
    private static final int SN_B_Y = 1;
    private static final int SN_B_SOCIAL_ID = 2;
    private static final int SN_B_W = 3;
    private static final int SN_B_H = 4;
    private static final int SN_B_END_X = 5;
    private static final int SN_B_END_Y = 6;
    private static final int SN_B_DATA_SIZE = 7;

    private static final int SN_MOVE_TYPE_FROM_TOP = 0;

    // Game Inherit
    public static String snGameUrl;
    /**
     * Base URLs that setAchUrl and setRecordUrl extend with an id and the language parameter to
     * build snGameUrl.
     */
    public static String snGameUrlAch = null;
    public static String snGameUrlRecord = null;
    public static String snGameTitle = null;
    public static String plainGameTitle = null;
    public static String snGameImgUrl = null;
    public static String snGameDescription = null;
    public static boolean snGameNoParse = false;
    public static String snFormName = null;
    public static String snFormNumberText = null;
    public static String snFormOk = null;
    public static String snFormCancel = null;
    public static String snCureLang;
    /**
     * Turned on only by setEnable, and turned off again by initLockedImage when an icon cannot be
     * loaded.
     */
    private static boolean snEnable = false;
    private static boolean snInit = false;

    private static MIDlet snMainPointer;
    private static Canvas snMainCanvas;
    private static int snMainCanvasWidth;
    private static int snMainCanvasHeight;

    /**
     * Offset added to every button position by inButton, so hit tests can match a canvas that is
     * drawn translated; it is set only by ustanKnopXY.
     */
    private static int winX;
    private static int winY;

    public static boolean needCloseButton = false;

    // Main
    public static int[][] snButtons;
    public static int[] snSocialNetworks;

    // Anim
    private static final int SN_STATE_NONE = 0;
    private static final int SN_STATE_MOVE = 1;

    /**
     * While this is SN_STATE_MOVE, process ignores input and only advances the slide.
     */
    private static int snState = SN_STATE_NONE;
    private static int snVelocity;
    /**
     * Highest button index that moves on the next frame (arrival) or lowest index that moves
     * (exit); snMoveInc picks which loop in process runs.
     */
    private static int snMoveCurrButton = -1;
    private static int snMoveInc = 0;

    private static boolean snMoveComes;
    private static int snMoveType;

    /**
     * Every init path and deinit reset this to false; processClick treats true as a request to
     * close.
     */
    private static boolean snJustClose = false;

    /**
     * Index of the highlighted button (drawn with its "_h" icon), or -1 for none.
     */
    private static int snActivateNetwork = -1;
    /**
     * Index of the button armed by a press or by fire; it acts only when the release lands on the
     * same button.
     */
    private static int snTargetNetwork = -1;

    // Локировка изображения
    private static boolean snLockedImage = false;
    // Меню игры
    public static int[] snMenuButtons = {-1, -1, -1};
    /**
     * Width and height of the first button, filled in by initMenuButtons.
     */
    public static int[] snRasmer = {0, 0};

    /**
     * Upper-case digits, so appendHex writes escapes such as %2F.
     */
    private static char[] hexChar = {
            '0', '1', '2', '3',
            '4', '5', '6', '7',
            '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F'
    };

    /**
     * Инициализация по строке переключателей: '1' в позиции i включает сеть
     * из набора [Вконтакте, Фейсбук, Твиттер, МойМир, Базз].
     * @param switches строка переключателей
     * @param cureLang путь к изображениям
     */
    public static final void initLockedImage(String switches, String cureLang, boolean needCloseIcon)
    {
        // Nothing is loaded unless setEnable(true, ...) was called first.
        if (!isEnable()) return;
        // Position i of the switch string selects defaultSwitches[i]; for example "10110" gives
        // the networks {1, 3, 4}.
        final int[] defaultSwitches = {SN_VKONTAKTE, SN_FACEBOOK, SN_TWITTER, SN_MAIL, SN_BUZZ};
        final int buttonsCount = switches.length();
        final Vector selectedSwitches = new Vector();
        for (int i = 0; i < buttonsCount; i++)
        {
            if (switches.charAt(i) == '1')  selectedSwitches.addElement(new Integer(defaultSwitches[i]));
        }
        final int count = selectedSwitches.size();
        final int[] result = new int[count];
        for (int i = 0; i < count; i++)
        {
            result[i] = ((Integer) selectedSwitches.elementAt(i)).intValue();
        }
        initLockedImage(result, cureLang, needCloseIcon);
        // A missing icon has turned the module off; the menu buttons then stay off (-1).
        if (isEnable()) initMenuButtons(switches);
    }

    /**
     * Gives each of the first three switch characters that is not '0' the next index in order, so
     * "101" yields {0, -1, 1}; -1 marks a hidden menu button. The first button must already exist,
     * because its size is copied into snRasmer.
     */
    public static final void initMenuButtons(String switches)
    {
        int counter = 0;
        final int buttonsCount = 3;
        for (int i = 0; i < buttonsCount; i++)
        {
            if (switches.charAt(i) != '0')
            {
                snMenuButtons[i] = counter;
                counter++;
            } else snMenuButtons[i] = -1;
        }
        final int[] button = snButtons[0];
        snRasmer[0] = button[SN_B_W];
        snRasmer[1] = button[SN_B_H];
    }

    /**
     * Инициализация с указанием последовательности кнопок.
     * В формате [Вконтакте, Фейсбук, Твиттер, МойМир, Закрыть(255)]
     */
    public static final void initLockedImage(int[] networks, String path, boolean needCloseIcon)
    {
        // Marks the icons as preloaded, so deinit(false) keeps them and init(MIDlet) can reuse
        // them later.
        snLockedImage = true;
        if (networks == null) return;
        if (needCloseIcon)
        {
            // With a close icon the list gets SN_CLOSE appended as its last entry; without one the
            // caller's array is used as it is, not copied.
            snSocialNetworks = new int[networks.length + 1];
            System.arraycopy(networks, 0, snSocialNetworks, 0, networks.length);
            snSocialNetworks[snSocialNetworks.length - 1] = SN_CLOSE;
        }
        else snSocialNetworks = networks;
        // There are two slots per button: index i holds the normal icon and index n + i the
        // highlighted "_h" icon, for example sn_3 and sn_3_h.
        snImageData = new Image[snSocialNetworks.length << 1];
        snButtons = new int[snSocialNetworks.length][];
        for (int i = 0; i < snSocialNetworks.length; i++)
        {
            snImageData[i] = loadImage(path + "/sn_" + snSocialNetworks[i]);
            snImageData[snSocialNetworks.length + i] = loadImage(path + "/sn_" + snSocialNetworks[i] + "_h");
            // A missing normal icon disables the module and stops the loop, so later entries of
            // snButtons stay null; a missing highlighted icon is allowed, and drawButton then
            // falls back to the normal one.
            if (snImageData[i] == null)
            {
                snEnable = false;
                snLockedImage = false;
                break;
            }
            snButtons[i] = addButton(snSocialNetworks[i]);
        }
        // The close button is used only when it was requested and its icon, the last normal slot,
        // actually loaded.
        needCloseButton = needCloseIcon && (snImageData[snSocialNetworks.length - 1] != null);
    }

    /**
     * Loads icons for a given network list, lays out the buttons and starts the arrival animation.
     * It returns early, leaving snInit false, when the MIDlet is null, the list is null or an icon
     * is missing.
     */
    public static final void init(MIDlet midlet, int[] networks, String path)
    {
        snJustClose = false;
        if (path == null) path = "";
        snMainPointer = midlet;
        if (snMainPointer == null) return;
        // The current Displayable must be a Canvas, or the cast throws; its size is read here so
        // the layout fits the screen as it is now.
        snMainCanvas = (Canvas) Display.getDisplay(snMainPointer).getCurrent();
        snMainCanvasWidth = snMainCanvas.getWidth();
        snMainCanvasHeight = snMainCanvas.getHeight();

        if (networks == null) return;
        if (needCloseButton)
        {
            snSocialNetworks = new int[networks.length + 1];
            System.arraycopy(networks, 0, snSocialNetworks, 0, networks.length);
            snSocialNetworks[snSocialNetworks.length - 1] = SN_CLOSE;
        }
        else snSocialNetworks = networks;

        // Icons loaded earlier by initLockedImage are kept; a new array is made only when there is
        // none or its first slot is empty.
        if ((snImageData == null) || (snImageData[0] == null))
            snImageData = new Image[snSocialNetworks.length << 1];
        
        snButtons = new int[snSocialNetworks.length][];
        for (int i = 0; i < snSocialNetworks.length; i++)
        {
            if (snImageData[i] == null)
            {
                snImageData[i] = loadImage(path + "/sn_" + snSocialNetworks[i]);
                snImageData[snSocialNetworks.length + i] = loadImage(path + "/sn_" + snSocialNetworks[i] + "_h");
            }
            if (snImageData[i] == null) return;
            snButtons[i] = addButton(snSocialNetworks[i]);
        }
        calcButtonPos();
        prepareMove(SN_MOVE_TYPE_FROM_TOP, true);
        // With a close button the first button starts highlighted, so key navigation has a
        // starting point.
        snActivateNetwork = (needCloseButton) ? 0 : -1;
        snTargetNetwork = -1;
        snInit = true;
    }

    /**
     * Reuses the icons and button records built by initLockedImage and only redoes the layout and
     * animation, so it reads the canvas size again on each call. It does nothing unless
     * initLockedImage completed.
     */
    public static final void init(MIDlet midlet)
    {
        if (!snLockedImage) return;
        if ((snImageData == null) || (snButtons == null) || (snSocialNetworks == null)) return;
        
        snJustClose = false;
        snMainPointer = midlet;
        if (snMainPointer == null) return;
        snMainCanvas = (Canvas) Display.getDisplay(snMainPointer).getCurrent();
        snMainCanvasWidth = snMainCanvas.getWidth();
        snMainCanvasHeight = snMainCanvas.getHeight();

        calcButtonPos();
        prepareMove(SN_MOVE_TYPE_FROM_TOP, true);
        snActivateNetwork = (needCloseButton) ? 0 : -1;
        snTargetNetwork = -1;
        snInit = true;
    }

    public static final void init(MIDlet midlet, String title)
    {
        setTitle(title);
        init(midlet);
    }

    /**
     * deinit(false) keeps preloaded icons so init(MIDlet) can show the buttons again without
     * reloading; force, or icons that were not preloaded, drops them too. The MIDlet and canvas
     * references are always released.
     */
    public static final void deinit(boolean force)
    {
        if ((!snLockedImage) || (force))
        {
            snSocialNetworks = null;
            snImageData = null;
            snButtons = null;
        }
        snMainPointer = null;
        snMainCanvas = null;
        System.gc();
        try { Thread.sleep(5); } catch (Exception e) {}
        snInit = false;
        snJustClose = false;
    }

    /**
     * The encoded form is meant for URL parameters and the plain form for the tweet text, where
     * the whole text is encoded once.
     */
    public static final void setTitle(String title)
    {
        snGameTitle = urlEncode(title);
        plainGameTitle = title;
    }

    public static final void setEnable(boolean enable, String achUrl, String recordUrl)
    {
        snEnable = enable;
        snGameUrlAch = achUrl;
        snGameUrlRecord = recordUrl;
    }

    public static final void setAchUrl(int achId)
    {
        // For example achId 5 with snCureLang "en" appends "5&lang=en" to snGameUrlAch.
        snGameUrl = snGameUrlAch + achId + getLangParam();
    }

    public static final void setRecordUrl(int recordId)
    {
        snGameUrl = snGameUrlRecord + recordId + getLangParam();
    }

    public static final int process()
    {
        if (!isInit()) return SN_P_STATE_NO_INIT;
        
        // Copies the pending stylus event into stX, stY and stState before input is read.
        getStylusParam();
        processGame();
        
        // Stylus rules: a press arms the button under it, dragging onto another button disarms it,
        // and a release acts only if it lands on the armed button. The stLastState check makes a
        // release act only on the frame it first appears.
        if (snState == SN_STATE_NONE) // Обрабатываем нажатия только в спокойном состоянии
        {
            if (stState == ST_PRESSED)
            {
                snActivateNetwork = getPressedPos(stX, stY);
                snTargetNetwork = snActivateNetwork;
            }
            else if (stState == ST_DRAGGED)
            {
                snActivateNetwork = getPressedPos(stX, stY);
                if (snActivateNetwork != snTargetNetwork) snTargetNetwork = -1;
            }
            else if ((stState == ST_RELEASED) && (stLastState != ST_RELEASED))
            {
                if (snTargetNetwork != -1)
                {
                    if (getPressedPos(stX, stY) == snTargetNetwork)
                    {
                        snActivateNetwork = -1;
                        if (snButtons[snTargetNetwork][SN_B_SOCIAL_ID] == SN_CLOSE)
                        {
                            prepareMove(snMoveType, false);
                        }
                        else return processClick();
                    }
                    else // Не то место отпустили
                    {
                        snActivateNetwork = -1;
                        snTargetNetwork = -1;
                    }
                }
                else // Не нажато
                {
                    snActivateNetwork = -1;
                    snTargetNetwork = -1;
                }
            }
            else if ((fire) && (snActivateNetwork != -1)) snTargetNetwork = snActivateNetwork;
            else if ((!fire) && (snActivateNetwork == snTargetNetwork) && (snActivateNetwork != -1))
            {
                if (snButtons[snTargetNetwork][SN_B_SOCIAL_ID] == SN_CLOSE)
                {
                    prepareMove(snMoveType, false);
                }
                else return processClick();
            }
            else if (left)
            {
                // Left and right wrap around, so with four buttons left from index 0 goes to 3.
                snActivateNetwork--;
                if (snActivateNetwork < 0) snActivateNetwork = snButtons.length - 1;
            }
            else if (right)
            {
                snActivateNetwork++;
                if (snActivateNetwork > snButtons.length - 1) snActivateNetwork = 0;
            }
        }
        // Key flags last for one frame, so each setKey(..., true) moves or fires once even while
        // the key stays held.
        releasedKey();
        // The slide moves every button by snVelocity per frame; with a 240 px wide canvas that is
        // 12 px up when arriving and 12 px down when leaving.
        if ((snState == SN_STATE_MOVE) && (snMoveType == SN_MOVE_TYPE_FROM_TOP))
        {
            if (snMoveInc > 0)
            {
                for (int i = 0; i < (snMoveCurrButton + 1); i++)
                {
                    final int[] button = snButtons[i];
                    button[SN_B_Y] += snVelocity;
                    if (snMoveComes)
                    {
                        if (((snVelocity > 0) && (button[SN_B_Y] > button[SN_B_END_Y])) ||
                                ((snVelocity < 0) && (button[SN_B_Y] < button[SN_B_END_Y])))
                        {
                            // Snapping to the end position stops the overshoot of the last step
                            // from showing.
                            button[SN_B_Y] = button[SN_B_END_Y];
                            // In this direction, arrival ends when the last button has snapped
                            // into place and every button before it has arrived too.
                            if (i == (snButtons.length - 1))
                            {
                                snState = SN_STATE_NONE;
                                for (int j = 0; j < i; j++)
                                    if (snButtons[j][SN_B_Y] != snButtons[j][SN_B_END_Y]) snState = SN_STATE_MOVE;
                            }
                        }
                    }
                    else
                    {
                        if (((snVelocity < 0) && (button[SN_B_Y] < button[SN_B_END_Y])) ||
                                ((snVelocity > 0) && (button[SN_B_Y] > button[SN_B_END_Y])))
                        {
                            // Reaching the end here ends the move and hands over to processClick,
                            // which closes only if the close button was chosen.
                            if (i == snMoveCurrButton)
                            {
                                snState = SN_STATE_NONE;
                                snMainCanvas.repaint();
                                return processClick();
                            }
                        }
                    }
                }
            }
            else
            {
                // On exit snMoveCurrButton is 0, so this loop moves every button, from the last
                // down to index 0, and completion is checked at index 0.
                for (int i = snButtons.length - 1; i >= snMoveCurrButton; i--)
                {
                    final int[] button = snButtons[i];
                    button[SN_B_Y] += snVelocity;
                    if (snMoveComes)
                    {
                        if (((snVelocity > 0) && (button[SN_B_Y] > button[SN_B_END_Y])) ||
                                ((snVelocity < 0) && (button[SN_B_Y] < button[SN_B_END_Y])))
                        {
                            button[SN_B_Y] = button[SN_B_END_Y];
                            if (i == 0) snState = SN_STATE_NONE;
                        }
                    }
                    else
                    {
                        if (((snVelocity < 0) && (button[SN_B_Y] < button[SN_B_END_Y])) ||
                                ((snVelocity > 0) && (button[SN_B_Y] > button[SN_B_END_Y])))
                        {
                            button[SN_B_Y] = button[SN_B_END_Y];
                            if (i == 0)
                            {
                                snState = SN_STATE_NONE;
                                snMainCanvas.repaint();
                                return processClick();
                            }
                        }
                    }
                }
            }
            // Clamping keeps snMoveCurrButton inside the array; during arrival it starts at the
            // last index with a step of +1, so it stays there and every button moves together.
            snMoveCurrButton += snMoveInc;
            if (snMoveCurrButton >= snButtons.length) snMoveCurrButton = snButtons.length - 1;
            else if (snMoveCurrButton < 0) snMoveCurrButton = 0;
        }
        return SN_P_STATE_WORK;
    }

    /**
     * Closes after deinit(false), so preloaded icons survive; anything else keeps the buttons on
     * screen.
     */
    private static final int processClick()
    {
        if ((snJustClose) || ((snTargetNetwork != -1) && (snButtons[snTargetNetwork][SN_B_SOCIAL_ID] == SN_CLOSE)))
        {
            deinit(false);
            return SN_P_STATE_CLOSE;
        }
        return SN_P_STATE_WORK;
    }

    public static final void draw(Graphics g)
    {
        if (!isInit()) return;
        // Any exception while drawing is swallowed, so a broken record only stops the remaining
        // buttons of that frame from being drawn.
        try
        {
            for (int i = 0; i < snButtons.length; i++)
            {
                drawButton(g, snButtons[i], i);
            }
        }
        catch (Exception e) {}
    }

    /**
     * Width of the widest button, set by both layout methods and added by getButtonsW.
     */
    private static int maxW;

    private static void processGame() {}

    // --------------------------------------------- Calculate -------------------------------------------------------

    public static final void mg_calcButton()
    {
        int screenW = snMainCanvasWidth;
        int accWidth = 0;
        int widest = 0;
        int maxH = 0;
        maxW = 0;
        for (int i = 0; i < snButtons.length; i++)
        {
            final int[] button = snButtons[i];
            final int buttonW = button[SN_B_W];
            accWidth += buttonW;
            final int buttonH = button[SN_B_H];
            if (buttonW > widest) widest = buttonW;
            if (buttonH > maxH) maxH = buttonH;
        }
        int space = (screenW - accWidth) / (snSocialNetworks.length + 1);
        final int beginX = 0;
        int newBeginY = snMainCanvasHeight - maxH - (maxH >> 2);
        // The centring term makes up for the space lost to integer division, so any leftover
        // pixels are split evenly between both sides.
        int newBeginX = ((screenW - (accWidth + space * (snSocialNetworks.length + 1)) >> 1) + beginX) + space;
        maxW = widest;
        for (int i = 0; i < snButtons.length; i++)
        {
            final int[] button = snButtons[i];
            final int buttonW = button[SN_B_W];
            button[SN_B_X] = newBeginX + (buttonW >> 1);
            button[SN_B_Y] = newBeginY;
            newBeginX += buttonW + space;
        }
    }

    /**
     * Arrival keeps the laid-out position as the target and moves each button to canvasHeight +
     * its height, just below the screen; exit keeps the current position and targets that same
     * off-screen line. Leaving uses a positive velocity (down) and arriving a negative one.
     */
    public static final void mg_prepareMove(int type, boolean come)
    {
        snMoveType = type;
        snMoveComes = come;
        // Unary minus binds before the division, so a 250 px width gives -12, truncated toward
        // zero.
        snVelocity = -snMainCanvasWidth / 20;
        if (!come) snVelocity = -snVelocity;
        switch (type)
        {
            case SN_MOVE_TYPE_FROM_TOP:
            {
                for (int i = 0; i < snButtons.length; i++)
                {
                    final int[] button = snButtons[i];
                    if (snMoveComes)
                    {
                        button[SN_B_END_X] = button[SN_B_X];
                        button[SN_B_END_Y] = button[SN_B_Y];
                    }
                    else
                    {
                        button[SN_B_END_X] = button[SN_B_X];
                        button[SN_B_END_Y] = (snMainCanvasHeight + button[SN_B_H]);
                    }
                    if (snMoveComes) button[SN_B_Y] = snMainCanvasHeight + button[SN_B_H];
                    if (snMoveComes) snMoveCurrButton = snButtons.length - 1;
                    else snMoveCurrButton = 0;
                    // Arrival gives +1 when there is more than one button and exit gives -1;
                    // process chooses its loop from this sign.
                    snMoveInc = (snMoveCurrButton == 0) ? -1 : 1;
                }
            }
            break;
        }
        snState = SN_STATE_MOVE;
    }

    public static final void mg_process_click()
    {
        if (snTargetNetwork == -1)
            deinit(false);
    }

    // ----------------------------------------------------------------------------------------------------

    public static final void ustanKnopXY(int x,int y, int len,int y2)
    {
        winX=x;winY=y;
        for (int i = 0; i < snButtons.length; i++)
        {
            final int[] button = snButtons[i];
            button[SN_B_X]-=len;
            button[SN_B_Y]=y2;
            button[SN_B_END_X]=button[SN_B_X];
            button[SN_B_END_Y]=y2;
        }
        prepareMove(SN_MOVE_TYPE_FROM_TOP, true);
        snActivateNetwork = (needCloseButton) ? 0 : -1;
        snTargetNetwork = -1;
    }
    // ----------------------------------------------------------------------------------------------------

    private static final int[] addButton(int socialId)
    {
        // The icon slot follows the order of snSocialNetworks; with duplicate ids the first match
        // wins, so duplicates share one icon. The position fields stay 0 until a layout method
        // runs.
        final int position = getSocialPos(socialId, snSocialNetworks);
        final int[] data = new int[SN_B_DATA_SIZE];
        data[SN_B_SOCIAL_ID] = socialId;
        data[SN_B_W] = snImageData[position].getWidth();
        data[SN_B_H] = snImageData[position].getHeight();
        return data;
    }

    /**
     * Chooses a centred horizontal row on landscape or square canvases and a centred vertical
     * column on portrait ones, with gaps of a quarter of the largest icon dimension.
     */
    private static final void calcButtonPos()
    {
        int accWidth = 0;
        int accHeight = 0;
        int widest = 0;
        int maxH = 0;
        maxW = 0;
        for (int i = 0; i < snButtons.length; i++)
        {
            final int[] button = snButtons[i];
            final int buttonW = button[SN_B_W];
            accWidth += buttonW;
            final int buttonH = button[SN_B_H];
            accHeight += buttonH;
            if (buttonW > widest) widest = buttonW;
            if (buttonH > maxH) maxH = buttonH;
        }
        maxW = widest;
        if (snMainCanvasWidth >= snMainCanvasHeight)
        {
            // Ширина экрана больше высоты
            int space = maxW >> 2;
            // The gap is halved when dConst.STAGE is 10.
            if (dConst.STAGE == 10) space >>= 1;
            // The shift binds after the subtraction. For example, a 320 px width with four 48 px
            // icons and space 12 gives (320 - 228) >> 1 = 46, so the centres are 70, 130, 190 and
            // 250, and the tops sit at half the height.
            int newBeginX = (snMainCanvasWidth - (accWidth + space * (snSocialNetworks.length - 1)) >> 1);
            if (newBeginX < 0)
            {
                // Иконки не влазят - изменяем горизонтальное расположение
                space = (snMainCanvasWidth - accWidth) / (snSocialNetworks.length - 1);
                newBeginX = (snMainCanvasWidth - (accWidth + space * (snSocialNetworks.length - 1)) >> 1);
            }
            int newBeginY = (snMainCanvasHeight >> 1);
            for (int i = 0; i < snButtons.length; i++)
            {
                final int[] button = snButtons[i];
                final int buttonW = button[SN_B_W];
                button[SN_B_X] = newBeginX + (buttonW >> 1);
                button[SN_B_Y] = newBeginY;
                newBeginX += buttonW + space;
            }
        }
        else
        {
            //Высота больше ширины
            int space = (maxH >> 2);
            int newBeginY = (snMainCanvasHeight - (accHeight + space * (snSocialNetworks.length - 1)) >> 1);
            if (newBeginY < 0)
            {
                // Иконки не влазят - изменяем вертикальное расположение
                space = (snMainCanvasHeight - accHeight) / (snSocialNetworks.length - 1);
                newBeginY = (snMainCanvasHeight - (accHeight + space * (snSocialNetworks.length - 1)) >> 1);
            }
            int newBeginX = (snMainCanvasWidth >> 1);
            for (int i = 0; i < snButtons.length; i++)
            {
                final int[] button = snButtons[i];
                button[SN_B_X] = newBeginX;
                button[SN_B_Y] = newBeginY;
                newBeginY += button[SN_B_H] + space;
            }
        }
    }

    private static final void drawButton(Graphics g, int buttons[], int index)
    {
        final int position = getSocialPos(buttons[SN_B_SOCIAL_ID], snSocialNetworks);
        if (position == -1) return;
        // The highlighted icon is used only for the active index and only if its "_h" image
        // loaded.
        if ((snActivateNetwork == index) && (snImageData[position + snSocialNetworks.length] != null))
        {
            g.drawImage(snImageData[position + snSocialNetworks.length], buttons[SN_B_X], buttons[SN_B_Y], Graphics.TOP | Graphics.HCENTER);
        }
        else g.drawImage(snImageData[position], buttons[SN_B_X], buttons[SN_B_Y], Graphics.TOP | Graphics.HCENTER);
    }

    private static final boolean inButton(int buttons[], int curX, int curY)
    {
        // Uses strict bounds, so a touch exactly on an edge misses; the box spans the button's
        // width around its centre X and its height below its top Y, both moved by winX and winY.
        return ((curX < (winX + buttons[SN_B_X] + (buttons[SN_B_W] >> 1))) &&
                ((winX + buttons[SN_B_X] - (buttons[SN_B_W] >> 1)) < curX) &&
                (curY < (winY + buttons[SN_B_Y] + buttons[SN_B_H])) &&
                ((winY + buttons[SN_B_Y]) < curY));
    }

    /**
     * Returns the first button whose box contains the point, or -1.
     */
    private static final int getPressedPos(int stX, int stY)
    {
        for (int i = 0; i < snButtons.length; i++)
        {
            if (inButton(snButtons[i], stX, stY))
                return i;
        }
        return -1;
    }

    public static final int getButtonHeight(int index)
    {
        // Returns 0 instead of failing when the buttons are not built, the index is too high or
        // the record is null.
        if ((snButtons == null) || (index >= snButtons.length) || (snButtons[index] == null)) return 0;
        return snButtons[index][SN_B_H];
    }

    private static final String getVkontakteURL()
    {
        return SN_URL_VKONTAKTE + urlEncode(snGameUrl);
    }

    private static final String getFacebookURL()
    {
        return SN_URL_FACEBOOK + urlEncode(snGameUrl);
    }

    private static final String getTwitterURL()
    {
        // Hashtags are appended in order while the text stays within 136 characters, and the first
        // one that does not fit stops the loop. For example, a 120 character text takes the first
        // tag (132) but not " #gaming" (140).
        final String[] plusText = {" #gamestudio", " #gaming", " #android"};
        // The query string is dropped from the link shown in the tweet.
        int index = snGameUrl.indexOf("?");
        String shortUrl;
        if (index == -1) shortUrl = snGameUrl;
        else shortUrl = snGameUrl.substring(0, index);
        String tweetText = plainGameTitle + " " + shortUrl;
        for (int i = 0; i < plusText.length; i++)
        {
            if ((tweetText + plusText[i]).length() <= 136)
                tweetText += plusText[i];
            else break;
        }
        return SN_URL_TWITTER + urlEncode(tweetText);
    }

    private static final String getMailURL()
    {
        return SN_URL_MAIL + urlEncode(snGameUrl);
    }

    /**
     * Returns the distance from the leftmost button edge to the rightmost edge plus maxW, or 0
     * when nothing is laid out. For example, 48 px buttons with centres 70 and 250 give 274 - 46 +
     * 48 = 276.
     */
    public static final int getButtonsW()
    {
        if (!isInit()) return 0;
        int startX = -1;
        int endX = -1;
        for (int i = 0; i < snButtons.length; i++)
        {
            if (getSocialPos(snButtons[i][SN_B_SOCIAL_ID], snSocialNetworks) == -1) continue;
            if (startX >= 0)
            {
                if (startX > (snButtons[i][SN_B_X] - (snButtons[i][SN_B_W] >> 1))) startX = snButtons[i][SN_B_X] - (snButtons[i][SN_B_W] >> 1);
            }
            else startX = snButtons[i][SN_B_X] - (snButtons[i][SN_B_W] >> 1);
            if (endX >= 0)
            {
                if (endX < (snButtons[i][SN_B_X] + (snButtons[i][SN_B_W] >> 1))) endX = snButtons[i][SN_B_X] + (snButtons[i][SN_B_W] >> 1);
            }
            else endX = snButtons[i][SN_B_X] + (snButtons[i][SN_B_W] >> 1);
        }
        if ((startX == -1) || (endX == -1)) return 0;
        return endX - startX + maxW;
    }

    private static final String getBuzzURL()
    {
        return SN_URL_BUZZ + urlEncode(snGameUrl);
    }

    private static final String getLangParam()
    {
        // Without a language the share URLs carry no lang parameter.
        if (snCureLang == null) return "";
        return "&lang=" + snCureLang;
    }

    public static final boolean isInit()
    {
        // All three conditions must hold: the compile-time switch, setEnable and a completed init.
        if (!ENABLED) return false;
        if (!snEnable) return false;
        return snInit;
    }

    public static final boolean isEnable()
    {
        return snEnable;
    }

    // private

    private static final void prepareMove(int type, boolean come)
    {
        mg_prepareMove(type, come);
    }

    private static final String getSocialURL(int socialId)
    {
        switch (socialId)
        {
            case SN_VKONTAKTE: return getVkontakteURL();
            case SN_FACEBOOK:  return getFacebookURL();
            case SN_TWITTER:   return getTwitterURL();
            case SN_MAIL:      return getMailURL();
            case SN_BUZZ:      return getBuzzURL();
        }
        return null;
    }

    private static final int getSocialPos(int socialId, int data[])
    {
        // Linear search that returns the first index holding socialId, or -1.
        for (int i = 0; i < data.length; i++)
        {
            if (socialId == data[i]) return i;
        }
        return -1;
    }

    /**
     * Tries fileName + ".png" and then ".jpg"; any failure of both gives null, which callers treat
     * as a missing icon.
     */
    private static Image loadImage(String fileName)
    {
        Image image;
        try
        {
            image = Image.createImage(fileName + ".png");
        }
        catch (Exception e)
        {
            try
            {
                image = Image.createImage(fileName + ".jpg");
            }
            catch (Exception e2)
            {
                image = null;
            }
        }
        return image;
    }

    /**
     * Any exception counts as false; under MIDP a true result means the MIDlet must exit before
     * the request is handled.
     */
    private static boolean platformRequest(String url)
    {
        boolean result = false;
        try
        {
            result = snMainPointer.platformRequest(url);
        }
        catch (Exception e) {}
        return result;
    }

    // ------------------------------ URL encoding ---------------------

    private static String urlEncode(String input)
    {
        final StringBuffer stringbuffer = new StringBuffer();
        final byte data[] = getUTFBytes(input);
        int pos = 0;
        while (pos < data.length)
        {
            int b = data[pos++];
            if ((b >= 97            && b <= 122) || // a-z
               (b >= 65            && b <= 90)  || // A-Z
               (b >= 48            && b <= 57)  || // 0-9
               (b == '.')          || (b == '-') ||
               (b == '*')          || (b =='_')  ||
               (b == '!'))
            {
                stringbuffer.append((char) b);
            }
            else if (b == ' ') stringbuffer.append( "+");
            else if (b < 128)  appendHex(b, stringbuffer);
            else if (b < 224)
            {
                appendHex(b, stringbuffer);
                appendHex(data[pos++], stringbuffer);
            }
            else if (b < 240)
            {
                appendHex(b, stringbuffer);
                appendHex(data[pos++], stringbuffer);
                appendHex(data[pos++], stringbuffer);
            }
        }
        return stringbuffer.toString();
    }

    /**
     * Masking makes negative byte values work: -61 is 0x...FFC3, so the high digit is 0xC0 >> 4 =
     * 12 ('C') and the low digit is 3, giving "%C3".
     */
    private static void appendHex(int b, StringBuffer sb)
    {
        sb.append('%');
        sb.append(hexChar[(b & 0xF0) >> 4]);
        sb.append(hexChar[b & 0x0F]);
    }

    /**
     * Writes modified UTF-8: NUL becomes the two bytes C0 80, and each half of a surrogate pair is
     * written as its own three-byte sequence. The array is sized in advance by utf8Length, so both
     * methods must agree on each branch; "aé€" takes 1 + 2 + 3 = 6 bytes.
     */
    private static byte[] getUTFBytes(String s)
    {
        int len = s.length();
        int utflen = utf8Length(s, 0, len);
        byte[] d = new byte[utflen];
        int pos = 0;
        for (int index = 0; index < len; ++index)
        {
            int ch = s.charAt(index);
            if ((ch >= 0x0001) && (ch <= 0x007F)) d[pos++] = (byte)ch;
            else if ((ch == 0x0000) || ((ch >= 0x0080) && (ch <= 0x07FF)))
            {
                d[pos++] = (byte)((ch >> 6) & 0x1F | 0xC0);
                d[pos++] = (byte)(ch & 0x3F | 0x80); // 0x000..0x07FF, NUL or [0x080..0x7FF]
            }
            else
            {
                d[pos++] = (byte)((ch >> 12) & 0x0F | 0xE0);
                d[pos++] = (byte)((ch >> 6) & 0x3F | 0x80);
                d[pos++] = (byte)(ch & 0x3F | 0x80); // [0x0800..0xFFFF]
            }
        }
        return d;
    }

    /**
     * The loop runs while i < length, so length works as an end index; it matches a count only
     * when offset is 0, as in getUTFBytes.
     */
    private static int utf8Length(String s, int offset, int length)
    {
        int sum = 0;
        for (int i = offset; i < length; i++)
        {
            char c = s.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) sum++;
            else if (c > 0x07FF) sum += 3;
            else sum += 2; // NUL or [0x0080..0x07FF]
        }
        return sum;
    }

    // --------------------------------- Stylus ---------------------------

    public static final int ST_NONE = -1;
    public static final int ST_AFTER_PRESSED = -2;
    public static final int ST_RELEASED = 0;
    public static final int ST_PRESSED = 1;
    public static final int ST_DRAGGED = 2;
    public static final int ST_CORRECT_PRESSED = 10;

    private static int stX;
    private static int stY;

    private static int stCurrX;
    private static int stCurrY;
    private static int stCurrState = ST_NONE;

    private static int stState = ST_NONE;
    private static int stLastState;

    /**
     * Holds one pending event in stCurrX, stCurrY and stCurrState until getStylusParam picks it up
     * in process. While a press is pending or was just consumed, drags of less than 10 px on both
     * axes from the stored point are ignored, so a press at (100,100) skips (105,108) but accepts
     * (112,100).
     */
    public static final void setStylusState(int x, int y, int state)
    {
        switch (stCurrState)
        {
            case ST_AFTER_PRESSED :
            {
                if (state == ST_DRAGGED)
                {
                    final int differenceX = x - stCurrX; final int differenceY = y - stCurrY;
                    if ((Math.abs(differenceX) < 10) && (Math.abs(differenceY) < 10)) return;
                }
                stCurrX = x; stCurrY = y; stCurrState = state;
            }
            break;
            case ST_NONE :
            {
                stCurrX = x; stCurrY = y; stCurrState = state;
            }
            break;
            case ST_RELEASED : case ST_PRESSED :
            {
                if (stCurrState == ST_PRESSED)
                {
                    if (state == ST_DRAGGED)
                    {
                        final int differenceX = x - stCurrX; final int differenceY = y - stCurrY;
                        if ((Math.abs(differenceX) < 10) && (Math.abs(differenceY) < 10)) return;
                    }
                }
                stCurrX = x; stCurrY = y;
                // A drag that arrives before the pending press is consumed is folded into that
                // press at the new point, so the press is not lost.
                if (state == ST_DRAGGED) stCurrState = ST_PRESSED; else stCurrState = state;
            }
            break;
            case ST_DRAGGED :
            {
                stCurrX = x; stCurrY = y;
                // A press that arrives while a drag is pending keeps the drag state with the new
                // point.
                if (state == ST_PRESSED) stCurrState = ST_DRAGGED; else stCurrState = state;
            }
            break;
        }
    }

    private static boolean fire, up, down, left, right;
    private static int preKey;
    private static int key;

    /**
     * Returns true when the key maps to a direction or fire, so the host can tell whether it was
     * used; either the game action or the matching number key (4, 6, 2, 8, 5) sets the flag.
     */
    public static final boolean setKey(int keyCode, boolean state, Canvas canvas)
    {
        if (!isInit()) return false;
        preKey = key;
        key = keyCode;
        final int gameAction = canvas.getGameAction(key);

        // The game action or the matching numeric key selects the direction
        if ((gameAction == Canvas.LEFT) || (key == Canvas.KEY_NUM4)) left = state;
        else if ((gameAction == Canvas.RIGHT) || (key == Canvas.KEY_NUM6)) right = state;
        else if ((gameAction == Canvas.UP) || (key == Canvas.KEY_NUM2)) up = state;
        else if ((gameAction == Canvas.DOWN) || (key == Canvas.KEY_NUM8)) down = state;
        else if ((gameAction == Canvas.FIRE) || (key == Canvas.KEY_NUM5)) fire = state;
        else return false;
        return true;
    }

    private static final void getStylusParam()
    {
        // Both branches copy the pending coordinates, so stX and stY always follow the last stored
        // point.
        if (stState != ST_RELEASED)
        {
            stX = stCurrX;
            stY = stCurrY;
        }
        else
        {
            stX = stCurrX;
            stY = stCurrY;
        }
        // When no new event is pending, stState stays as it was; after a release stLastState is
        // also set to RELEASED, so process does not act on the same release twice.
        if ((stCurrState == ST_NONE) || (stCurrState == ST_AFTER_PRESSED))
        {
            if (stState == ST_RELEASED) stLastState = stState;
            return;
        }
        stLastState = stState;
        switch (stCurrState)
        {
            case ST_RELEASED : stState = ST_RELEASED; break;
            case ST_PRESSED  : stState = ST_PRESSED;  break;
            case ST_DRAGGED  : stState = ST_DRAGGED;  break;
        }
        // A release is consumed and a press becomes AFTER_PRESSED, which turns on the small-drag
        // filter; a drag stays pending and is reported again on each frame.
        if (stCurrState == ST_RELEASED) stCurrState = ST_NONE;
        if (stCurrState == ST_PRESSED) stCurrState = ST_AFTER_PRESSED;
    }

    private static final void releasedKey()
    {
        fire = up = down = left = right = false;
    }

    /**
     * Returns an upper-case display name for an id, or "UNKNOW SOCIAL" for any id not listed.
     */
    private static String getSocialName(int socialId)
    {
        switch (socialId)
        {
            case SN_VKONTAKTE: return "VKONTAKTE";
            case SN_FACEBOOK: return "FACEBOOK";
            case SN_TWITTER: return "TWITTER";
            case SN_MAIL: return "MAIL MY WORLD";
            case SN_BUZZ: return "GOOGLE BUZZ";
            case SN_ODNOKLASSNIKI: return "ODNOKLASSNIKI";
        }
        return "UNKNOW SOCIAL";
    }
}
