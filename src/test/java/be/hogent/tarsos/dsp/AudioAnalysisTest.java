package be.hogent.tarsos.dsp;

import static org.junit.Assert.assertEquals;

import be.hogent.tarsos.dsp.onsets.ComplexOnsetDetector;
import be.hogent.tarsos.dsp.onsets.OnsetHandler;
import be.hogent.tarsos.dsp.onsets.PercussionOnsetDetector;
import be.hogent.tarsos.dsp.pitch.PitchDetectionHandler;
import be.hogent.tarsos.dsp.pitch.PitchDetectionResult;
import be.hogent.tarsos.dsp.pitch.PitchProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * Music sync reads pitch and onsets from the waveform bytes a Visualizer captures (8-bit unsigned
 * mono), as OutputAudioDispatcher hands them on, or from the microphone's float buffers.
 */
public class AudioAnalysisTest {

	private static final int RATE = 8000;
	private static final int SIZE = 1024;
	private final AudioFormat format = new AudioFormat(RATE, 8, 1, false, false);
	private final Random random = new Random(1);

	/** Visualizer-style bytes: a sine of the given frequency and amplitude (0-1), or noise. */
	private byte[] capture(double hz, double amplitude, boolean noise) {
		byte[] bytes = new byte[SIZE];
		for (int i = 0; i < SIZE; i++) {
			double s = noise ? random.nextDouble() * 2 - 1 : Math.sin(2 * Math.PI * hz * i / RATE);
			bytes[i] = (byte) (128 + Math.round(127 * amplitude * s));
		}
		return bytes;
	}

	private AudioEvent event(byte[] bytes, long bytesProcessed) {
		AudioEvent event = new AudioEvent(format, 0);
		event.setOverlap(bytes.length / 2);
		event.setBytesProcessed(bytesProcessed);
		event.setFloatBufferWithByteBuffer(bytes);
		return event;
	}

	@Test
	public void pitchOfToneAndNoneOfSilence() {
		final List<Float> pitches = new ArrayList<Float>();
		PitchProcessor processor = new PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.MPM, RATE, SIZE,
				new PitchDetectionHandler() {
					@Override
					public void handlePitch(PitchDetectionResult result, AudioEvent audioEvent) {
						pitches.add(result.getPitch());
					}
				});
		processor.process(event(capture(440, 0.8, false), SIZE));
		processor.process(event(capture(0, 0, false), 2 * SIZE));

		assertEquals(440, pitches.get(0), 440 * 0.02);
		assertEquals(-1, pitches.get(1), 0);
	}

	@Test
	public void onsetsAtEachBurstOnly() {
		final List<Double> complexOnsets = new ArrayList<Double>();
		final List<Double> percussionOnsets = new ArrayList<Double>();
		ComplexOnsetDetector complex = new ComplexOnsetDetector(SIZE);
		complex.setHandler(new OnsetHandler() {
			@Override
			public void handleOnset(double time, double salience) {
				complexOnsets.add(time);
			}
		});
		PercussionOnsetDetector percussion = new PercussionOnsetDetector(RATE, SIZE, new OnsetHandler() {
			@Override
			public void handleOnset(double time, double salience) {
				percussionOnsets.add(time);
			}
		}, 50, 8);

		// Quiet hiss, a loud hit at buffer 3 held through buffer 4, hiss again, a second hit at 7.
		boolean[] hits = { false, false, false, true, true, false, false, true, false, false };
		for (int i = 0; i < hits.length; i++) {
			AudioEvent event = event(capture(0, hits[i] ? 0.9 : 0.01, true), (long) (i + 1) * SIZE);
			complex.process(event);
			percussion.process(event);
		}

		double buffer = SIZE / (double) RATE;
		assertEquals(List.of(3 * buffer, 7 * buffer), complexOnsets);
		assertEquals(List.of(3 * buffer, 7 * buffer), percussionOnsets);
	}
}
