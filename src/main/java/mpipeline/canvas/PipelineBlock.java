package mpipeline.canvas;

/**
 * A block that passes on what its single input receives.
 */
public abstract class PipelineBlock extends MElementWithPorts {

	/** The output port that feeds this block's input, or null when unconnected. */
	public MPort getSourcePort() {
		MElementWithPorts b = getSourceBlock(0);
		return b == null ? null : b.getOutput(getSourceBlockPortNumber(0));
	}
}
