// Stand-in for TarsosDSP's be.hogent.tarsos.dsp.AudioFormat (old Android TarsosDSP, not served by
// Maven Central): the layout of the PCM samples (rate, bits, channels, signedness, byte order).
package be.hogent.tarsos.dsp;

public class AudioFormat {

	private final float sampleRate;
	private final int sampleSizeInBits;
	private final int channels;
	private final boolean signed;
	private final boolean bigEndian;

	public AudioFormat(float sampleRate, int sampleSizeInBits, int channels, boolean signed, boolean bigEndian) {
		this.sampleRate = sampleRate;
		this.sampleSizeInBits = sampleSizeInBits;
		this.channels = channels;
		this.signed = signed;
		this.bigEndian = bigEndian;
	}

	public float getSampleRate() {
		return sampleRate;
	}

	public int getSampleSizeInBits() {
		return sampleSizeInBits;
	}

	public int getChannels() {
		return channels;
	}

	public boolean isSigned() {
		return signed;
	}

	public boolean isBigEndian() {
		return bigEndian;
	}
}
