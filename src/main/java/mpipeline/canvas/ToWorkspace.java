package mpipeline.canvas;

/**
 * A block that writes its input to the workspace.
 */
public abstract class ToWorkspace extends MBlock {
}
