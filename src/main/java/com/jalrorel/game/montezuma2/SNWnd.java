/*
 * Shows an award window with a title, award icon, wrapped description and social-network buttons.
 * The constructor widens the window in frameW steps until the buttons fit, narrows it if it
 * exceeds the screen, and grows the height in frameH steps to fit the text, icon and buttons. It
 * then centres the window and places the buttons.
 */
package com.jalrorel.game.montezuma2;

public class SNWnd extends Window {

    private int infoW;
    private int awardNom;
    private int nazY;
    private int infoY;
    private int iconX, iconY;

    public SNWnd(GameScreen p, int width, int height, int awardNom, int returnCode) {
        super(p, width, height, StringManager.getProperty("T502"), null, 0, returnCode);

        this.awardNom = awardNom;

        // Width grows in whole frame steps so the frame tiles stay aligned, then shrinks back if
        // it is wider than the screen.
        int w = SocialNetworks.getButtonsW();
        while (w > Width) Width += frameW;

        if (Width > p.getWidth()) {
            while (Width > p.getWidth()) Width -= frameW;
        }

        infoW = Width - frameW;

        // Each award owns two consecutive strings. For example, awardNom 3 gives title T131 and
        // description T132.
        int nom = 125 + (awardNom << 1);

        int h = Loader.getBlockTextHeight(StringManager.getProperty("T" + (nom + 1)), 4 , (Width >> 1), y, 1, infoW, 0);
        h++;
        // The count from getBlockTextHeight plus one spare line is turned into pixels using the
        // font-4 line height.
        h *= Game.imgFnt[4].getHeight();


        int[][] r = Loader.getAnimationRect(1, awardNom + 8);
        int btnY = SocialNetworks.getButtonHeight(0) + (SocialNetworks.getButtonHeight(0) >> 1);
        h += Game.imgFnt[dConst.var(88)].getHeight()
             + r[0][3] + btnY + frameH;
        while (h > Height) Height += frameH;


        x = (p.getWidth() - Width) >> 1;
        y = (p.getHeight() - Height) >> 1;

        // Button placement uses the centred window position and a y of Height - btnY.
        SocialNetworks.ustanKnopXY(x, y, x, Height - btnY);

        nazY = frameH;
        iconX = (Width - r[0][2]) >> 1;
        iconY = nazY + Game.imgFnt[dConst.var(88)].getHeight() + (Game.imgFnt[4].getHeight() >> 1);
        infoY = iconY + r[0][3] + (Game.imgFnt[4].getHeight() >> 1);
    }

    /**
     * Has no per-frame behaviour; the window only draws.
     */
    public void process() {
    }

    public void paintUI() {
        Game.imgFnt[dConst.var(88)].drawString(StringManager.getProperty("T" + (125 + (awardNom << 1))), (Width >> 1), nazY, 17);
        Loader.drawAnimation(1, awardNom + 8, iconX, iconY);
        Loader.drawBlockText(StringManager.getProperty("T" + (125 + (awardNom << 1) + 1)), 4 , (Width >> 1), infoY, 17, infoW, 0);
        SocialNetworks.draw(Game.getGraphics());
    }
}
