/*
 * Holds the defaults new pipes are drawn with, Bezier type, the pipe default color, thickness 2
 * and no shadow, and offers getters only, so nothing in this class changes them.
 */
package mpipeline.dialogs;

import java.awt.Color;
import java.io.Serializable;

import mpipeline.canvas.MPipe;

/**
 * The settings new pipes are drawn with.
 */
public class MPipePreferences implements Serializable {
	private int type = MPipe.BEZIER_TYPE;
	private Color color = MPipe.defaultColor;
	private float thickness = 2.0f;
	private boolean shadow = false;

	public int getType() {
		return type;
	}

	public Color getColor() {
		return color;
	}

	public float getThickness() {
		return thickness;
	}

	public boolean isShadow() {
		return shadow;
	}
}
