package mpipeline.canvas;

import javax.swing.JOptionPane;

/**
 * A processing block with a parameter list. It may change its input (a dot on the core) or
 * attach a workbench (a frame on the core).
 */
public abstract class MBlock extends MElementWithPorts {
	protected MParameterList plist = new MParameterList();
	protected boolean attachWorkbench = false;
	protected boolean modifier = false;

	public boolean isAttachWorkbench() {
		return attachWorkbench;
	}

	public boolean isModifier() {
		return modifier;
	}

	public MParameterList getPlist() {
		return plist;
	}

	/** Shows the block's parameters. */
	public void help() {
		JOptionPane.showMessageDialog(null, plist.toHTMLtable(), getName(), JOptionPane.INFORMATION_MESSAGE);
	}
}
