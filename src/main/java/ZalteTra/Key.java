package ZalteTra;

/** Keys of the stored folders, patterns and files */
public enum Key {
	/**
	 * GT_DIR's pattern marks GT files; image reads leave them out.
	 */
	IN_TRAINING, IN_ANALYSIS, OUTPUT, GT_DIR, CLASSIFIER_NAME, OLD_CLASSIFIER_NAME
}
