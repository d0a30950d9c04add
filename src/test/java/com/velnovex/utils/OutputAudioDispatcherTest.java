/*
 * Plays synthesised output through the Visualizer-backed dispatcher and checks what the TarsosDSP
 * processors report. The test class is itself both handlers, counting onsets and keeping the
 * latest pitch. A tone must give a pitch and no onsets, and click bursts must give onsets. After
 * stop the Visualizer is released, so further playback takes no captures.
 */
package com.velnovex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.Visualizer;

import be.hogent.tarsos.dsp.AudioEvent;
import be.hogent.tarsos.dsp.onsets.ComplexOnsetDetector;
import be.hogent.tarsos.dsp.onsets.OnsetHandler;
import be.hogent.tarsos.dsp.pitch.PitchDetectionHandler;
import be.hogent.tarsos.dsp.pitch.PitchDetectionResult;
import be.hogent.tarsos.dsp.pitch.PitchProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A player's output, synthesised, through the Visualizer analysis MusicManager sets up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOutputMix.class)
public class OutputAudioDispatcherTest implements OnsetHandler, PitchDetectionHandler {

	private int onsets;
	private float pitch;

	@Override
	public void handleOnset(double time, double salience) {
		onsets++;
	}

	@Override
	public void handlePitch(PitchDetectionResult result, AudioEvent event) {
		// A pitch of -1 marks a buffer with no pitch found, so only real pitches replace the kept
		// value.
		if (result.getPitch() != -1) {
			pitch = result.getPitch();
		}
	}

	@Test
	public void playerOutputGivesPitchAndOnsets() {
		// as MusicManager.startListening builds it for a player's session
		int size = Visualizer.getCaptureSizeRange()[1];
		// Under the shadow the size is 1024 and the capture rate 20000 / 2 = 10000.
		OutputAudioDispatcher dispatcher = new OutputAudioDispatcher(7, Visualizer.getMaxCaptureRate() / 2, size);
		ComplexOnsetDetector onsetDetector = new ComplexOnsetDetector(size);
		onsetDetector.setHandler(this);
		dispatcher.addAudioProcessor(onsetDetector);
		dispatcher.addAudioProcessor(new PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.MPM,
				dispatcher.getFormat().getSampleRate(), size, this));
		dispatcher.start();

		ShadowOutputMix.play(ShadowOutputMix.tone(440, 0.5));
		// 0.5 s at 44100 Hz is 22050 samples, which gives 21 full captures of 1024; the pitch must
		// be within 5 Hz of 440.
		assertEquals(440, pitch, 5);
		assertEquals(0, onsets);

		ShadowOutputMix.play(ShadowOutputMix.clicks(0.5, 4));
		// Bursts every 0.5 s over 4 s start at 0, 0.5 … 3.5, which makes 8 bursts; the count may
		// be one short of that.
		assertTrue("onsets " + onsets, onsets >= 7 && onsets <= 8);

		dispatcher.stop();
		assertTrue(ShadowOutputMix.latestReleased());
		// Once the dispatcher has stopped, play finds no Visualizer and returns 0 captures.
		assertEquals(0, ShadowOutputMix.play(ShadowOutputMix.clicks(0.5, 1)));
	}
}
