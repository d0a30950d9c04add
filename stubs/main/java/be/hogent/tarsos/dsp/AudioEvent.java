// Stand-in for TarsosDSP's be.hogent.tarsos.dsp.AudioEvent (old Android TarsosDSP, not served by
// Maven Central): one buffer of samples as floats, with its overlap and position in the stream.
package be.hogent.tarsos.dsp;

import be.hogent.tarsos.dsp.util.AudioFloatConverter;

public class AudioEvent {

	private final AudioFormat format;
	private final AudioFloatConverter converter;
	private float[] floatBuffer = new float[0];
	private int overlap;
	private long bytesProcessed;

	/**
	 * frameLength is ignored in this stub, while TarsosDSP's event keeps it.
	 */
	public AudioEvent(AudioFormat format, long frameLength) {
		this.format = format;
		this.converter = AudioFloatConverter.getConverter(format);
	}

	public float getSampleRate() {
		return format.getSampleRate();
	}

	public float[] getFloatBuffer() {
		return floatBuffer;
	}

	public void setFloatBuffer(float[] floatBuffer) {
		this.floatBuffer = floatBuffer;
	}

	/** Converts the PCM bytes (in the event's format) into the float buffer. */
	public void setFloatBufferWithByteBuffer(byte[] byteBuffer) {
		int samples = byteBuffer.length / (format.getSampleSizeInBits() / 8);
		if (floatBuffer.length != samples) {
			floatBuffer = new float[samples];
		}
		converter.toFloatArray(byteBuffer, floatBuffer);
	}

	public int getOverlap() {
		return overlap;
	}

	public void setOverlap(int overlap) {
		this.overlap = overlap;
	}

	public void setBytesProcessed(long bytesProcessed) {
		this.bytesProcessed = bytesProcessed;
	}

	/** Seconds from the start of the stream to the start of this buffer. */
	public double getTimeStamp() {
		long frames = bytesProcessed / (format.getSampleSizeInBits() / 8) / format.getChannels();
		return Math.max(0, frames - floatBuffer.length) / (double) format.getSampleRate();
	}
}
