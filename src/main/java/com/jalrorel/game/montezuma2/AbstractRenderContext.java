/*
 * Keeps the Graphics that drawing goes to, which setGraphics can swap, and leaves to each subclass
 * whether GL, a transform matrix, colour modulation and alpha exist, and how the matching getters
 * and setters work.
 */
package com.jalrorel.game.montezuma2;

/**
 * Drawing state over a Graphics; a subclass says what the graphics supports.
 */
public abstract class AbstractRenderContext
{
	/**
	 * Subclasses read this field directly, so a setGraphics call changes the target of their later
	 * drawing.
	 */
	protected Graphics graphics;

	public AbstractRenderContext(Graphics graphics)
	{
		this.graphics = graphics;
	}

	public void setGraphics(Graphics g)
	{
		graphics = g;
	}

	public abstract boolean isGLSupported();

	public abstract Object getGL();

	public abstract boolean isTransformMatrixSupported();

	public abstract void setTransformMatrix(float[] matrix);

	public abstract float[] getTransformMatrix();

	public abstract boolean isColorModulationSupported();

	public abstract void setColorModulationEnabled(boolean enabled);

	public abstract boolean isColorModulationEnabled();

	public abstract boolean isAlphaSupported();

	public abstract int getColorRGBA();

	public abstract void setColorRGBA(int rgba);

	public abstract void setColorRGBA(int red, int green, int blue, int alpha);
}
