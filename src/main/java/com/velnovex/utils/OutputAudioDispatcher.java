package com.velnovex.utils;

import android.media.audiofx.Visualizer;

import be.hogent.tarsos.dsp.AudioEvent;
import be.hogent.tarsos.dsp.AudioFormat;
import be.hogent.tarsos.dsp.AudioProcessor;
import be.hogent.tarsos.dsp.GainProcessor;
import be.hogent.tarsos.dsp.util.AudioFloatConverter;

import com.velnovex.manager.MusicManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds each waveform capture from an Android Visualizer on the given audio session to the
 * registered AudioProcessors; no audio is read from a stream.
 */
public class OutputAudioDispatcher implements Visualizer.OnDataCaptureListener {

	private Visualizer visualizer;
	private long bytesProcessed;
	private final AudioFloatConverter converter;
	private final AudioFormat format;
	private final AudioEvent audioEvent;
	private final AudioEvent audioEvent2;

	private final List<AudioProcessor> audioProcessors;

	private float[] audioFloatBuffer;
	private GainProcessor gainProcessor;

	public OutputAudioDispatcher(int audioSessionId, int sampleRate, int audioBufferSize){
		gainProcessor = new GainProcessor(2.0);
		audioProcessors = new ArrayList<AudioProcessor>();

		// Create and configure the Visualizer
		try {
			visualizer = new Visualizer(audioSessionId);
			visualizer.setEnabled(false);
			visualizer.setCaptureSize(audioBufferSize);
			// Waveform capture only (last argument false), so onFftDataCapture is never called by
			// this listener.
			visualizer.setDataCaptureListener(this, sampleRate, true, false);
		} catch (Exception e) {
			// Restart playback if it was running
			if (MusicManager.sharedManager().isPlaying()) {
				MusicManager.sharedManager().pause();
				MusicManager.sharedManager().play();
			}
			// A null visualizer leaves the dispatcher usable: start and stop check for it and no
			// captures ever arrive.
			visualizer = null;
		}

		// 8-bit mono unsigned PCM, the layout of Visualizer waveform bytes, so the converter reads
		// each captured byte as one sample. The samples come at the output's rate (mHz from the
		// Visualizer), not at the capture rate.
		format = new AudioFormat(visualizer != null ? visualizer.getSamplingRate() / 1000 : sampleRate, 8, 1, false, false);
		audioEvent = new AudioEvent(format, 0l);
		audioEvent2 = new AudioEvent(format, 0l);

		audioFloatBuffer = new float[audioBufferSize];
		converter = AudioFloatConverter.getConverter(format);

		bytesProcessed = 0;
	}

	public double durationInSeconds() {
		return -1;
	}

	public long durationInFrames() {
		return -1;
	}

	public void addAudioProcessor(AudioProcessor audioProcessor){
		audioProcessors.add(audioProcessor);
	}

	public void removeAudioProcessor(AudioProcessor audioProcessor){
		audioProcessors.remove(audioProcessor);
		// processingFinished is called even when the processor was not registered.
		audioProcessor.processingFinished();
	}

	public void start() {
		if (visualizer != null) {
			visualizer.setEnabled(true);
		}
	}

	public void stop() {
		// Processors are finished, and the Visualizer is released: the dispatcher is done.
		for(AudioProcessor processor : audioProcessors){
			processor.processingFinished();
		}
		if (visualizer != null) {
			visualizer.setEnabled(false);
			visualizer.release();
			visualizer = null;
		}
	}

	/**
	 * Returns the audio format for this dispatcher. The audio  format defines
	 * various properties such as the sample rate of the audio, the number of
	 * channels and the endianness.
	 *
	 * @return The audio format for the underlying stream.
	 */
	public AudioFormat getFormat() {
		return format;
	}

	public float secondsProcessed(){
		// With 8-bit mono, each byte is one sample: 44100 bytes at 44100 Hz gives 1.0 second.
		return bytesProcessed / (format.getSampleSizeInBits() / 8) / format.getSampleRate() / format.getChannels();
	}

	@Override
	public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {

	}

	@Override
	public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
		bytesProcessed += bytes.length;

		// Process the bytes that have been captured
		audioEvent.setOverlap(bytes.length / 2);
		audioEvent.setBytesProcessed(bytesProcessed);
		audioEvent.setFloatBufferWithByteBuffer(bytes);

		for (AudioProcessor audioProcessor : audioProcessors) {
			audioProcessor.process(audioEvent);
		}
	}

}
