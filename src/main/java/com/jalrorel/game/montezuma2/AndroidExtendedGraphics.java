package com.jalrorel.game.montezuma2;

/**
 * What a Graphics can do beyond J2ME on Android: a transform matrix, colour modulation and
 * RGBA colours.
 */
public interface AndroidExtendedGraphics
{
	boolean isTransformMatrixSupported();

	void setTransformMatrixF(float[] matrix);

	float[] getTransformMatrixF();

	boolean isColorModulationSupported();

	void setColorModulationEnabled(boolean enabled);

	boolean isColorModulationEnabled();

	boolean isAlphaSupported();

	int getColorRGBA();

	void setColorRGBA(int rgba);

	void setColorRGBA(int red, int green, int blue, int alpha);
}
