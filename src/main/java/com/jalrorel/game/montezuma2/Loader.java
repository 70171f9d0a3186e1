/*
 * Reads a packed binary resource made of offset tables, and draws what it describes onto the
 * shared Graphics g: sprites, mosaics, multi-layer animations, menu screens, word-wrapped text,
 * nine-slice frames and buttons. It also keeps a scrolling camera offset. init must run first,
 * because it loads the byte array, the image set and the eight offset tables in ptr that every
 * other reader walks. All readers move one cursor, index, through data, and each saves and
 * restores it so that nested calls such as drawMosaic into drawCollection leave the caller's
 * position intact. Several methods return or fill shared scratch arrays (inter, downBox,
 * textParam, buttonParams), so their contents change on the next call.
 */
package com.jalrorel.game.montezuma2;

import java.io.DataInputStream;
import java.io.IOException;

public final class Loader {
    /**
     * Depth of the clip stack in clipRect; canvasClip pushes and canvasRestore pops, so calls must
     * pair, and more than four nested clips would index past the four rows.
     */
    private static int clipPtr;
    private static int[][] clipRect;
    private static final int FOCUS_ALIGN = 0;
    public static final int FOCUS_CENTER = 0;
    public static final int FOCUS_LEFT = 1;
    public static final int FOCUS_RIGHT = 2;
    /**
     * Size of the box the camera keeps centred around the focus point; calcVelocity subtracts it
     * from the screen size before halving.
     */
    private static int focusHeight;
    private static int focusNewX;
    private static int focusNewY;
    /**
     * Per-call step by which focusX and focusY ease towards focusNewX and focusNewY; zero makes
     * setFocus jump at once.
     */
    private static int focusSlow;
    private static int focusType;
    private static int focusWidth;
    private static int focusX;
    private static int focusY;
    /**
     * Target of every draw call here; it must be set before any drawing method runs.
     */
    public static Graphics g;
    public static int[][] getMosaicPos;
    /**
     * Level size in pixels, together with widthLevel, read from table 5 by init in MODE_GAME and
     * used by calcVelocity to limit scrolling.
     */
    public static int heightLevel;
    private static int[] inter;
    /**
     * When true, drawMosaic allocates a fresh getMosaicPos array with one [x, y] row per mosaic
     * entry.
     */
    public static boolean isGetMosaicPos;
    /**
     * Bottom cut line for collection drawing: zero disables it, otherwise items starting at or
     * below this y are skipped and items crossing it are shortened.
     */
    public static int isCut;
    /**
     * Set when drawItemMenu switches to a new item so that the ten key bytes of that item are read
     * once.
     */
    private static boolean isKey = true;
    /**
     * Animation id per frame style (0 to 3) used by drawFrame and drawButton; -1 means no style,
     * which makes getFrameParam return null and drawFrame draw nothing.
     */
    public static int[] animFrame = new int[]{-1, -1, -1, -1};
    private static int lastItem = -1;
    /**
     * Ten bytes from the end of the current menu item block; drawItemMenu uses key[8] and key[9]
     * as a pending menu switch and its countdown.
     */
    public static int[] key = new int[10];
    /**
     * Reused touch square [left, top, right, bottom] filled by getTouchRect.
     */
    private static int[] downBox;
    private static int prevN;
    /**
     * Level objects held back by drawLevel, as rows of animation id, screen x, screen y and
     * cadrAnim slot; prevN counts the filled rows.
     */
    private static int[][] prev_layer;
    /**
     * Scratch rectangle filled by downTouch before each intersect call.
     */
    private static int[] r;
    /**
     * Button metrics: left cap width, right cap width, middle tile step and height;
     * updateButtonParams fills them, and the starting tens stand until then.
     */
    private static int[] buttonParams;
    /**
     * Per frame style: tile width, tile height, and the top and height of layer 1 in frame 16, all
     * filled by setFrameStyle.
     */
    private static int[][] frameParam;
    /**
     * Camera offset subtracted from level coordinates when drawing; calcVelocity sets it and may
     * leave it negative to centre a small level.
     */
    public static int velocityX;
    public static int velocityY;
    public static int widthLevel;
    private static int newSlowDirect;
    private static int currentSlowDirect;
    private static final int STEP_DIRECT = 0;
    /**
     * Size of the buffer readData allocates; longer resources are cut, so every offset in the
     * tables must stay below it.
     */
    private static final int MAX_BYTE = 12000;
    /**
     * Eight offset tables into data, as the readers below use them: 0 collections of 9-byte items,
     * 1 mosaics, 2 animations, 4 menu or level blocks, 5 level size, 6 walls.
     */
    public static int[][] ptr;
    private static byte[] data;
    /**
     * Read cursor into data, advanced by getByte and getInt and shared by every reader.
     */
    private static int index;
    /**
     * Current frame per slot, indexed by level object in drawLevel and by animation number in
     * drawItemMenu; both share the 16 slots, and init and a menu item change reset them to 0.
     */
    private static int[] cadrAnim;
    /**
     * Reused record for one menu text entry; drawItemMenu refills it per entry and hands the same
     * array to onDrawMenuText.
     */
    private static int[] textParam;

    static {
        // Eight tables, matching the eight counts init reads from the header.
        ptr = new int[8][];
        cadrAnim = new int[16];
        textParam = new int[16];

        frameParam = new int[4][4];
        // Until a frame style is set, buttons use 10-pixel caps and tiles.
        buttonParams = new int[]{10, 10, 10, 10};
        clipRect = new int[4][4];
        prev_layer = new int[4][4];
        prevN = 0;
        downBox = new int[]{0, 0, 0, 0};
        r = new int[]{0, 0, 0, 0};
        inter = new int[]{0, 0, 0, 0};
    }

    /**
     * Loads with variant -1, so the normal image set of the mode is used.
     */
    public static void init(String fileName, int mode) {
        init(fileName, mode, -1);
    }

    public static void init(String fileName, int mode, int variant) {
        // Frame styles belong to the previous resource, so they are cleared before the new data is
        // read.
        animFrame[0] = -1;
        animFrame[1] = -1;
        animFrame[2] = -1;
        animFrame[3] = -1;
        // The cursor starts at 0, and the first byte of the file is skipped.
        data = readData(fileName);
        index = 0;
        getByte();
        Game.mode = mode;
        // The image slot array is kept across loads so loadImg can reuse images already in memory;
        // 11 slots cover ids 0 to 10.
        if (Game.Img == null) {
            Game.Img = new Image[11];
        }

        // A header byte gives how many bytes follow before the pointer tables, and they are
        // skipped.
        int headerSkip = getByte();
        index += headerSkip;
        // Menu mode with variant 1 takes its image list from extImages instead of images; loadImg
        // then loads the listed ids.
        if (mode == Game.MODE_MENU && variant == 1) {
            Game.imgName = Game.extImages[mode];
        } else {
            Game.imgName = Game.images[mode];
        }

        loadImg(Game.imgName);

        // pointer tables: a byte count followed by 16-bit offsets
        for (int table = 0; table < ptr.length; ++table) {
            // A table holds at most 255 entries, since its count is one byte, and each offset is
            // at most 65535.
            ptr[table] = new int[getByte()];

            for (int entry = 0; entry < ptr[table].length; ++entry) {
                ptr[table][entry] = getInt();
            }
        }

        if (Game.mode == Game.MODE_GAME) {
            // In MODE_GAME the level size sits at the start of table 5: width, then height, each
            // 16-bit.
            index = ptr[5][0];
            // Only MODE_GAME reads these, so other modes keep widthLevel and heightLevel from
            // earlier loads.
            widthLevel = getInt();
            heightLevel = getInt();
        }

        // Animation frames restart for every loaded resource.
        for (int i = 0; i < cadrAnim.length; ++i) {
            cadrAnim[i] = 0;
        }
    }

    /**
     * Drops the image slots and the data bytes; any reader called after this and before init would
     * fail on the null data.
     */
    public static void clear() {
        Game.Img = null;
        data = null;
        System.gc();
    }

