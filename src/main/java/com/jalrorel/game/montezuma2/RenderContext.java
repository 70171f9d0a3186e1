/*
 * Bridges the engine's render context to the platform graphics by casting the Graphics given to
 * setGraphics to AndroidExtendedGraphics and forwarding transform, colour-modulation, alpha and
 * colour calls to it. OpenGL access is offered only when that object is also a GraphicsOGL.
 */
package com.jalrorel.game.montezuma2;

public class RenderContext extends AbstractRenderContext {
	private AndroidExtendedGraphics androidExtendedGraphics = null;
	
	public RenderContext(Graphics graphics) {
		super(graphics);
	}

	public void setGraphics(Graphics g){
		super.setGraphics(g);
		// Throws ClassCastException if g is not an AndroidExtendedGraphics; the forwarding methods
		// below rely on this field having been set here.
		androidExtendedGraphics = (AndroidExtendedGraphics) g;
	}
	
	@Override
	public boolean isGLSupported() {
		// instanceof is false for null, so this returns false until a GL-capable graphics object
		// has been set.
		return (androidExtendedGraphics instanceof GraphicsOGL);
	}
	
	@Override
	public Object getGL() {
		// Returns null instead of failing when the current graphics is not GL-backed.
		return isGLSupported() ? ((GraphicsOGL)androidExtendedGraphics).getGL() : null;
	}

	@Override
	public boolean isTransformMatrixSupported() {
		return androidExtendedGraphics.isTransformMatrixSupported();
	}

	@Override
	public void setTransformMatrix(float[] matrix) {
		androidExtendedGraphics.setTransformMatrixF(matrix);
	}

	@Override
	public float[] getTransformMatrix() {
		return androidExtendedGraphics.getTransformMatrixF();
	}

	@Override
	public boolean isColorModulationSupported() {
		return androidExtendedGraphics.isColorModulationSupported();
	}
	@Override
	public void setColorModulationEnabled(boolean enabled) {
		androidExtendedGraphics.setColorModulationEnabled(enabled);		
	}

	@Override
	public boolean isColorModulationEnabled() {
		return androidExtendedGraphics.isColorModulationEnabled();
	}
	@Override
	public boolean isAlphaSupported() {
		return androidExtendedGraphics.isAlphaSupported();
	}

	@Override
	public int getColorRGBA() {
		return androidExtendedGraphics.getColorRGBA();
	}

	@Override
	public void setColorRGBA(int rgba) {
		androidExtendedGraphics.setColorRGBA(rgba);
	}

	@Override
	public void setColorRGBA(int red, int green, int blue, int alpha) {
		androidExtendedGraphics.setColorRGBA(red, green, blue, alpha);
	}

	

}
