package mpipeline.canvas;

/**
 * A demultiplexer block: one input split into several outputs.
 */
public abstract class Demux extends MBlock {
}
