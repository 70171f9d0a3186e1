/*
 * Runs the profile screen: validate loads the touch rects, profile icons and background tile size,
 * builds the keyboard cursor points and opens the name keyboard straight away. paintUI tiles the
 * background and draws the current profile's avatar and name. Key and pointer input route to add,
 * edit, delete or select. Dialog results come back through modalResult, which only sets isDelete
 * or synchronizeStep, and process acts on those flags on a later call.
 */
package com.jalrorel.game.montezuma2;

public class Heroes
  extends GameScreen
{
  /**
   * Window IDs passed to showWindow and compared with wnd.ID in modalResult.
   */
  private static final int WND_DELETE = 0;
  private static final int WND_ERR_YCR = 5;
  private static final int WND_KEYBOARD = 1;
  private static final int WND_NADO_REG = 6;
  private static final int WND_ONLINE_MENU = 3;
  private static final int WND_PRO_YCR = 4;
  private static final int WND_SYNC = 8;
  private static final int WND_XOTITE_SINX = 7;
  private static int[] onlineMenu;
  private static int nError = 0;
  
  /**
   * Chooses the menu modalResult opens after the keyboard closes: MENU_STAT when true,
   * MENU_OPTIONS otherwise.
   */
  public static boolean fromStat = true;
  private int bgH;
  private int bgW;
  /**
   * Keyboard targets: entries 0 to 2 are the centres of touch rects 1 to 3 (add, edit, delete),
   * then one per profile icon, so a cursor position minus 3 is a profile index.
   */
  private int[][] cursorPoints;
  private int cursorPos;
  private boolean hideCursor;
  private int[][] icons;
  private int iconWidth;
  private boolean isDelete;
  private int numMenu;
  /**
   * -1 when idle; setting it to 0 starts a sequence that process advances once per call until it
   * is back at -1.
   */
  private int synchronizeStep;
  /**
   * Selects the window process opens when the sync sequence ends: 1 opens WND_XOTITE_SINX, 2 opens
   * WND_ERR_YCR, other values open none.
   */
  private int kudaPosleGdite;
  private int frame;
  private int frameDiv;
  
  public Heroes()
  {
    synchronizeStep = -1;
    
    kudaPosleGdite = 0;
    
    frame = 0;
    
    frameDiv = 1;
    
    egoKod = "Heroes";
    numMenu = -1;
  }
  
  public void init() {
    start();
  }
  
  /**
   * Must run after validate has loaded touch and icons, and again whenever the profile count
   * changes. Each point is a rect centre, x0 + ((x2 - x0) >> 1), because minus binds tighter than
   * the shift; for example x0 = 10 and x2 = 50 give 30.
   */
  private void updateCursorPoints() {
    int size = Game.profiles.length;
    cursorPoints = new int[size + 3][2];
    int idx = 0;
    for (int i = 0; i < 3; i++) {
      if (i == 3) {
        cursorPoints[idx][0] = (this.touch[5][0] + (this.touch[5][2] - this.touch[5][0] >> 1));
        cursorPoints[idx][1] = (this.touch[5][1] + (this.touch[5][3] - this.touch[5][1] >> 1));
      } else {
        cursorPoints[idx][0] = (this.touch[(i + 1)][0] + (this.touch[(i + 1)][2] - this.touch[(i + 1)][0] >> 1));
        cursorPoints[idx][1] = (this.touch[(i + 1)][1] + (this.touch[(i + 1)][3] - this.touch[(i + 1)][1] >> 1));
      }
      idx++;
    }
    for (int i = 0; i < size; i++) {
      cursorPoints[idx][0] = (icons[i][0] + (icons[i][2] - icons[i][0] >> 1));
      cursorPoints[idx][1] = (icons[i][1] + (icons[i][3] - icons[i][1] >> 1));
      idx++;
    }
  }
  
  public void validate() {
    Loader.init("/f.l", 5);
    // Rects are loaded only once, and later calls only refresh the cursor points and the state.
    if (this.touch == null) {
      this.touch = Loader.getAnimationRect(0, Game.stageTouch);
      
      // Moves rect 0 to the bottom-right corner and keeps its size; for example, a 40-wide rect on
      // a 480-wide screen ends up spanning 440 to 480.
      this.touch[0][0] = (Width - (this.touch[0][2] - this.touch[0][0]));
      this.touch[0][1] = (Height - (this.touch[0][3] - this.touch[0][1]));
      this.touch[0][3] = Height;
      this.touch[0][2] = Width;
      if ((dConst.STAGE == 12) && (GameView.Height > 600)) {
        GameUtil.correctRects(this.touch, 1, 0, Game.correctStageY);
      }
      // Keeps rect 4 at the same distance from the bottom of the screen as it had from the bottom
      // of the stage height.
      this.touch[4][1] = (Height - (GameView.stageHeight - this.touch[4][1]));
      

      int[] bgRects = Loader.getAnimationRect(1, 17)[0];
      this.bgW = bgRects[2];
      this.bgH = bgRects[3];
      


      this.icons = Loader.getAnimationRect(6, 0);
      if ((dConst.STAGE == 12) && (GameView.Height > 600)) {
        GameUtil.correctRects(this.icons, 0, 0, Game.correctStageY);
      }
      this.iconWidth = Loader.getAnimationRect(4, 5)[0][2];
    }
    updateCursorPoints();
    


    // Drops any delete flag that is still pending, so a stale confirmation is not applied when the
    // screen returns.
    this.isDelete = false;
    // Records the menu to go back to only when none is set; leaving through back or rect 0 resets
    // it to -1.
    if (this.numMenu < 0) {
      this.numMenu = MainMenu.numMenu;
    }
    


    Loader.setFrameStyle(1);
    


    editProfile();
  }
  
  public void paintUI() {
    // Tall stage-12 layout: draws backImg, then 6 tile rows centred in a 600-pixel band; with
    // Height 800, the first row starts at y = 101.
    if ((dConst.STAGE == 12) && (GameView.Height > 600) && (Game.backImg != null)) {
      Loader.drawImage(Game.backImg, 0, 0, 0);
      int y = (Height - 600) / 2 + 1;
      for (int i = 0; i < 6; i++) {
        for (int x = 0; x < Width; x += this.bgW)
          Loader.drawAnimation(1, 17, x, y);
        y += this.bgH;
      }
    } else {
      // Otherwise tiles the whole screen, with one extra row and column to cover any remainder;
      // Width 480 and bgW 64 give 8 columns.
      int cols = Width / this.bgW + 1;
      int rows = Height / this.bgH + 1;
      int y = 0;
      for (int i = 0; i < rows; i++) {
        int x = 0;
        for (int j = 0; j < cols; j++) {
          Loader.drawAnimation(1, 17, x, y);
          x += this.bgW;
        }
        y += this.bgH;
      }
    }
    

    if (1 == dConst.var(86)) {
      Loader.drawAnimation(3, 0, 0, 0);
      Loader.drawAnimation(3, 1, 0, GameView.Height - GameView.stageHeight);
    }
    else if ((dConst.STAGE == 12) && (GameView.Height > 600) && (Game.backImg != null)) {
      Loader.drawAnimation(3, Game.stageTouch, 0, Game.correctStageY);
    } else {
      Loader.drawAnimation(3, Game.stageTouch, 0, 0);
    }
    
    ImageFont[] imgFnt = Game.imgFnt;
    
    // The avatar frame is the profile's sex plus 5, centred on x = 73 with frame 8 drawn over it,
    // and the name is centred below.
    Loader.drawAnimation(4, Game.profiles[Game.playerNum].sex + 5, 73 - (this.iconWidth >> 1), 58);
    Loader.drawAnimation(4, 8, 73 - (this.iconWidth >> 1), 58);
    imgFnt[4].drawString(Game.profiles[Game.playerNum].name, 73, 153, 3);
  }
  
  public void process()
  {
    // Sync sequence, one step per call: step 0 shows the sync window unless it is already up, step
    // 1 waits a frame, and the next call ends the sequence and restores Window.animate from
    // setting 78.
    if (this.synchronizeStep >= 0) {
      Window.animate = false;
      switch (this.synchronizeStep) {
      case 0: 
        if (!GameView.netWND(WND_SYNC)) {
          showWindow(WND_SYNC);
        }
        this.synchronizeStep += 1;
        break;
      case 1: 
        this.synchronizeStep += 1;
        break;
      default: 
        this.synchronizeStep = -1;
        Window.animate = (1 == dConst.var(78));
        


        if (this.kudaPosleGdite == 1) {
          Game.neNadoVMenu = true;
          GameView.closeModal();
          showWindow(WND_XOTITE_SINX);
          Game.neNadoVMenu = false;
        }
        else if (this.kudaPosleGdite == 2) {
          Game.neNadoVMenu = true;
          
          nError = 0;
          nError = Game.proEr14(nError);
          GameView.closeModal();
          showWindow(WND_ERR_YCR);
          Game.neNadoVMenu = false;
        }
        
        break;
      }
      return;
    }
    
    // A confirmed delete runs here rather than in modalResult. It removes the current profile and
    // then rebuilds the cursor points for the shorter list.
    if (this.isDelete) {
      Game.delProfile(Game.playerNum);
      this.isDelete = false;
      updateCursorPoints();
    }
    this.frame += 1;
  }
  
  /**
   * Picking the current profile opens the stats menu. Picking another one saves the current
   * profile, switches playerNum, loads the new one and saves; a pos past the list does nothing.
   */
  private void selectProfile(int pos) {
    if (pos == Game.playerNum) {
      Game.showMenu(MainMenu.MENU_STAT);
    }
    
    if (pos < Game.profiles.length) { if (pos == Game.playerNum) {
        return;
      }
      Game.vibrate();
      Game.playSound(Game.SOUND_CLICK);
      Game.saveProfile(Game.playerNum);
      Game.playerNum = pos;
      Game.loadProfile(Game.playerNum);
      Game.save();
    }
  }
  
  private void addProfile() {
    // Adds only while there are fewer profiles than icon slots; the name is PLAYER plus the old
    // count, so PLAYER2 when two already exist.
    if (Game.profiles.length < this.icons.length) {
      Game.addProfile("PLAYER" + Integer.toString(Game.profiles.length), 0);
      
      updateCursorPoints();
      showWindow(WND_KEYBOARD);
    }
  }
  
  private void editProfile() {
    showWindow(WND_KEYBOARD);
  }
  
  private void deleteProfile() {
    // The last remaining profile is never deleted, and the removal waits for confirmation in
    // modalResult.
    if (Game.profiles.length > 1) {
      this.isDelete = false;
      showWindow(WND_DELETE);
    }
  }
  
  private void showWindow(int wID) {
    // Set on every call and cleared again in modalResult.
    this.hideCursor = true;
    if (wID == WND_DELETE) {
      GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T258"), StringManager.getProperty("T259"), new int[] { 14, 15 }, WND_DELETE));
    }
    else if (wID == WND_KEYBOARD) {
      // The keyboard starts from the current player's name and sex tab, and modalResult writes
      // both back.
      KeyboardWnd wnd = new KeyboardWnd(this, 5, WND_KEYBOARD);
      wnd.name = Game.player.name;
      wnd.tab = Game.player.sex;
      GameView.showModal(wnd);
    }
    else if ((wID != WND_ONLINE_MENU) && (wID != WND_PRO_YCR) && (wID != WND_ERR_YCR) && (wID != WND_NADO_REG))
    {

      if (wID == WND_XOTITE_SINX) {
        GameView.showModal(new Window(this, Width >> 1, Height / 3, StringManager.getProperty("T502"), StringManager.getProperty("T522"), new int[] { 14, 15 }, WND_XOTITE_SINX));
      }
      else if (wID == WND_SYNC) {
        // Unlike the other windows, this one is shown through GameView.show with WM_STAY_ON_TOP
        // rather than as a modal.
        GameView.show(new Window(this, dConst.var(101), Height >> 2, StringManager.getProperty("T502"), StringManager.getProperty("T314"), 0, WND_SYNC), GameView.WM_STAY_ON_TOP);
      }
    }
  }
  

  public void keyPressed(int keyCode)
  {
    keyCode = Gamelet.gameView.convertKey(keyCode);
    if (keyCode == GameView.KEY_BACK) {
      Game.vibrate();
      Game.showMenu(this.numMenu);
      this.numMenu = -1;
      return;
    }
    if (keyCode == GameView.KEY_SELECT) {
      if (this.cursorPos == 0) {
        Game.vibrate();
        addProfile();
        return;
      }
      if (this.cursorPos == 1) {
        Game.vibrate();
        editProfile();
        return;
      }
      if (this.cursorPos == 2) {
        // Delete does nothing while a single profile is left.
        if (Game.profiles.length > 1) {
          Game.vibrate();
          deleteProfile();
        }
        return;
      }
      // Cursor positions from 3 upward are profile indices.
      selectProfile(this.cursorPos - 3);
      return;
    }
    if ((keyCode == GameView.KEY_LEFT) || (keyCode == GameView.KEY_RIGHT) || (keyCode == GameView.KEY_UP) || (keyCode == GameView.KEY_DOWN))
    {
      // GameUtil.getNearPoint picks the new index from the current position, the key and
      // cursorPoints.
      this.cursorPos = GameUtil.getNearPoint(this.cursorPos, keyCode, this.cursorPoints, new int[] { 1, 1, 1, 1 });
    }
  }
  


  public void pointerPressed(int x, int y)
  {
    this.selected = Loader.downTouch(this.touch, x, y);
    // Delete is disabled while only one profile exists, and rect 5 never counts as pressed.
    if ((this.selected == 3) && (Game.profiles.length <= 1)) this.selected = -1;
    if (this.selected == 5) this.selected = -1;
    // Profile icons are tested only when no button was hit, and an icon acts on press rather than
    // on release.
    if (this.selected < 0) {
      int idx = Loader.downTouch(this.icons, x, y);
      if (idx >= 0) {
        selectProfile(idx);
      }
    }
    
    if (this.selected >= 0) {
      Game.vibrate();
      Game.playSound(Game.SOUND_CLICK);
    }
  }
  
  public void pointerReleased(int x, int y) {
    this.released = Loader.downTouch(this.touch, x, y);
    if (this.released == 5) this.selected = -1;
    if ((this.released == 3) && (Game.profiles.length <= 1)) this.selected = -1;
    // An action fires only when the release lands on the rect that was pressed: rect 0 goes back
    // to the saved menu, and rects 1 to 3 add, edit and delete.
    if (this.released != this.selected) this.released = -1;
    if (this.released == 0) {
      Game.showMenu(this.numMenu);
      this.numMenu = -1;
    } else if (this.released > 0) {
      switch (this.released) {
      case 1: 
        addProfile();
        break;
      case 2: 
        editProfile();
        break;
      case 3: 
        deleteProfile();
      }
    }
    this.selected = -1;
  }
  
  public void modalResult(Window wnd, int res) {
    this.hideCursor = false;
    // Every result first closes the modal and shows the cursor again.
    GameView.closeModal();
    if (wnd.ID == WND_DELETE) {
      if (res == 0) {
        this.isDelete = true;
      }
      
    }
    else if (wnd.ID == WND_KEYBOARD) {
      KeyboardWnd keyboard = (KeyboardWnd)wnd;
      
      String name = keyboard.name;
      // The name IDKFA turns cheat mode on only when Game.isCheat is already set.
      if ((name.equals("IDKFA")) && (Game.isCheat)) {
        Game.setCheatMode();
      }
      Game.player.name = name;
      Game.player.sex = keyboard.tab;
      
      Game.save();
      if (fromStat) {
        Game.showMenu(MainMenu.MENU_STAT);
      } else {
        Game.showMenu(MainMenu.MENU_OPTIONS);
      }
    } else if (wnd.ID == WND_ONLINE_MENU) {
      if (res == 0) {
        showWindow(WND_PRO_YCR);
      } else if ((res != onlineMenu.length - 1) && (res != 1048560))
      {
        if (Game.player.isReg)
        {
          Game.neNadoVMenu = true;
          toOnlineProf();
          Game.neNadoVMenu = false;
        } else {
          showWindow(WND_NADO_REG);
        }
      }
      
    } else if (wnd.ID == WND_PRO_YCR)
    {
      if (res == 0) {
        // Result 0 starts a sync, and kudaPosleGdite 1 makes WND_XOTITE_SINX open when it ends.
        this.synchronizeStep = 0;
        

        this.kudaPosleGdite = 1;
      }
      else if (res == 1) {
        showWindow(WND_ONLINE_MENU);
      }
    } else if (wnd.ID == WND_ERR_YCR) {
      return;
    }
    
    // WND_NADO_REG and WND_XOTITE_SINX are checked after the chain above, which matches neither of
    // them.
    if (wnd.ID == WND_NADO_REG)
    {
      if (res == 0) showWindow(WND_ONLINE_MENU);
    }
    if (wnd.ID == WND_XOTITE_SINX)
    {
      // Result 0 starts a second sync that ends in WND_ERR_YCR; any other result returns to
      // WND_ONLINE_MENU.
      if (res == 0) {
        this.synchronizeStep = 0;
        this.kudaPosleGdite = 2;
      }
      else {
        showWindow(WND_ONLINE_MENU);
      }
    }
  }
  


  private void toOnlineMenu()
  {
    showWindow(WND_ONLINE_MENU);
  }
  
  /** Empty here: opening the online profile does nothing. */
  private void toOnlineProf() {}
}
