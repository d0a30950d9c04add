package com.velnovex.utils;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * The device's output mix as a Visualizer sees it, for tests: Robolectric's Visualizer shadow leaves
 * the capture size range, the capture rate and the output's sampling rate unset, and needs its
 * captures handed in. play() hands synthesised samples to the latest Visualizer while it is enabled.
 */
@Implements(Visualizer.class)
public class ShadowOutputMix extends ShadowVisualizer {

	/** Hz */
	public static final int SAMPLING_RATE = 44100;
	public static final int CAPTURE_SIZE = 1024;

	private static ShadowOutputMix latest;

	@RealObject
	private Visualizer visualizer;

	@Implementation
	protected static int[] getCaptureSizeRange() {
		return new int[] { 128, CAPTURE_SIZE };
	}

	@Implementation
	protected static int getMaxCaptureRate() {
		return 20000;
	}

	@Implementation
	@Override
	protected int native_getSamplingRate() {
		return SAMPLING_RATE * 1000;
	}

	@Implementation
	@Override
	protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform,
			boolean fft) {
		latest = this;
		return super.setDataCaptureListener(listener, rate, waveform, fft);
	}

	/** Whether the latest Visualizer's effect has been released. */
	public static boolean latestReleased() {
		return latest == null;
	}

	@Implementation
	@Override
	protected void native_release() {
		latest = null;
		super.native_release();
	}

	/**
	 * Plays samples (-1..1 at SAMPLING_RATE) to the latest Visualizer as 8-bit unsigned waveform
	 * captures of CAPTURE_SIZE; returns how many captures it took, 0 when none is enabled.
	 */
	public static int play(final float[] samples) {
		if (latest == null || !latest.visualizer.getEnabled()) {
			return 0;
		}
		int captures = 0;
		for (int start = 0; start + CAPTURE_SIZE <= samples.length; start += CAPTURE_SIZE) {
			final int offset = start;
			latest.setSource(new VisualizerSource() {
				@Override
				public int getSamplingRate() {
					return SAMPLING_RATE * 1000;
				}

				@Override
				public int getWaveForm(byte[] waveform) {
					for (int i = 0; i < waveform.length; i++) {
						waveform[i] = (byte) (Math.round(samples[offset + i] * 127) + 128);
					}
					return Visualizer.SUCCESS;
				}
			});
			latest.triggerDataCapture();
			captures++;
		}
		return captures;
	}

	/** A sine of the given frequency. */
	public static float[] tone(double hz, double seconds) {
		float[] samples = new float[(int) (seconds * SAMPLING_RATE)];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (float) (0.5 * Math.sin(2 * Math.PI * hz * i / SAMPLING_RATE));
		}
		return samples;
	}

	/** Short noise bursts every interval seconds over quiet. */
	public static float[] clicks(double interval, double seconds) {
		float[] samples = new float[(int) (seconds * SAMPLING_RATE)];
		java.util.Random random = new java.util.Random(1);
		int period = (int) (interval * SAMPLING_RATE);
		for (int i = 0; i < samples.length; i++) {
			samples[i] = i % period < 200 ? random.nextFloat() * 2 - 1 : 0;
		}
		return samples;
	}
}
