package mpipeline.canvas;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A centred label inside a block whose font follows the canvas zoom.
 */
public class MBlockAlgoLabel extends JLabel {
	private final float baseFontSize;

	public MBlockAlgoLabel(String text) {
		super(text, SwingConstants.CENTER);
		baseFontSize = getFont().getSize2D() - 2;
		scaleFontSize(1);
	}

	public void scaleFontSize(float scaleFactor) {
		setFont(getFont().deriveFont(baseFontSize * scaleFactor));
	}
}
