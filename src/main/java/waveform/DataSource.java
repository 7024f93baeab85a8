package waveform;

/**
 * Samples for a waveform: the first len entries of values are valid.
 */
public class DataSource {
	public short[] values;
	public int len;
}