    /**
     * Makes the image slots match imageIds: ids of -1 are skipped, and every other listed id is
     * loaded from /img/ if its slot is empty.
     */
    public static void loadImg(int[] imageIds) {
        int i;
        // Without image caching, slots not named in imageIds are released first; used marks named
        // slots with -1 and leaves the rest at 0.
        if (!Game.isCacheImg) {
            int count = Game.Img.length;
            int[] used = new int[count];

            for (i = 0; i < imageIds.length; ++i) {
                // Negative ids are skipped, so -1 entries mark nothing.
                if (imageIds[i] >= 0) {
                    used[imageIds[i]] = -1;
                }
            }

            // release images not needed by the new set
            for (i = 0; i < count; ++i) {
                if (used[i] == 0) {
                    Game.Img[i] = null;
                }
            }

            System.gc();
        }

        for (i = 0; i < imageIds.length; ++i) {
            if (imageIds[i] != -1 && Game.Img[imageIds[i]] == null) {
                try {
                    // The id becomes a letter file name: id 0 gives /img/a.png, and id 2 gives
                    // /img/c.png.
                    String path = "/img/" + (char) (imageIds[i] + 97) + ".png";
                    Game.Img[imageIds[i]] = Image.createImage(path);
                } catch (Exception e) {
                    // A failed load leaves the slot null, and the draw methods skip collections
                    // whose image is null.
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Returns a buffer of exactly MAX_BYTE bytes, not of the resource length.
     */
    public static byte[] readData(String fileName) {
        byte[] buffer = new byte[MAX_BYTE];
        DataInputStream stream = null;

        try {
            stream = new DataInputStream(Platform.getResourceAsStream(fileName));
            // A resource shorter than the buffer makes readFully throw EOFException after copying
            // what it read; the first catch absorbs it, so those bytes stay and the rest of the
            // buffer stays zero.
            stream.readFully(buffer);
            stream.close();
        } catch (Exception e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException closeError) {
                }
            }
        } catch (Throwable e) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException closeError) {
                }
            }
            throw e;
        }

