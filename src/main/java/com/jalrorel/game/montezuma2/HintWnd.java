/*
 * Builds a hint window that points at the target (tX, tY). It finds the screen quadrant holding
 * the target, places the window diagonally beyond the arrow on the side nearer the centre, then
 * clamps it to the screen. paintUI draws the wrapped text and optional icon. paintUI_konec draws
 * the arrow, bobbing with the frame that process counts. Taps on particular rects of the quest and
 * town screens close the hint directly.
 */
package com.jalrorel.game.montezuma2;

public class HintWnd
  extends Window
{
  private int arrow;
  private int arrowH;
  private int arrowW;
  private int arrowX;
  private int arrowY;
  private int frame;
  private int icon;
  private int iconH;
  private int iconW;
  private int quad;
  private int textH;
  
  public HintWnd(GameScreen p, int tX, int tY, int w, int h, int txtID, int arrow, int icon, int[] buttons_names, int[] buttons_id, int wndId)
  {
    super(p, w, h, null, StringManager.getProperty("T" + txtID), 1, wndId);
    
    this.frame = 0;
    this.scenePict = -1;
    this.arrow = arrow;
    int[] rect = Loader.getAnimationRect(arrow, 0)[0];
    this.arrowW = rect[2];
    this.arrowH = rect[3];
    this.icon = icon;
    int width = p.getWidth();int height = p.getHeight();
    // Quadrants run clockwise from the top-left: 0 top-left, 1 top-right, 2 bottom-right, 3
    // bottom-left; a target at (100, 500) on a 480×800 screen is quad 3.
    if (tX < width / 2) {
      if (tY < height / 2) {
        this.quad = 0;
      }
      else {
        this.quad = 3;
      }
      
    } else if (tY < height / 2) {
      this.quad = 1;
    }
    else {
      this.quad = 2;
    }
    
    this.textH = getContentHeight();
    // Raises h to fit the text plus one and a half frame heights before it goes to
    // Loader.getFrameHeight.
    if (h < this.textH + this.frameH + this.frameH / 2) {
      h = this.textH + this.frameH + this.frameH / 2;
    }
    this.Height = Loader.getFrameHeight(h, p.getHeight(), this.style);
    if (icon >= 0) {
      rect = Loader.getAnimationRect(icon, 0)[0];
      this.iconW = rect[2];
      this.iconH = rect[3];
      // With an icon, the height grows one frame at a time until at least half a frame of space is
      // left below the text and icon.
      while (this.Height - this.frameH - (this.textH + this.iconH) < this.frameH >> 1) {
        this.Height += this.frameH;
      }
    }
    
    // The arrow overlaps the window edge by twice setting 94. In quad 0 the window sits below and
    // right of the target, with the arrow at its top-left corner.
    int overlap = dConst.var(94) << 1;
    if (this.quad == 0) {
      this.x = (tX + this.arrowW);
      this.y = (tY + this.arrowH);
      this.arrowX = (-this.arrowW + overlap);
      this.arrowY = (-this.arrowH + overlap);
    }
    if (this.quad == 1) {
      this.x = (tX - this.arrowW - this.Width);
      this.y = (tY + this.arrowH);
      this.arrowX = (this.Width - overlap);
      this.arrowY = (-this.arrowH + overlap);
    }
    if (this.quad == 2) {
      this.x = (tX - this.arrowW - this.Width);
      this.y = (tY - this.arrowH - this.Height);
      this.arrowX = (this.Width - overlap);
      this.arrowY = (this.Height - overlap);
    }
    if (this.quad == 3) {
      this.x = (tX + this.arrowW);
      this.y = (tY - this.arrowH - this.Height);
      this.arrowX = (-this.arrowW + overlap);
      this.arrowY = (this.Height - overlap);
    }
    // Clamping moves the window onto the screen and moves arrowX by the opposite amount, so the
    // arrow keeps its screen position; x = -20 with arrowX = -30 becomes x = 0 with arrowX = -50.
    if (this.x < 0) {
      this.arrowX += this.x;
      this.x = 0;
    } else if (this.x + this.Width > width) {
      int delta = this.x + this.Width - width;
      this.arrowX += delta;
      this.x -= delta;
    }
    if (this.y < 0) {
      this.arrowY += this.y;
      this.y = 0;
    } else if (this.y + this.Height > height) {
      int delta = this.y + this.Height - height;
      this.arrowY += delta;
      this.y -= delta;
    }
    
    if ((buttons_names != null) && (buttons_id != null)) {
      int padding = getButtonsParam()[3];
      int width_btn = getMaxButtonWidth(buttons_names);
      int distX = dConst.var(36);
      // Buttons start half the block width left of centre and are spaced width_btn plus setting 36
      // apart.
      int dx = -(getButtonBlockWidth(buttons_names) >> 1);
      this.kolvoKnop = buttons_names.length;
      for (int i = 0; i < buttons_names.length; i++) {
        int id2 = buttons_id == null ? -1 : buttons_id[i];
        addButton(dx, this.frameH, width_btn, padding, buttons_names[i], id2, 0, 0, 33);
        




        dx += width_btn + distX;
      }
      
      int maxH = Loader.getBlockTextHeight(this.text, 4, Width >> 1, tY, 1, Width - this.frameW, 0) * Game.imgFnt[4].getHeight();
      // The text is centred in the height left after the icon and the button frame; Height 300,
      // maxH 100, iconH 0 and frameH 40 give textY 80.
      this.textY = (this.Height - maxH - this.iconH - this.frameH >> 1);
    } else {
      int maxH = Loader.getBlockTextHeight(this.text, 4, Width >> 1, tY, 1, Width - this.frameW, 0) * Game.imgFnt[4].getHeight();
      this.textY = (this.Height - maxH - this.iconH >> 1);
    }
  }
  
  public HintWnd(GameScreen p, int tX, int tY, int w, int h, int txtID, int arrow, int wndId) {
    // Version with no icon and a single button, named 104, with result 0.
    this(p, tX, tY, w, h, txtID, arrow, -1, new int[] { 104 }, new int[] { 0 }, wndId);
  }
  
  protected int getContentHeight()
  {
    // Block text height from Loader multiplied by the font 4 line height.
    return Loader.getBlockTextHeight(this.text, 4, Width >> 1, this.y, 1, Width - this.frameW, 0) * Game.imgFnt[4].getHeight();
  }
  

  public void paintUI()
  {
    Loader.drawBlockText(this.text, 4, Width >> 1, this.textY, 1, Width - this.frameW, 0);
    if (this.icon >= 0)
      Loader.drawAnimation(this.icon, 1, Width - this.iconW >> 1, this.textY + this.textH);
  }
  

  public void paintUI_konec()
  {
    boolean showArrow = true;
    // Match3 lesson 24 shows no arrow.
    if ((this.p instanceof Match3)) {
      if (((Match3)this.p).currentLesson == 24)
        showArrow = false;
    }
    if (showArrow) {
      // The arrow moves setting 94 times the sin table value divided by 1024. Quads 1 and 3 flip
      // the y sign so the arrow moves along their own diagonal.
      int deltaX = dConst.var(94) * dConst.sin[(this.frame % dConst.sin.length)] / 1024;
      if ((this.quad != 0) && (this.quad != 2)) {
        Loader.drawAnimation(this.arrow, this.quad + 1, this.arrowX + deltaX, this.arrowY - deltaX);
      }
      else {
        Loader.drawAnimation(this.arrow, this.quad + 1, this.arrowX + deltaX, this.arrowY + deltaX);
      }
    }
  }
  
  public void process() { this.frame += 1; }
  
  public void pointerReleased(int tX, int tY)
  {
    // On scenes 110, 111 and 114, a tap on the given quest or town rect ends the hint with the
    // scene number as result; any other tap is passed to Window.
    if ((this.scenePict == 110) && (Loader.downTouch(Game.quest.touch, tX, tY) == 1))
    {
      modalResult(110); } else if ((this.scenePict == 111) && (Loader.downTouch(Game.town.touch, tX, tY) == 8))
    {
      modalResult(111); } else if ((this.scenePict == 114) && (Loader.downTouch(Game.town.touch, tX, tY) == 8))
    {
      modalResult(114);
    } else
      super.pointerReleased(tX, tY);
  }
}
