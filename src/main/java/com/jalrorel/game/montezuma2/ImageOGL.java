/*
 * Image backed by an OpenGL texture record. init wraps the loaded bitmap in a
 * GraphicsOGL.TextureInfo, caches its size and registers the record in GraphicsOGL.activeTextures.
 * finalize queues the texture for deletion, unregisters it and recycles the bitmap.
 */
package com.jalrorel.game.montezuma2;

class ImageOGL extends Image {
	
	private static final String DEBUG_TAG = "IMAGE_OGL";
	/**
	 * Live-instance count kept only when MidletAppConfig.DEBUG is set, and used solely for the
	 * finalize log line.
	 */
	private static int activeImagesCnt=0;
    protected int width=0;
    protected int height=0;
    
    protected int texWidth=0,texHeight=0;
    protected GraphicsOGL.TextureInfo textureInfo=null;
    
    protected ImageOGL () {
    	super();
    	if (MidletAppConfig.DEBUG) activeImagesCnt++;
    }
    
    @Override
    protected void finalize() {
    	if (MidletAppConfig.DEBUG) {
    		activeImagesCnt--;
    		Utils.debug_print("[GL] ImageOGL.finalize() (total: "+activeImagesCnt+") oglTextureID="+(textureInfo==null ? null : textureInfo.textureID) + " name=" + filename, false);
    	}
    	if (textureInfo!=null) {
    		synchronized (GraphicsOGL.activeTextures) {
    			// The texture is queued for deletion rather than deleted here, and it is unlinked
    			// from the active list inside the same lock as the queueing.
    			GraphicsOGL.queueTextureToDelete(textureInfo);
    			GraphicsOGL.activeTextures.removeElement(textureInfo);
    		}
    	}
    	if (bitmap!=null) {
    		try {
    			bitmap.recycle();
    			bitmap = null;
    		} catch (Exception e) {}
    	}
    }
    
    /**
     * Инициализация текстуры
     */
    protected final void init() {
        super.init();
        // The texture id starts at 0. Width and height are cached from the bitmap so that the
        // getters do not depend on it.
        textureInfo = new GraphicsOGL.TextureInfo(0,bitmap);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        synchronized (GraphicsOGL.activeTextures) {
        	GraphicsOGL.activeTextures.addElement(textureInfo);
		}
    }
    
    public String toString() {
    	if (textureInfo==null) return "null";
    	return "'"+filename+"': texID="+textureInfo.textureID + " bitmap="+textureInfo.textureBitmap;
    }
    
    public int  getHeight() { return height; }
	public int getWidth () { return width; }

}
