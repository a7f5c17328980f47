package mpipeline.canvas;

/**
 * An element that the canvas can hold in its selection.
 */
public abstract class MElementSelectable extends MElement {

	public MElementSelectable() {
	}

	public MElementSelectable(MElementSelectable e) {
		super(e);
	}

	public abstract void setSelected(boolean state);
}
