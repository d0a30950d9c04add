// Stand-in for TarsosDSP's be.hogent.tarsos.dsp.MicrophoneAudioDispatcher (old Android TarsosDSP,
// not served by Maven Central): reads 16-bit mono PCM from the microphone through AudioRecord and
// hands overlapping buffers to its processors until stopped; run it on its own thread.
package be.hogent.tarsos.dsp;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import be.hogent.tarsos.dsp.util.AudioFloatConverter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MicrophoneAudioDispatcher implements Runnable {

	private final AudioFormat format;
	private final int audioBufferSize;
	private final int bufferOverlap;
	private final AudioRecord audioRecord;
	private final List<AudioProcessor> audioProcessors = new CopyOnWriteArrayList<AudioProcessor>();
	private volatile boolean stopped;

	/**
	 * @param sampleRate in Hz
	 * @param audioBufferSize samples per buffer handed to the processors
	 * @param bufferOverlap samples each buffer shares with the one before
	 */
	public MicrophoneAudioDispatcher(int sampleRate, int audioBufferSize, int bufferOverlap) {
		this.format = new AudioFormat(sampleRate, 16, 1, true, false);
		this.audioBufferSize = audioBufferSize;
		this.bufferOverlap = bufferOverlap;
		int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, android.media.AudioFormat.CHANNEL_IN_MONO,
				android.media.AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT,
				Math.max(minBufferSize, audioBufferSize * 2));
	}

	public void addAudioProcessor(AudioProcessor audioProcessor) {
		audioProcessors.add(audioProcessor);
	}

	public void removeAudioProcessor(AudioProcessor audioProcessor) {
		audioProcessors.remove(audioProcessor);
		audioProcessor.processingFinished();
	}

	@Override
	public void run() {
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			return;
		}
		audioRecord.startRecording();
		AudioFloatConverter converter = AudioFloatConverter.getConverter(format);
		AudioEvent audioEvent = new AudioEvent(format, -1);
		audioEvent.setOverlap(bufferOverlap);
		float[] floatBuffer = new float[audioBufferSize];
		byte[] bytes = new byte[audioBufferSize * 2];
		float[] fresh = new float[audioBufferSize];
		long bytesProcessed = 0;
		// The first buffer is read whole, each later one shifts in audioBufferSize - bufferOverlap
		// new samples.
		int toRead = audioBufferSize;
		while (!stopped) {
			int read = 0;
			while (read < toRead * 2 && !stopped) {
				int n = audioRecord.read(bytes, read, toRead * 2 - read);
				if (n <= 0) {
					stopped = true;
					break;
				}
				read += n;
			}
			if (stopped) {
				break;
			}
			bytesProcessed += read;
			converter.toFloatArray(bytes, fresh);
			System.arraycopy(floatBuffer, toRead, floatBuffer, 0, audioBufferSize - toRead);
			System.arraycopy(fresh, 0, floatBuffer, audioBufferSize - toRead, toRead);
			audioEvent.setFloatBuffer(floatBuffer);
			audioEvent.setBytesProcessed(bytesProcessed);
			for (AudioProcessor processor : audioProcessors) {
				if (!processor.process(audioEvent)) {
					break;
				}
			}
			toRead = audioBufferSize - bufferOverlap;
		}
	}

	/** Stops reading, releases the microphone and finishes the processors. */
	public void stop() {
		stopped = true;
		if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			audioRecord.stop();
		}
		audioRecord.release();
		for (AudioProcessor processor : audioProcessors) {
			processor.processingFinished();
		}
	}
}
