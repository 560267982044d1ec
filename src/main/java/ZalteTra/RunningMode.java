/*
 * Names the three jobs; Processor reads the IN_TRAINING folder only for TRAINING.
 */
package ZalteTra;

public enum RunningMode {
	TRAINING, ANALYSIS, EVALUATION
}
