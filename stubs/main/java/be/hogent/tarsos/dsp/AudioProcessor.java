// Stand-in for TarsosDSP's be.hogent.tarsos.dsp.AudioProcessor (old Android TarsosDSP, not served
// by Maven Central): a step that works on each buffer of audio a dispatcher hands on.
package be.hogent.tarsos.dsp;

public interface AudioProcessor {

	/** Processes one buffer; false stops the processors after this one for that buffer. */
	boolean process(AudioEvent audioEvent);

	/** Called when the dispatcher stops or the processor is removed. */
	void processingFinished();
}