        return buffer;
    }

    /**
     * Bytes are read unsigned, 0 to 255.
     */
    private static int getByte() {
        return data[index++] & 255;
    }

    // big-endian unsigned 16-bit value
    private static int getInt() {
        // The high byte comes first: bytes 0x01 0x2C give 300.
        return (getByte() << 8) + getByte();
    }

    /**
     * Reads a 7-byte placement record (an id byte, an align byte, a 16-bit height, then x and y)
     * and returns [id, x, y].
     */
    private static int[] getData() {
        int[] result = new int[3];
        result[0] = getByte();
        int alignBottom = getByte();
        int height = getInt();
        result[1] = getInt();
        result[2] = getInt();
        // Align 1 measures y from the screen bottom: with Height 480, height 40 and y 10 the
        // result is 430, so the element's bottom edge sits 10 pixels above the screen bottom.
        if (alignBottom == 1) {
            result[2] = GameView.Height - height - result[2];
        }

        return result;
    }

    /**
     * Saves the current clip on the stack before narrowing it, so canvasRestore can put it back.
     */
    public static final void canvasClip(int x, int y, int width, int height) {
        clipRect[clipPtr][0] = g.getClipX();
        clipRect[clipPtr][1] = g.getClipY();
        clipRect[clipPtr][2] = g.getClipWidth();
        clipRect[clipPtr][3] = g.getClipHeight();
        ++clipPtr;
        g.setClip(x, y, width, height);
    }

    public static final void canvasRestore() {
        // Pops the last saved clip, so each call must follow a matching canvasClip.
        --clipPtr;
        g.setClip(clipRect[clipPtr][0], clipRect[clipPtr][1], clipRect[clipPtr][2], clipRect[clipPtr][3]);
    }

    /**
     * Draws the item at its full stored size.
     */
    public static void drawCollection(int collection, int item, int x, int y) {
        drawCollection(collection, item, x, y, -1, -1);
    }

    /**
     * Draws one item of a collection at (x, y), with the item's record giving the source rectangle
     * in the collection's image. A non-negative maxWidth can only narrow the width; a non-negative
     * forcedHeight replaces the height.
     */
    public static void drawCollection(int collection, int item, int x, int y, int maxWidth, int forcedHeight) {
        int savedIndex = index;
        index = ptr[0][collection];
        // Items are 9 bytes: one skipped byte, then source x, source y, width and height as 16-bit
        // values; item 3 starts 27 bytes into the collection.
        index += item * 9;
        getByte();
        int srcX = getInt();
        int srcY = getInt();
        int width = getInt();
        int height = getInt();
        if (maxWidth >= 0 && maxWidth < width) {
            width = maxWidth;
        }

        if (forcedHeight >= 0) {
            height = forcedHeight;
        }

        // The cursor is restored before drawing so that callers walking their own records, such as
        // drawMosaic, continue where they were.
        index = savedIndex;
        // Items wholly left of, above, right of or below the screen are skipped.
        if (x + width >= 0 && y + height >= 0 && x <= GameView.Width && y <= GameView.Height) {
            if (isCut != 0) {
                if (y >= isCut) {
                    return;
                }

                // Example: with isCut 200, an item at y 180 with height 50 is drawn 20 pixels
                // tall.
                if (y + height > isCut) {
                    height = isCut - y;
                }
            }

            // imgName maps each collection to its image slot; a negative slot or an image that
            // failed to load draws nothing.
            int image = Game.imgName[collection];
            if (image >= 0 && Game.Img[image] != null) {
                // The part below the screen bottom is cut off the source height: y 460, height 40
                // and Height 480 give overflow 20 and a 20-pixel draw.
                int overflow = y + height - GameView.Height;
                if (overflow > 0) {
                    g.drawRegion(Game.Img[image], srcX, srcY, width, height - overflow, 0, x, y, 0);
                } else {
                    g.drawRegion(Game.Img[image], srcX, srcY, width, height, 0, x, y, 0);
                }
            }

        } else {
            index = savedIndex;
        }
    }

    /**
     * Same record reading, culling and cutting as drawCollection, but hands scale to
     * drawRegionWithScale; culling and cutting use the unscaled width and height.
     */
    public static void drawCollectionWithScale(int collection, int item, int x, int y, int maxWidth, int forcedHeight, int scale) {
        int savedIndex = index;
        index = ptr[0][collection];
        index += item * 9;
        getByte();
        int srcX = getInt();
        int srcY = getInt();
        int width = getInt();
        int height = getInt();
        if (maxWidth >= 0 && maxWidth < width) {
            width = maxWidth;
        }

        if (forcedHeight >= 0) {
            height = forcedHeight;
        }

        index = savedIndex;
        if (x + width >= 0 && y + height >= 0 && x <= GameView.Width && y <= GameView.Height) {
            if (isCut != 0) {
                if (y >= isCut) {
                    return;
                }

                if (y + height > isCut) {
                    height = isCut - y;
                }
            }

            int image = Game.imgName[collection];
            if (image >= 0 && Game.Img[image] != null) {
                int overflow = y + height - GameView.Height;
                if (overflow > 0) {
                    g.drawRegionWithScale(Game.Img[image], srcX, srcY, width, height - overflow, 0, x, y, 0, scale);
                } else {
                    g.drawRegionWithScale(Game.Img[image], srcX, srcY, width, height, 0, x, y, 0, scale);
                }
            }
        } else {
            index = savedIndex;
        }
    }

    /**
     * Draws every entry of a mosaic: a count byte, then per entry a collection byte and a 16-bit
     * item, x and y, with the offsets added to (x, y).
     */
    public static void drawMosaic(int mosaic, int x, int y) {
        int savedIndex = index;
        index = ptr[1][mosaic];
        int count = getByte();
        if (isGetMosaicPos) {
            getMosaicPos = new int[count][2];
        }

        for (int i = 0; i < count; ++i) {
            // Java evaluates arguments left to right, so the four reads take collection, item, x
            // and y in record order; drawCollection restores the cursor, so the next entry
            // follows.
            drawCollection(getByte(), getInt(), getInt() + x, getInt() + y);
        }

        index = savedIndex;
    }

    /**
     * Draws all layers at full size and returns the next frame.
     */
    public static int drawAnimation(int animId, int frame, int x, int y) {
        return drawAnimation(animId, frame, x, y, -1, -1, -1);
    }

    public static int drawAnimationWithScale(int animId, int frame, int x, int y, int scale) {
        return drawAnimationWithScale(animId, frame, x, y, -1, -1, -1, scale);
    }

    /**
     * Draws every layer of the frame at (x, y) itself, ignoring the stored layer offsets.
     */
    public static int drawAnimationTopLeft(int animId, int frame, int x, int y) {
        return drawAnimationTopLeft(animId, frame, x, y, -1, -1, -1);
    }

    /**
     * Draws one frame of an animation at (x, y) and returns the frame to show next, which is 0
     * after the last; a frame past the end is drawn as frame 0. maxWidth and forcedHeight pass to
     * every layer's drawCollection, and layers limits or hides layers.
     */
    public static int drawAnimation(int animId, int frame, int x, int y, int maxWidth, int forcedHeight, int layers) {

        // For STAGE 12 with a screen taller than 600, these pairs of animation id and mode are not
        // drawn, and 0 is returned.
        if (dConst.STAGE == 12 && GameView.Height > 600 && (animId == 11 && Game.mode == Game.MODE_MENU || animId == 4 && Game.mode == Game.MODE_RECORDS || animId == 4 && Game.mode == Game.MODE_AWARDS || animId == 6 && Game.mode == Game.MODE_MAP || animId == 14 && Game.mode == Game.MODE_GAME)) {
            return 0;
        } else {
            // ids above 1000 replace the last layer with a globe, above 2000 with arrows
            boolean globus = false;
            boolean strelki = false;
            // Example: id 1005 draws animation 5 with its last layer's item taken from globusID;
            // id 2005 draws animation 5 with its last layer's item and position taken from
            // strelkiID and strelkiPos.
            if (animId > 2000) {
                animId -= 2000;
                strelki = true;
            } else if (animId > 1000) {
                animId -= 1000;
                globus = true;
            }

            int savedIndex = index;
            index = ptr[2][animId];
            int frameCount = getByte();
            if (frame >= frameCount) {
                frame = 0;
            }

            // Animation layout: a frame count byte, one byte not read here, three bytes per frame
            // (a 16-bit first layer number, then a layer count), then 7-byte layer records; offset
            // points at this frame's entry.
            int offset = index + frame * 3 + 1;
            int layerCount = data[offset + 2];
            // A non-negative layers value smaller than the frame's layer count draws only that
            // many leading layers.
            if (layers >= 0 && layers != -1 && layers < layerCount) {
                layerCount = layers;
            }

            // Layer records start after the frame table: with 4 frames and first layer 3 they
            // start at the table offset plus 2 + 12 + 21 = 35.
            index = ptr[2][animId] + 2 + frameCount * 3 + (((data[offset] & 255) << 8) + (data[offset + 1] & 255)) * 7;

            for (int layer = 0; layer < layerCount; ++layer) {
                int collection = getByte();
                int item = getInt();
                int itemX = getInt() + x;
                int itemY = getInt() + y;
                // The substitute item is indexed by frame, so globusID and strelkiID need an entry
                // for each frame of the animation.
                if (globus && layer == layerCount - 1) {
                    item = dConst.globusID[frame];
                }

                if (strelki && layer == layerCount - 1) {
                    item = dConst.strelkiID[frame];
                    itemX = dConst.strelkiPos[0] + x;
                    itemY = dConst.strelkiPos[1] + y;
                }

                // a value below -1 hides the layer with that number
                if (layers >= -1 || layer != -layers) {
                    drawCollection(collection, item, itemX, itemY, maxWidth, forcedHeight);
                }
            }

            index = savedIndex;
            // Example with 4 frames: frame 1 returns 2, and frame 3 returns 0.
            return frameCount - 1 <= frame ? 0 : frame + 1;
        }
    }

    /**
     * Scaled form of drawAnimation: layer offsets are multiplied by scale / 10, so 10 keeps them
     * and 15 turns an offset of 40 into 60; the strelki position is added unscaled.
     */
    public static int drawAnimationWithScale(int animId, int frame, int x, int y, int maxWidth, int forcedHeight, int layers, int scale) {
        if (dConst.STAGE == 12 && GameView.Height > 600 && (animId == 11 && Game.mode == Game.MODE_MENU || animId == 4 && Game.mode == Game.MODE_RECORDS || animId == 4 && Game.mode == Game.MODE_AWARDS || animId == 6 && Game.mode == Game.MODE_MAP || animId == 14 && Game.mode == Game.MODE_GAME)) {
            return 0;
        } else {
            boolean globus = false;
            boolean strelki = false;
            if (animId > 2000) {
                animId -= 2000;
                strelki = true;
            } else if (animId > 1000) {
                animId -= 1000;
                globus = true;
            }

            int savedIndex = index;

            int frameCount;
            try {
                index = ptr[2][animId];
                frameCount = getByte();
                if (frame >= frameCount) {
                    frame = 0;
                }

                int offset = index + frame * 3 + 1;
                byte layerCount = data[offset + 2];
                // Here layers is only a count: -1, or a value at least the layer count, draws all
                // layers, and any other value from 0 up draws that many leading layers.
                if (layers == -1 || layers >= layerCount) {
                    layers = layerCount;
                }

                index = ptr[2][animId] + 2 + frameCount * 3 + (((data[offset] & 255) << 8) + (data[offset + 1] & 255)) * 7;

                for (int layer = 0; layer < layers; ++layer) {
                    int collection = getByte();
                    int item = getInt();
                    int itemX = getInt() * scale / 10 + x;
                    int itemY = getInt() * scale / 10 + y;
                    if (globus && layer == layers - 1) {
                        item = dConst.globusID[frame];
                    }

                    if (strelki && layer == layers - 1) {
                        item = dConst.strelkiID[frame];
                        itemX = dConst.strelkiPos[0] + x;
                        itemY = dConst.strelkiPos[1] + y;
                    }

                    drawCollectionWithScale(collection, item, itemX, itemY, maxWidth, forcedHeight, scale);
                }

                index = savedIndex;
            } catch (Throwable e) {
                index = savedIndex;
                return 0;
            }

            return frameCount - 1 <= frame ? 0 : frame + 1;
        }
    }

    /**
     * Draws each layer of the frame with its collection item placed at (x, y), and returns the
     * next frame like drawAnimation.
     */
    public static int drawAnimationTopLeft(int animId, int frame, int x, int y, int maxWidth, int forcedHeight, int layers) {
        int savedIndex = index;
        index = ptr[2][animId];
        int frameCount = getByte();
        if (frame >= frameCount) {
            frame = 0;
        }

        int offset = index + frame * 3 + 1;
        byte layerCount = data[offset + 2];
        if (layers == -1 || layers >= layerCount) {
            layers = layerCount;
        }

        index = ptr[2][animId] + 2 + frameCount * 3 + (((data[offset] & 255) << 8) + (data[offset + 1] & 255)) * 7;

        // layer offsets are skipped, every layer is drawn at the given point
        for (int layer = 0; layer < layers; ++layer) {
            int collection = getByte();
            int item = getInt();
            getInt();
            getInt();
            drawCollection(collection, item, x, y, maxWidth, forcedHeight);
        }

        index = savedIndex;
        return frameCount - 1 <= frame ? 0 : frame + 1;
    }

    /**
     * Draws a frame with its layers clipped to the given rectangle; the previous clip is pushed
     * before drawing and restored after.
     */
    public static int drawAnimationClip(int animId, int frame, int x, int y, int width, int height, int layers) {
        int savedIndex = index;
        index = ptr[2][animId];
        int frameCount = getByte();
        if (frame >= frameCount) {
            frame = 0;
        }

        int offset = index + frame * 3 + 1;
        byte layerCount = data[offset + 2];
        if (layers == -1 || layers >= layerCount) {
            layers = layerCount;
        }

        index = ptr[2][animId] + 2 + frameCount * 3 + (((data[offset] & 255) << 8) + (data[offset + 1] & 255)) * 7;
        canvasClip(x, y, width, height);

        for (int layer = 0; layer < layers; ++layer) {
            int collection = getByte();
            int item = getInt();
            drawCollection(collection, item, getInt() + x, getInt() + y, -1, -1);
        }

        canvasRestore();
        index = savedIndex;
        return frameCount - 1 <= frame ? 0 : frame + 1;
    }

    // '^' starts a new paragraph, '|' marks a break point, '~' a break point shown as '-'
    public static int drawBlockText(String text, int fontId, int x, int y, int anchor, int maxWidth, int lineSpacing) {
        // Draws text word-wrapped to maxWidth from (x, y), placing each line lineSpacing plus font
        // height plus baseline below the last, and returns the number of lines drawn.
        ImageFont font = Game.imgFnt[fontId];
        // When the font is not an image font, each paragraph is taken as one word: lines break at
        // '^', and a paragraph too wide is cut by the mark and character rules below rather than
        // at spaces.
        boolean wholeLines = !Game.IMAGE_FONT;
        int textWidth = font.stringWidth(text);
        int lastWord = 0;
        // Text that fits and has none of the marks is drawn as one line and counts 1; in
        // image-font mode, text wider than maxWidth with no space and no marks also takes that
        // path.
        if (textWidth >= maxWidth && (text.indexOf(" ", 0) != -1 || wholeLines) || text.indexOf('^', 0) != -1 || text.indexOf('~', 0) != -1 || text.indexOf('|', 0) != -1) {
            String[] paragraphs = StringManager.SplitValue(text, '^');
            int paragraph = 0;
            int lineCount = 0;
            int offsetY = 0;
            while (paragraph < paragraphs.length) {
                String line = paragraphs[paragraph];
                int start = 0;
                int lineWidth = 0;
                String current = "";
                // Each pass takes the next space-separated word; current holds the line being
                // built and lineWidth its width.
                while (lastWord != 1) {
                    int end = line.indexOf(' ', start);
                    if (wholeLines) {
                        end = -1;
                    }

                    if (end == -1) {
                        end = line.length();
                        lastWord = 1;
                    }

                    String word = line.substring(start, end);
                    int newWidth;
                    if (lineWidth == 0) {
                        newWidth = lineWidth + font.stringWidth(word);
                    } else {
                        newWidth = lineWidth + font.stringWidth(" " + word);
                    }

                    // A word that fits is appended, with a space unless the line is empty; the
                    // line is drawn only once the paragraph's last word is placed.
                    if (newWidth <= maxWidth) {
                        if (lineWidth == 0) {
                            word = current + word;
                        } else {
                            word = current + " " + word;
                        }

                        if (lastWord == 1) {
                            // A trailing backquote marks a '~' break and is drawn as a hyphen.
                            if (word.endsWith("`")) {
                                word = word.substring(0, word.length() - 1) + "-";
                            }

                            lineCount++;
                            font.drawString(word, x, y + offsetY, anchor);
                            offsetY += lineSpacing + (font.getHeight() + font.baseline);
                            lineWidth = newWidth;
                        } else {
                            lineWidth = newWidth;
                        }
                    } else {
                        // The word does not fit, so the line built so far is drawn first and the
                        // word starts a new line.
                        if (font.stringWidth(current) > 0) {
                            if (current.endsWith("`")) {
                                current = current.substring(0, current.length() - 1) + "-";
                            }

                            lineCount++;
                            font.drawString(current, x, y + offsetY, anchor);
                            offsetY += lineSpacing + (font.getHeight() + font.baseline);
                        }

                        int wordWidth = font.stringWidth(word);
                        if (wordWidth > maxWidth) {
                            // A word wider than maxWidth on its own is cut, repeating until the
                            // piece fits: at its last '|' if any; else at its last '~', which is
                            // replaced in line by a backquote kept at the end of the piece; else
                            // by dropping one character from the end.
                            while (wordWidth > maxWidth) {
                                String part = line.substring(start, end);
                                // A piece starting with a mark left from an earlier cut skips that
                                // mark.
                                if (part.startsWith("~") || part.startsWith("|")) {
                                    start++;
                                    part = line.substring(start, end);
                                }

                                if (part.lastIndexOf('|') != -1) {
                                    end = part.lastIndexOf('|') + start;
                                } else if (part.lastIndexOf('~') != -1) {
                                    int hyphen = part.lastIndexOf('~') + start;
                                    String head = line.substring(0, hyphen);
                                    end = hyphen + 1;
                                    line = head + "`" + line.substring(end);
                                } else {
                                    end--;
                                }

                                word = line.substring(start, end);
                                wordWidth = font.stringWidth(word);
                                // lastWord is cleared so the cut-off rest of the paragraph is
                                // still processed.
                                lastWord = 0;
                            }

                            // Stepping end back one makes the next start land on the first
                            // character after the piece: after the backquote for '~', on the mark
                            // itself for '|', and on the first dropped character otherwise.
                            end--;
                        }

                        // The word, whole or cut, becomes the new current line; it is drawn here
                        // only if it was the paragraph's last word and needed no cut.
                        lineWidth = font.stringWidth(word);
                        if (lastWord == 1) {
                            if (word.endsWith("`")) {
                                word = word.substring(0, word.length() - 1) + "-";
                            }

                            lineCount++;
                            font.drawString(word, x, y + offsetY, anchor);
                            offsetY += lineSpacing + (font.getHeight() + font.baseline);
                        }
                    }

                    // The next word starts after the separating space or break point.
                    start = end + 1;
                    current = word;
                }

                paragraph++;
                // lastWord is reset so the next paragraph runs its word loop.
                lastWord = 0;
            }

            return lineCount;
        }

        font.drawString(text, x, y, anchor);
        return 1;
    }

    /**
     * Runs the same wrapping as drawBlockText without drawing and returns a line count, not
     * pixels: 0 for null text and 1 for text that needs no wrapping.
     */
    public static int getBlockTextHeight(String text, int fontId, int x, int y, int anchor, int maxWidth, int lineSpacing) {
        if (text == null) {
            return 0;
        } else {
            ImageFont font = Game.imgFnt[fontId];
            boolean wholeLines = !Game.IMAGE_FONT;
            if (font.stringWidth(text) >= maxWidth && (text.indexOf(" ", 0) != -1 || wholeLines) || text.indexOf('^', 0) != -1 || text.indexOf('~', 0) != -1 || text.indexOf('|', 0) != -1) {
                String[] paragraphs = StringManager.SplitValue(text, '^');
                int lineCount = 0;

                for (int paragraph = 0; paragraph < paragraphs.length; ++paragraph) {
                    String line = paragraphs[paragraph];
                    String current = "";
                    int lastWord = 0;
                    int start = 0;
                    int lineWidth = 0;

                    while (lastWord != 1) {
                        int end = line.indexOf(' ', start);
                        if (wholeLines) {
                            end = -1;
                        }

                        if (end == -1) {
                            end = line.length();
                            lastWord = 1;
                        }

                        String word = line.substring(start, end);
                        int newWidth = lineWidth == 0 ? lineWidth + font.stringWidth(word) : lineWidth + font.stringWidth(" " + word);
                        if (newWidth <= maxWidth) {
                            if (lineWidth == 0) {
                                word = current + word;
                            } else {
                                word = current + " " + word;
                            }

                            if (lastWord == 1) {
                                if (word.endsWith("`")) {
                                    word = word.substring(0, word.length() - 1) + "-";
                                }

                                lineCount++;
                            }
                        } else {
                            // Counts the line that the overflowing word closes, matching the draw
                            // in drawBlockText.
                            if (font.stringWidth(current) > 0) {
                                lineCount++;
                            }

                            int wordWidth = font.stringWidth(word);
                            if (wordWidth > maxWidth) {
                                while (wordWidth > maxWidth) {
                                    String part = line.substring(start, end);
                                    if (part.startsWith("~") || part.startsWith("|")) {
                                        start++;
                                        part = line.substring(start, end);
                                    }

                                    if (part.lastIndexOf('|') != -1) {
                                        end = part.lastIndexOf('|') + start;
                                    } else if (part.lastIndexOf('~') != -1) {
                                        int hyphen = part.lastIndexOf('~') + start;
                                        String head = line.substring(0, hyphen);
                                        end = hyphen + 1;
                                        line = head + "`" + line.substring(end);
                                    } else {
                                        end--;
                                    }

                                    word = line.substring(start, end);
                                    wordWidth = font.stringWidth(word);
                                    lastWord = 0;
                                }

                                end--;
                            }

                            newWidth = font.stringWidth(word);
                            if (lastWord == 1) {
                                if (word.endsWith("`")) {
                                    word = word.substring(0, word.length() - 1) + "-";
                                }

                                lineCount++;
                            }
                        }

                        // Unlike drawBlockText, lineWidth is set here in both branches from
                        // newWidth, which the overflow branch has reset to the new word's width.
                        lineWidth = newWidth;
                        start = end + 1;
                        current = word;
                    }
                }

                return lineCount;
            }

            return 1;
        }
    }

    /**
     * Fills the whole screen with color inside a temporary full-screen clip, so a narrower clip
     * set by the caller does not limit the fill; the caller's clip is restored afterwards.
     */
    public static void drawBackground(int color) {
        g.setColor(color);
        canvasClip(0, 0, GameView.Width, GameView.Height);
        g.fillRect(0, 0, GameView.Width, GameView.Height);
        canvasRestore();
    }

    /**
     * Thin pass-throughs to g, so callers can draw without holding the Graphics object.
     */
    public static void setColor(int color) {
        g.setColor(color);
    }

    public static void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public static void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public static void drawImage(Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    public static void drawRGB(int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        g.drawRGB(rgb, offset, scanLength, x, y, width, height, processAlpha);
    }

    /**
     * Draws the level objects that drawLevel held back, advancing their frames in cadrAnim even
     * when drawLevel ran with freeze set.
     */
    public static void drawLevelPrev() {
        for (int i = 0; i < prevN; ++i) {
            cadrAnim[prev_layer[i][3]] = drawAnimation(prev_layer[i][0], cadrAnim[prev_layer[i][3]], prev_layer[i][1], prev_layer[i][2]);
        }

    }

    /**
     * Draws mosaic 0 as the level background shifted by the camera, then every object listed at
     * ptr[4][0]; freeze draws objects without advancing their frames.
     */
    public static void drawLevel(int level, boolean freeze) {
        int savedIndex = index;
        drawMosaic(0, -velocityX, -velocityY);
        index = ptr[4][0];
        int count = getByte();
        // The deferred list is rebuilt on each call, so drawLevelPrev only sees objects from the
        // latest drawLevel.
        prev_layer = new int[4][4];
        prevN = 0;

        for (int i = 0; i < count; ++i) {
            // Object record, 15 bytes: an animation id byte, 16-bit x and y, a visible byte, then
            // nine more bytes, skipped together with it by the jump of 10.
            int animId = getByte();
            int x = getInt();
            int y = getInt();
            byte visible = data[index + 0];
            index += 10;
            boolean deferred;
            // Frames are kept per object number in the 16 slots of cadrAnim, so the object count
            // must stay at or below 16.
            int frame = cadrAnim[i];
            // in MODE_GAME the second layer is drawn later by drawLevelPrev
            if (i != 1 || Game.mode != Game.MODE_GAME) {
                deferred = false;
            } else {
                // The held-back object is stored in screen coordinates and drawn by drawLevelPrev
                // whatever its visible byte.
                int[] layer = prev_layer[prevN];
                layer[0] = animId;
                layer[1] = x - velocityX;
                layer[2] = y - velocityY;
                layer[3] = i;
                ++prevN;
                deferred = true;
            }

            if (visible == 1 && !deferred) {
                int nextFrame = drawAnimation(animId, frame, x - velocityX, y - velocityY);
                // With freeze set, the same frame is drawn again on the next call.
                if (!freeze) {
                    cadrAnim[i] = nextFrame;
                }
            }
        }

        index = savedIndex;
    }

    /**
     * Returns the position of each layer of a frame, offset by (x, y), as [x, y] rows; a frame
     * past the end reads frame 0.
     */
    public static int[][] getPosFromAnimation(int animId, int frame, int x, int y) {
        int savedIndex = index;
        index = ptr[2][animId];
        int frameCount = getByte();
        if (frame >= frameCount) {
            frame = 0;
        }

        int offset = index + frame * 3 + 1;
        byte layerCount = data[offset + 2];
        index = ptr[2][animId] + 2 + frameCount * 3 + (((data[offset] & 255) << 8) + (data[offset + 1] & 255)) * 7;
        int[][] positions = new int[layerCount][2];

        for (int layer = 0; layer < layerCount; ++layer) {
            getByte();
            getInt();
            int posX = getInt() + x;
            int posY = getInt() + y;
            int[] position = positions[layer];
            position[0] = posX;
            position[1] = posY;
        }

        index = savedIndex;
        return positions;
    }

    /**
     * Returns each layer of a frame as [left, top, right, bottom] relative to the animation
     * origin, with sizes from the collection items; frame is not wrapped, so it must be below the
     * frame count.
     */
    public static int[][] getAnimationRect(int animId, int frame) {
        int savedIndex = index;
        index = ptr[2][animId];
        int frameCount = getByte();
        int offset = index + frame * 3 + 1;
        byte layerCount = data[offset + 2];
        int[][] rects = new int[layerCount][4];
        index = ptr[2][animId] + 2 + frameCount * 3 + (((data[offset] & 255) << 8) + (data[offset + 1] & 255)) * 7;

        for (int layer = 0; layer < layerCount; ++layer) {
            int collection = getByte();
            int item = getInt();
            int left = getInt();
            int top = getInt();
            int[] size = getSizeColl(collection, item);
            int[] rect = rects[layer];
            rect[0] = left;
            rect[1] = top;
            rect[2] = left + size[0];
            rect[3] = top + size[1];
        }

        index = savedIndex;
        return rects;
    }

    /**
     * Returns [width, height] of a collection item from its 9-byte record without drawing it.
     */
    public static int[] getSizeColl(int collection, int item) {
        int savedIndex = index;
        index = ptr[0][collection];
        index += item * 9;
        getByte();
        getInt();
        getInt();
        int width = getInt();
        int height = getInt();
        index = savedIndex;
        return new int[]{width, height};
    }

    /**
     * Writes the overlap of two [left, top, right, bottom] rectangles into the shared inter array
     * and returns it, or returns null when they only touch or do not overlap; the next call
     * overwrites the array. Example: [0,0,10,10] and [5,5,20,20] give [5,5,10,10].
     */
    public static int[] intersect(int[] first, int[] second) {
        if (first[0] < second[0]) {
            inter[0] = second[0];
        } else {
            inter[0] = first[0];
        }

        if (first[1] < second[1]) {
            inter[1] = second[1];
        } else {
            inter[1] = first[1];
        }

        if (first[2] > second[2]) {
            inter[2] = second[2];
        } else {
            inter[2] = first[2];
        }

        if (first[3] > second[3]) {
            inter[3] = second[3];
        } else {
            inter[3] = first[3];
        }

        return inter[0] < inter[2] && inter[1] < inter[3] ? inter : null;
    }

    /**
     * Area of a [left, top, right, bottom] rectangle; it is negative when one edge pair is
     * reversed.
     */
    public static int getS(int[] rect) {
        return (rect[2] - rect[0]) * (rect[3] - rect[1]);
    }

    /**
     * Returns a square of side size centred on (x, y) in the shared downBox; a size of 0 or less
     * gives a 30-pixel square, and an odd size loses one, so 7 gives half 3 and a side of 6.
     */
    public static int[] getTouchRect(int x, int y, int size) {
        int half = 0;
        if (size > 0) {
            half = size >> 1;
        } else {
            half = 15;
        }

        downBox[0] = x - half;
        downBox[1] = y - half;
        downBox[2] = x + half;
        downBox[3] = y + half;
        return downBox;
    }

    /**
     * Hit test against frame 0 of the animation.
     */
    public static int downTouch(int animId, int x, int y) {
        return downTouch(animId, 0, x, y);
    }

    // returns the layer whose area is covered most by the touch box, or -1
    public static int downTouch(int animId, int frame, int x, int y) {
        // Hit-tests a touch at (x, y) against each layer of a frame using a 30-pixel square around
        // the point; frame is not wrapped.
        int savedIndex = index;
        index = ptr[2][animId];
        int frameCount = getByte();
        int offset = index + frame * 3 + 1;
        byte layerCount = data[offset + 2];
        index = ptr[2][animId] + 2 + frameCount * 3 + (((data[offset] & 255) << 8) + (data[offset + 1] & 255)) * 7;
        getTouchRect(x, y, 0);
        int result = -1;
        int best = 0;

        for (int layer = 0; layer < layerCount; ++layer) {
            int collection = getByte();
            int item = getInt();
            int left = getInt();
            int top = getInt();
            int[] size = getSizeColl(collection, item);
            r[0] = left;
            r[1] = top;
            r[2] = left + size[0];
            r[3] = top + size[1];
            if (intersect(r, downBox) != null) {
                int area = getS(r);
                int covered = getS(inter);
                if (covered > 0) {
                    // The score is the covered fraction in 1/65536 units times 100: a 40 by 20
                    // layer (area 800) with 200 pixels covered scores 200 * 65536 / 800 * 100 =
                    // 1638400. A layer with no area never gets here, since intersect returns null
                    // for it, and the strict comparison keeps the earlier layer on ties.
                    long ratio = (long) covered * 65536L / (long) area * 100L;
                    if (ratio > best) {
                        best = (int) ratio;
                        result = layer;
                    }
                }
            }
        }

        index = savedIndex;
        return result;
    }

    /**
     * Same scoring over caller-given [left, top, right, bottom] rectangles, returning the index of
     * the best one or -1.
     */
    public static int downTouch(int[][] rects, int x, int y) {
        int result = -1;
        int best = 0;
        getTouchRect(x, y, 0);
        int count = rects.length;

        for (int i = 0; i < count; ++i) {
            r[0] = rects[i][0];
            r[1] = rects[i][1];
            r[2] = rects[i][2];
            r[3] = rects[i][3];
            if (intersect(r, downBox) != null) {
                int area = getS(r);
                int covered = getS(inter);
                if (covered > 0) {
                    long ratio = (long) covered * 65536L / (long) area * 100L;
                    if (ratio > best) {
                        best = (int) ratio;
                        result = i;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Draws a menu item from its block at ptr[4][item]: background mosaics, animations whose
     * frames the menu chooses, text entries, then ten key bytes. Menu callbacks may change each
     * animation's frame and each text's parameters before drawing.
     */
    public static void drawItemMenu(Menu menu, int item) {
        int savedIndex = index;
        index = ptr[4][item];
        int count = getByte();

        int i;
        int[] params;
        int value;
        for (i = 0; i < count; ++i) {
            // getData returns [mosaic id, x, y], with y measured from the bottom when the align
            // byte is 1.
            params = getData();
            drawMosaic(params[0], params[1], params[2]);
        }

        count = getByte();
        // Switching to another item restarts all animation slots and re-reads the key bytes.
        if (lastItem != item) {
            for (i = 0; i < cadrAnim.length; ++i) {
                cadrAnim[i] = 0;
            }

            lastItem = item;
            isKey = true;
        }

        for (i = 0; i < count; ++i) {
            params = getData();
            // The menu returns the frame to draw, or a negative value to skip this animation; the
            // frame returned by drawAnimation is stored only when drawn.
            value = menu.onDrawMenuAnimation(item, i, cadrAnim[i], params);
            if (value >= 0) {
                cadrAnim[i] = drawAnimation(params[0], value, params[1], params[2]);
            }

            // animModel is reallocated when null or when its length differs from the animation
            // count, then filled with each animation's id.
            if (menu.animModel == null || menu.animModel != null && menu.animModel.length != count) {
                menu.animModel = new int[count];
            }

            menu.animModel[i] = params[0];
        }

        int textCount = getByte();
        params = textParam;

        for (i = 0; i < textCount; ++i) {
            // Text record, 10 bytes: font id, text id, x, y, anchor, align mode, a 16-bit max
            // width, and a byte replaced with -1 below.
            params[0] = getByte();
            params[1] = getByte();
            params[2] = getInt();
            params[3] = getInt();
            params[4] = getByte();
            params[5] = getByte();
            params[6] = getInt();
            params[7] = getByte();
            String text;
            // Align modes 3 to 5 measure y from the screen bottom; modes 1 and 4 measure x from
            // the screen centre, and modes 2 and 5 from the right edge. Mode 5 with x 20 and y 30
            // on a 320 by 480 screen gives (300, 450).
            if (params[5] >= 3) {
                params[3] = GameView.Height - params[3];
            }

            value = params[5];
            if (value == 1 || value == 4) {
                params[2] += GameView.Width >> 1;
            }

            if (value == 2 || value == 5) {
                params[2] = GameView.Width - params[2];
            }

            // Line spacing is forced to -1, so wrapped lines step by font height plus baseline
            // minus one.
            params[7] = -1;
            // A non-null string from the menu replaces the stored text; otherwise a non-negative
            // text id is looked up as property T followed by the id.
            text = menu.onDrawMenuText(item, i, params);
            if (text != null) {
                drawBlockText(text, params[0], params[2], params[3], params[4], params[6], params[7]);
            } else if (params[1] >= 0) {
                int textId;
                // For STAGE values 2, 3, 5, 9, 10, 11, 12 and 14 and six listed text ids, x moves
                // left by a fixed amount per stage, from 8 to 60 pixels.
                if (dConst.STAGE == 3) {
                    textId = params[1];
                    if (textId == 234 || textId == 214 || textId == 219 || textId == 224 || textId == 236 || textId == 229) {
                        params[2] -= 18;
                    }
                }

                if (dConst.STAGE == 2) {
                    textId = params[1];
                    if (textId == 234 || textId == 214 || textId == 219 || textId == 224 || textId == 236 || textId == 229) {
                        params[2] -= 8;
                    }
                }

                if (dConst.STAGE == 5) {
                    textId = params[1];
                    if (textId == 234 || textId == 214 || textId == 219 || textId == 224 || textId == 236 || textId == 229) {
                        params[2] -= 15;
                    }
                }

                if (dConst.STAGE == 10) {
                    textId = params[1];
                    if (textId == 234 || textId == 214 || textId == 219 || textId == 224 || textId == 236 || textId == 229) {
                        params[2] -= 15;
                    }
                }

                if (dConst.STAGE == 11) {
                    textId = params[1];
                    if (textId == 234 || textId == 214 || textId == 219 || textId == 224 || textId == 236 || textId == 229) {
                        params[2] -= 60;
                    }
                }

                if (dConst.STAGE == 12) {
                    textId = params[1];
                    if (textId == 234 || textId == 214 || textId == 219 || textId == 224 || textId == 236 || textId == 229) {
                        params[2] -= 35;
                    }
                }

                if (dConst.STAGE == 9) {
                    textId = params[1];
                    if (textId == 234 || textId == 214 || textId == 219 || textId == 224 || textId == 236 || textId == 229) {
                        params[2] -= 35;
                    }
                }

                if (dConst.STAGE == 14) {
                    textId = params[1];
                    if (textId == 234 || textId == 214 || textId == 219 || textId == 224 || textId == 236 || textId == 229) {
                        params[2] -= 30;
                    }
                }

                // Further fixed position and width changes depend on STAGE, the ILANG property
                // (default 0) and the text id.
                int language = StringManager.getProperty("ILANG", 0);
                if (dConst.STAGE == 5 && (language == 5 || language == 6 || language == 9)) {
                    value = params[1];
                    if (value == 252) {
                        params[2] += 5;
                        params[3] -= 5;
                    }

                    if (value == 253) {
                        params[3] += 5;
                    }
                }

                if (dConst.STAGE == 6 && (language == 5 || language == 6 || language == 9)) {
                    value = params[1];
                    if (value == 252) {
                        params[2] -= 25;
                    }

                    if (value == 253) {
                        params[2] += 15;
                    }
                }

                if (dConst.STAGE == 10 && (language == 5 || language == 6 || language == 9) && params[1] == 252) {
                    params[2] -= 25;
                }

                if (dConst.STAGE == 11 && (language == 5 || language == 6 || language == 9) && params[1] == 252) {
                    params[2] -= 100;
                }

                if (dConst.STAGE == 12 && (language == 5 || language == 6 || language == 9) && params[1] == 252) {
                    params[2] -= 40;
                }

                if (dConst.STAGE == 9 && (language == 5 || language == 6 || language == 9) && params[1] == 252) {
                    params[2] -= 50;
                }

                if (dConst.STAGE == 14 && (language == 5 || language == 6 || language == 9) && params[1] == 252) {
                    params[2] -= 50;
                }

                if (dConst.STAGE == 16 && (language == 5 || language == 6 || language == 9) && params[1] == 252) {
                    params[2] -= 70;
                }

                if (dConst.STAGE == 10 && (language == 7 || language == 8) && params[1] == 242) {
                    params[2] -= 25;
                }

                if (dConst.STAGE == 6 && language == 6 && params[1] == 242) {
                    params[2] += 10;
                }

                if (dConst.STAGE == 5 && language == 9) {
                    value = params[1];
                    if (value != 216 && value != 218 && value != 221 && value != 223 && value != 226 && value != 228 && value != 208 && value != 212 && value != 231 && value != 233 && value != 235) {
                        if (value == 209 || value == 210 || value == 211) {
                            params[2] = 68;
                            params[6] = 160;
                        }
                    } else {
                        params[2] = 15;
                        params[6] = 208;
                    }
                }

                if (dConst.STAGE == 6 && (language == 7 || language == 8)) {
                    value = params[1];
                    if (value == 242) {
                        params[2] -= 15;
                    }

                    if (value == 244) {
                        params[2] -= 5;
                    }
                }

                if (dConst.STAGE == 5 && (language == 6 || language == 2) && params[1] == 208) {
                    params[2] -= 15;
                    params[6] += 30;
                }

                if (dConst.STAGE == 9 && language == 6 && params[1] == 208) {
                    params[2] -= 25;
                    params[6] += 50;
                }

                if (dConst.STAGE == 5 && language == 5) {
                    value = params[1];
                    if (value == 216 || value == 218) {
                        params[2] -= 15;
                        params[6] += 30;
                    }
                }

                text = StringManager.getProperty("T" + params[1]);
                drawBlockText(text, params[0], params[2], params[3], params[4], params[6], params[7]);
            }
        }

        // Key bytes follow the text records and are read once per item; the cursor is restored at
        // the end anyway, so skipping them on later calls shifts no other read.
        if (isKey) {
            for (i = 0; i < 10; ++i) {
                key[i] = getByte();
            }

            isKey = false;
        }

        // key[8] is the menu to switch to once the key[9] countdown ends, 255 means none
        if (key[8] != 255) {
            // key[9] counts down once per draw call; once it reaches 0 or below, Menu.numMenu is
            // set to key[8] on that call and on every later one.
            --key[9];
            if (key[9] <= 0) {
                Menu.numMenu = key[8];
            }
        }

        index = savedIndex;
    }

    /**
     * Reads button metrics from frame 15 of the style's animation: layer 0 width gives both cap
     * widths, layer 1 width the middle step, and layer 0 height the height, so frame 15 needs at
     * least two layers.
     */
    private static void updateButtonParams(int style) {
        int[][] rects = getAnimationRect(animFrame[style], 15);
        int[] rect = rects[0];
        buttonParams[1] = buttonParams[0] = rect[2] - rect[0];
        rect = rects[1];
        buttonParams[2] = rect[2] - rect[0];
        rect = rects[0];
        buttonParams[3] = rect[3] - rect[1];
    }

    /**
     * Binds an animation to a frame style and reads its tile metrics from frame 16: layer 0 gives
     * tile width and height, and layer 1 gives its top and height. The shared button metrics are
     * then replaced from the same animation.
     */
    public static void setFrameStyle(int style, int animId) {
        animFrame[style] = animId;
        int[][] rects = getAnimationRect(animId, 16);
        int[] rect = rects[0];
        frameParam[style][0] = rect[2] - rect[0];
        frameParam[style][1] = rect[3] - rect[1];
        rect = rects[1];
        frameParam[style][2] = rect[1];
        frameParam[style][3] = rect[3] - rect[1];
        updateButtonParams(style);
    }

    public static void setFrameStyle(int animId) {
        setFrameStyle(0, animId);
    }

    /**
     * Returns the shared row of metrics for the style, or null for a negative style or one with no
     * animation.
     */
    public static int[] getFrameParam(int style) {
        if (style < 0) {
            return null;
        } else {
            return animFrame[style] < 0 ? null : frameParam[style];
        }
    }

    public static int[] getButtonsParam() {
        return buttonParams;
    }

    /**
     * Snaps width up to a whole number of tiles and takes one tile off if that overshoots
     * maxWidth; a maxWidth of 0 or less means no limit, and the style's tile width must not be 0.
     * Example: tile 16, width 50 and maxWidth 60 give 64, over 60, so 48.
     */
    public static int getFrameWidth(int width, int maxWidth, int style) {
        if (maxWidth > 0 && width > maxWidth) {
            width = maxWidth;
        }

        if (style < 0) {
            return width;
        } else if (animFrame[style] < 0) {
            return width;
        } else {
            int cell = frameParam[style][0];
            int rest = width % cell;
            if (rest > 0) {
                width += cell - rest;
            }

            return maxWidth > 0 && width > maxWidth ? width - cell : width;
        }
    }

    /**
     * Same snapping as getFrameWidth, by tile height.
     */
    public static int getFrameHeight(int height, int maxHeight, int style) {
        if (maxHeight > 0 && height > maxHeight) {
            height = maxHeight;
        }

        if (style < 0) {
            return height;
        } else if (animFrame[style] < 0) {
            return height;
        } else {
            int cell = frameParam[style][1];
            int rest = height % cell;
            if (rest > 0) {
                height += cell - rest;
            }

            return maxHeight > 0 && height > maxHeight ? height - cell : height;
        }
    }

    /**
     * Snaps the middle part between the two caps to whole steps: caps 10 and 10, step 8 and width
     * 45 give middle 25, raised to 32, for a total of 52; with maxWidth 50 one step is removed,
     * giving 44.
     */
    public static int getButtonWidth(int width, int maxWidth) {
        int left = buttonParams[0];
        int right = buttonParams[1];
        int middle = width - left - right;
        int step = buttonParams[2];
        int rest = middle % step;
        width = middle;
        if (rest > 0) {
            width = middle + (step - rest);
        }

        width = width + left + right;
        if (width > maxWidth) {
            width -= step;
        }

        return width;
    }

    /**
     * Sizes a button from text: the caps plus one step fewer than the whole steps in the text
     * width, with at least one step. Text 50 wide with step 8 and caps of 10 gives 6 - 1 = 5
     * steps, so 20 + 40 = 60.
     */
    public static int getButtonWidth(ImageFont font, String text) {
        int edges = buttonParams[0] + buttonParams[1];
        int textWidth = font.stringWidth(text);
        int step = buttonParams[2];
        int steps = textWidth / step - 1;
        return edges + (steps > 0 ? steps : 1) * step;
    }

    /**
     * Draws a button from the style-0 animation as a left cap, whole middle tiles and a right cap,
     * then centres text with font 5.
     */
    public static void drawButton(int x, int y, int width, int height, String text, int state, int style) {
        int animId = animFrame[0];
        if (animId < 0) {
            return;
        }

        // The frame is style * 3 plus 9, 17 for state 1, or 23 for state 2; that frame is the left
        // cap, the next is the right cap and the one after is the middle tile. Style 1 with state
        // 1 uses frames 20, 21 and 22.
        int frame = style * 3;
        if (state == 1) {
            frame += 17;
        } else if (state == 2) {
            frame += 23;
        } else {
            frame += 9;
        }

        drawAnimation(animId, frame, x, y);
        int partX = x + buttonParams[0];
        // Tiles are counted by integer division, so a width between steps puts the right cap
        // directly after the last whole tile.
        int middleCount = (width - buttonParams[0] - buttonParams[1]) / buttonParams[2];

        for (int i = 0; i < middleCount; ++i) {
            drawAnimation(animId, frame + 2, partX, y);
            partX += buttonParams[2];
        }

        drawAnimation(animId, frame + 1, partX, y);
        if (text != null) {
            Game.imgFnt[5].drawString(text, x + (width >> 1), y + (height >> 1), 3);
        }
    }

    /**
     * Draws a tiled frame from the style's animation: frames 0, 2, 4 and 6 are the top-left,
     * top-right, bottom-right and bottom-left corners, 1 and 5 the top and bottom edges, 7 and 3
     * the left and right edges, and 8 the fill. The return value is always null.
     */
    public static int[] drawFrame(int x, int y, int width, int height, int style) {
        int animId = animFrame[style];
        if (animId < 0) {
            return null;
        }

        int cellWidth = frameParam[style][0];
        int cellHeight = frameParam[style][1];
        // The size is cut down to whole tiles: width 100 with tile 16 gives 96, four inner
        // columns, and a right column at x + 80.
        int frameWidth = width - width % cellWidth;
        int frameHeight = height - height % cellHeight;
        drawAnimation(animId, 0, x, y);
        int right = x + frameWidth - cellWidth;
        drawAnimation(animId, 2, right, y);
        int bottom = y + frameHeight - cellHeight;
        drawAnimation(animId, 4, right, bottom);
        drawAnimation(animId, 6, x, bottom);

        int columns = frameWidth / cellWidth - 2;
        int column = 0;
        while (column < columns) {
            column++;
            int cellX = column * cellWidth + x;
            drawAnimation(animId, 1, cellX, y);
            drawAnimation(animId, 5, cellX, bottom);
        }

        int rows = frameHeight / cellHeight - 2;
        int row = 0;
        while (row < rows) {
            row++;
            int cellY = row * cellHeight + y;
            drawAnimation(animId, 7, x, cellY);
            drawAnimation(animId, 3, right, cellY);
        }

        int cellX = x + cellWidth;
        int firstY = y + cellHeight;
        for (int i = 0; i < columns; ++i) {
            int cellY = firstY;
            for (int j = 0; j < rows; ++j) {
                drawAnimation(animId, 8, cellX, cellY);
                cellY += cellHeight;
            }

            cellX += cellWidth;
        }

        return null;
    }

    /**
     * Puts the focus and its target at the same point, so the camera jumps there on the next
     * calcVelocity.
     */
    public static void initFocus(int newX, int newY) {
        focusNewX = newX;
        focusNewY = newY;
        focusX = newX;
        focusY = newY;
    }

    /**
     * Sets the focus target; with focusSlow 0 the focus moves at once, otherwise calcVelocity
     * eases it there.
     */
    public static void setFocus(int newX, int newY, int type) {
        if (focusSlow == 0) {
            focusNewX = newX;
            focusNewY = newY;
            focusX = newX;
            focusY = newY;
        } else {
            focusNewX = newX;
            focusNewY = newY;
        }

        // A changed type sets newSlowDirect: type 0 to half the free screen width, type 1 to the
        // screen width minus focusWidth, and type 2 to 0.
        if (focusType != type) {
            focusType = type;
            if (type == 0) {
                newSlowDirect = GameView.Width - focusWidth >> 1;
            } else if (type == 1) {
                newSlowDirect = GameView.Width - 0 - focusWidth;
            } else if (type == 2) {
                newSlowDirect = 0;
            }
        }

    }

    /**
     * Sets the focus box size, easing step and type that setFocus and calcVelocity then use.
     */
    public static void setParamFocus(int width, int height, int slow, int type) {
        focusWidth = width;
        focusHeight = height;
        focusSlow = slow;
        focusType = type;
    }

    /**
     * Moves the focus one easing step towards its target, then derives the camera offset that puts
     * the focus box in the middle of the screen, clamped to the level.
     */
    public static void calcVelocity() {
        if (currentSlowDirect != newSlowDirect) {
            currentSlowDirect = slowEffect(currentSlowDirect, newSlowDirect, STEP_DIRECT);
        }

        if (focusX != focusNewX) {
            focusX = slowEffect(focusX, focusNewX, focusSlow);
        }

        // Example: Width 320, focusWidth 32 and focusX 400 give 400 - 144 = 256; with widthLevel
        // 500 the upper limit of 180 applies.
        velocityX = focusX - (GameView.Width - focusWidth >> 1);
        if (velocityX < 0) {
            velocityX = 0;
        }

        if (velocityX > widthLevel - GameView.Width) {
            velocityX = widthLevel - GameView.Width;
        }

        if (focusY != focusNewY) {
            focusY = slowEffect(focusY, focusNewY, focusSlow);
        }

        velocityY = focusY - (GameView.Height - focusHeight >> 1);
        if (velocityY < 0) {
            velocityY = 0;
        }

        if (velocityY > heightLevel - GameView.Height) {
            velocityY = heightLevel - GameView.Height;
        }

        // levels smaller than the screen are centered
        if (widthLevel < GameView.Width) {
            // A 200-wide level on a 320-wide screen gives -60, so subtracting the offset draws the
            // level 60 pixels in from the left.
            velocityX = widthLevel - GameView.Width >> 1;
        }

        if (heightLevel < GameView.Height) {
            velocityY = heightLevel - GameView.Height >> 1;
        }

    }

    // five values per wall: two 16-bit values followed by three bytes
    public static int[] getAllWall() {
        // The wall count is one byte, so the table holds at most 255 walls, read into a flat array
        // of five ints each.
        int savedIndex = index;
        index = ptr[6][0];
        int count = getByte();
        int[] walls = new int[count * 5];

        for (int offset = 0; offset < walls.length; offset += 5) {
            walls[offset] = getInt();
            walls[offset + 1] = getInt();
            walls[offset + 2] = getByte();
            walls[offset + 3] = getByte();
            walls[offset + 4] = getByte();
        }

        index = savedIndex;
        return walls;
    }

    /**
     * Draws a frame through drawCollectionHi for every layer, with no layer limit or substitution,
     * and returns the next frame like drawAnimation.
     */
    public static int drawAnimationHi(int animId, int frame, int x, int y) {
        int savedIndex = index;
        index = ptr[2][animId];
        int frameCount = getByte();
        if (frame >= frameCount) {
            frame = 0;
        }

        int offset = index + frame * 3 + 1;
        byte layerCount = data[offset + 2];
        index = ptr[2][animId] + 2 + frameCount * 3 + (((data[offset] & 255) << 8) + (data[offset + 1] & 255)) * 7;

        for (int layer = 0; layer < layerCount; ++layer) {
            int collection = getByte();
            int item = getInt();
            int itemX = getInt() + x;
            int itemY = getInt() + y;
            drawCollectionHi(collection, item, itemX, itemY);
        }

        index = savedIndex;
        return frameCount - 1 <= frame ? 0 : frame + 1;
    }

    /**
     * Culls and cuts like drawCollection at full item size, but draws through drawImageTR, passing
     * Match3.cTime and Match3.sTime.
     */
    public static void drawCollectionHi(int collection, int item, int x, int y) {
        int savedIndex = index;
        index = ptr[0][collection];
        index += item * 9;
        getByte();
        int srcX = getInt();
        int srcY = getInt();
        int width = getInt();
        int height = getInt();
        index = savedIndex;
        if (x + width >= 0 && y + height >= 0 && x <= GameView.Width && y <= GameView.Height) {
            if (isCut != 0) {
                if (y >= isCut) {
                    return;
                }

                if (y + height > isCut) {
                    height = isCut - y;
                }
            }

            int image = Game.imgName[collection];
            if (image >= 0 && Game.Img[image] != null) {
                int overflow = y + height - GameView.Height;
                if (overflow > 0) {
                    g.drawImageTR(Game.Img[image], srcX, srcY, width, height - overflow, x, y, Match3.cTime, Match3.sTime);
                } else {
                    g.drawImageTR(Game.Img[image], srcX, srcY, width, height, x, y, Match3.cTime, Match3.sTime);
                }
            }

        } else {
            index = savedIndex;
        }
    }

    /**
     * Strict test: points on the rectangle's edges are outside, and a null rectangle contains
     * nothing.
     */
    public static boolean PointInRect(int x, int y, int[] rect) {
        if (rect == null) {
            return false;
        } else {
            return x > rect[0] && x < rect[2] && y > rect[1] && y < rect[3] ? true : false;
        }
    }

    // moves current towards target by at most step
    public static int slowEffect(int current, int target, int step) {
        // Example: from 10 towards 25 with step 4 gives 14, and from 23 gives 25, since the step
        // would pass the target.
        if (target == current) {
            return target;
        } else if (target > current) {
            int next = current + step;
            if (target > next) {
                return next;
            }

            return target;
        } else if (target < current) {
            int next = current - step;
            if (target < next) {
                return next;
            }
        }

        return target;
    }
}
