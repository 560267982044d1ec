/*
 * Holds the program's settings as static fields, together with a directory and a file-name pattern
 * for each Key. The static initialiser reads the stored directory and pattern of each input and
 * output Key, and the two classifier file names, from a ParamStorage. It wraps each in a
 * DataAccess kept in fileData and sets the grey levels and colours of the GT classes. The static
 * accessors then work on fileData by Key, and setPath and setPattern also write the new value back
 * to storage.
 */
package ZalteTra;

import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.DataAccess;

import genex.lib.parameters.JPreferencesStorage;
import genex.lib.parameters.ParamStorage;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

public class Parameters {

	public Map<Key, DataAccess> map = new HashMap<Key, DataAccess>();
	static ParamStorage storage = new JPreferencesStorage();

	public static String imageParameters  = "inicamera.txt";
	public static boolean training = false;

	/** Resize inputs to be subsampled when they are read */
	public static boolean resizeOnRead = false;

	/**
	 * Ground-truth classes; toInt gives an index (ISL 0, BG 1, EXO 2), not the grey level the
	 * class has in gtMap.
	 */
	public static enum GT {
		ISL(0), BG(1), EXO(2);
		private int value;
		GT(int val) {
			value = val;
		}
		public int toInt() {
			return this.value;
		}
	}

	/**
	 * Only EXO and ISL get a colour, so a lookup for BG returns null.
	 */
	public static Map<GT, Color> gtColor = new HashMap<Parameters.GT, Color>();
	/**
	 * Maps a class to its grey level and back, so a pixel value read from a GT image can be turned
	 * into a class; values must stay one-to-one. DialogTraining resets it before each run and maps
	 * islets to 1 for a binary GT.
	 */
	public static BidiMap<GT,Integer> gtMap = new  DualHashBidiMap<>();

	public static int xSSampling = 4;
	public static int ySSampling = 4;
	public static boolean inventBlue = true;
	public static boolean bgPresmoothing = true;
	public static boolean lightBackground = true;

	public static boolean showNormalized = false;
	public static boolean showOverlay = true;
	public static boolean classifierOwriteCheck = true;

	public static boolean classifierConfirmed = false;

	public static boolean gtFromImageName = false;

	public static boolean useSingleDir = true;

	/**
	 * Computed once at class load: 80.0/4 gives 20.0, and later changes to xSSampling do not
	 * update it.
	 */
	public static double bgRadius = 80.0/xSSampling;

	public static double minVal = 0.2;
	public static double topvals = 0.1;
	public static int nBins = 100;

	public static ColorCorrector.BGPixMethod bgMethod = ColorCorrector.BGPixMethod.MAX;

	public static float optMagnif = 1.0f;
	public static float dXpixNorm = 1.0f;
	public static float thrDiam = 0.0f;

	public static String operator="operator";
	public static String note="note";

	public static int[] isletX = {0,50,100,150,200,250,300,350,400,450,500,550,600,650,700};

	private static Map<Key, DataAccess> fileData = new HashMap<Key, DataAccess>();

	// Load the stored paths and patterns and set up the GT levels and colours
	static {

		String trainImagePath = storage.getDir(Key.IN_TRAINING);
		String trainImagePattern = storage.getPattern(Key.IN_TRAINING);

		String analysisPath = storage.getDir(Key.IN_ANALYSIS);
		String analysisPattern = storage.getPattern(Key.IN_ANALYSIS);

		String outputPath = storage.getDir(Key.OUTPUT);
		String outputPrefix = storage.getPattern(Key.OUTPUT);

		String labelFilePath = storage.getDir(Key.GT_DIR);
		String labelFilePattern = storage.getPattern(Key.GT_DIR);

		String classifier = storage.getFile(Key.CLASSIFIER_NAME, "classifier.model");
		String oldClassifier  = storage.getFile(Key.OLD_CLASSIFIER_NAME, "classifier.model");

		// Only these six keys get an entry; the accessors below call methods on fileData.get(key)
		// without a check, so any other Key throws NullPointerException.
		fileData.put(Key.IN_TRAINING, new DataAccess(trainImagePath, trainImagePattern));
		fileData.put(Key.IN_ANALYSIS, new DataAccess(analysisPath, analysisPattern));
		fileData.put(Key.GT_DIR, new DataAccess(labelFilePath, labelFilePattern));
		fileData.put(Key.OUTPUT, new DataAccess(outputPath, outputPrefix));
		fileData.put(Key.CLASSIFIER_NAME, new DataAccess(classifier));
		fileData.put(Key.OLD_CLASSIFIER_NAME, new DataAccess(oldClassifier));

		gtMap.put(GT.BG, 0);
		gtMap.put(GT.ISL, 255);
		gtMap.put(GT.EXO, 127);

		gtColor.put(GT.EXO, Color.BLUE);
		gtColor.put(GT.ISL, Color.GREEN);

	}

	public static String getPath(Key key) {
		return fileData.get(key).getPath();
	}

	public static void setPath(Key key, String value) {
		fileData.get(key).setPath(value);
		storage.setDir(key, value);
	}

	public static DataAccess getData(Key key) {
		return fileData.get(key);
	}

	public static String getPattern(Key key) {
		return fileData.get(key).getPattern();
	}

	/**
	 * Unlike setPath and setPattern, the filter is not written to storage.
	 */
	public static void setFilter(Key key, FileNameExtensionFilter filter) {
		fileData.get(key).setFilter(filter);
	}

	public static FileFilter getFilter(Key key) {
		return fileData.get(key).getFilter();
	}

	public static void setPattern(Key key, String value) {
		fileData.get(key).setPattern(value);
		storage.setPattern(key, value);
	}


}
