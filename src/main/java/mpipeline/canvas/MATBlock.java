package mpipeline.canvas;

/**
 * A block that runs a MATLAB function.
 */
public abstract class MATBlock extends MBlock {
}
