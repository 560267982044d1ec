/*
 * Plugin entry point that opens the dialog with fresh Parameters, starting in analysis mode.
 */
package ZalteTra;

import gui.DialogTraining;

import ij.plugin.PlugIn;

/** Plugins > ZalteTra */
public class ZalteTra_ implements PlugIn {

	@Override
	public void run(String arg) {
		new DialogTraining(new Parameters(), RunningMode.ANALYSIS);
	}
}
