// Stand-in for TarsosDSP's be.hogent.tarsos.dsp.onsets.OnsetHandler (old Android TarsosDSP, not
// served by Maven Central): told of each onset (time in seconds, salience).
package be.hogent.tarsos.dsp.onsets;

public interface OnsetHandler {

	void handleOnset(double time, double salience);
}
