package mpipeline.canvas;

/**
 * A block that gives a constant value.
 */
public abstract class MConstant extends MBlock {
}
