/*
 * Turns folders of RGB images and GT label files into image stacks and builds per-pixel colour
 * data from them. It trains and saves a random forest, and later uses a saved forest to label each
 * pixel and measure the islet class. getGT must run before getImg so that gtCount holds the GT
 * slice count to compare against, and datasetForTraining needs both img and gt. Training and
 * analysis run on their own threads and re-enable the start button on the Swing event thread when
 * they end.
 */
package inputprocessor;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.Parameters.GT;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.util.CSVWriter;
import ZalteTra.util.DataAccess;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.io.Opener;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.filter.ThresholdToSelection;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.supercsv.cellprocessor.ift.CellProcessor;

import weka.classifiers.Classifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SerializationHelper;
import weka.core.Utils;

/** Reads the images and GT files, trains the pixel classifier and segments and measures the islets */
public class Processor {

	private RunningMode mode;
	/**
	 * TRAINING reads IN_TRAINING, while ANALYSIS and EVALUATION both read IN_ANALYSIS.
	 */
	private Key inKey;

	private ImagePlus img, gt;
	/**
	 * Slice count of the last getGT, checked against the image count.
	 */
	private int gtCount;

	// volume of one islet equivalent: a sphere 150 um across
	private static final double IE = Math.PI / 6 * Math.pow(150, 3);

	public Processor(Parameters params, RunningMode mode) {
		this.mode = mode;
		inKey = (mode == RunningMode.TRAINING) ? Key.IN_TRAINING : Key.IN_ANALYSIS;
	}

	// files of the folder whose names hold the pattern and not the excluded one, sorted by name
	private static List<File> files(String dir, String pattern, String exclude) {
		List<File> list = new ArrayList<File>();
		// listFiles gives null for a missing folder, which yields an empty list.
		File[] all = new File(dir).listFiles();
		if (all != null) {
			for (File f : all) {
				String name = f.getName();
				// Plain substring tests: an empty pattern takes every file. With pattern "" and
				// exclude "gt", img1.png is kept and img1gt.png is dropped.
				if (f.isFile() && name.contains(pattern) && (exclude.isEmpty() || !name.contains(exclude))) {
					list.add(f);
				}
			}
		}
		// Images and GT are paired by slice position, so both lists must sort alike, e.g.
		// img1.png, img2.png against img1gt.png, img2gt.png.
		Collections.sort(list);
		return list;
	}

	// the files that open as images in one stack, subsampled while resizeOnRead holds; null for a non RGB image
	private static ImageStack read(List<File> files, boolean isGT) {
		ImageStack stack = new ImageStack();
		Opener opener = new Opener();
		for (File f : files) {
			// a file of unknown type would make the opener show an error
			ImagePlus imp = (opener.getFileType(f.getPath()) == Opener.UNKNOWN) ? null : opener.openImage(f.getPath());
			// Files that do not open are skipped, so the slice count can be lower than the file
			// count.
			if (imp == null) {
				continue;
			}
			// One non-RGB image drops the whole stack; GT files may be of any type.
			if (!isGT && imp.getType() != ImagePlus.COLOR_RGB) {
				return null;
			}
			// Converting without scaling keeps label values such as 127 and 255 as they are.
			ImageProcessor ip = isGT ? imp.getProcessor().convertToByte(false) : imp.getProcessor();
			if (Parameters.resizeOnRead) {
				// Nearest neighbour keeps GT labels from mixing into new values; colour images are
				// smoothed instead.
				ip.setInterpolationMethod(isGT ? ImageProcessor.NONE : ImageProcessor.BILINEAR);
				// Integer division: 200 pixels wide with xSSampling 2 gives 100.
				ip = ip.resize(ip.getWidth() / Parameters.xSSampling, ip.getHeight() / Parameters.ySSampling);
			}
			// The file name becomes the slice label and later the CSV row name.
			stack.addSlice(f.getName(), ip);
		}
		return stack;
	}

	public ImagePlus getGT() {
		// With useSingleDir the GT files sit in the image folder and are told apart by their
		// pattern.
		String dir = Parameters.useSingleDir ? Parameters.getPath(inKey) : Parameters.getPath(Key.GT_DIR);
		ImageStack stack = read(files(dir, Parameters.getPattern(Key.GT_DIR), ""), true);
		gtCount = stack.getSize();
		// An empty set still yields a 1x1 image; gtCount 0 then makes getImg refuse any images
		// when gt is given.
		gt = (gtCount == 0) ? new ImagePlus("GT", new ByteProcessor(1, 1)) : new ImagePlus("GT", stack);
		return gt;
	}

	public ImagePlus getImg(ImagePlus gt) {
		String dir = Parameters.getPath(inKey);
		// Files that match the GT pattern are excluded, so GT files in the same folder are not
		// read as images.
		ImageStack stack = read(files(dir, Parameters.getPattern(inKey), Parameters.getPattern(Key.GT_DIR)), false);
		if (stack == null) {
			IJ.error(StrDefs.NOT_RGB);
			return null;
		}
		if (stack.getSize() == 0) {
			IJ.error(StrDefs.SEL_IMG_FOLDER);
			return null;
		}
		// E.g. two images against one GT file is refused.
		if (gt != null && stack.getSize() != gtCount) {
			IJ.error(StrDefs.INCORRECT_LABEL_COUNT);
			return null;
		}
		img = new ImagePlus(new File(dir).getName(), stack);
		return img;
	}

	/** Outlines the GT classes of each slice on img's overlay and shows img */
	public void roisToOverlay(ImagePlus gt, ImagePlus img) {
		Overlay overlay = new Overlay();
		// Slices are numbered from 1.
		for (int s = 1; s <= gt.getStackSize(); s++) {
			for (GT c : Parameters.gtColor.keySet()) {
				Integer level = Parameters.gtMap.get(c);
				if (level == null) {
					continue;
				}
				ImageProcessor ip = gt.getStack().getProcessor(s);
				// Only pixels at exactly this class's level are selected.
				ip.setThreshold(level, level, ImageProcessor.NO_LUT_UPDATE);
				// Gives null when no pixel has that level, so such classes add no outline.
				Roi roi = new ThresholdToSelection().convert(ip);
				if (roi != null) {
					roi.setStrokeColor(Parameters.gtColor.get(c));
					// Ties the outline to slice s, so it shows only on that slice.
					roi.setPosition(s);
					overlay.add(roi);
				}
			}
		}
		img.setOverlay(overlay);
		img.show();
		DataAccess.setOldTitle(img.getTitle());
	}

	public void cancel() {
		if (img != null) {
			img.close();
		}
	}

	// attribute values of a pixel: red, green, blue and the class
	private static double[] values(int rgb, double cls) {
		// Unpacks a packed RGB int: 0xB43C3C gives 180, 60, 60.
		return new double[] {(rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, cls};
	}

	/** One instance for each pixel whose GT level is a class of gtMap */
	public Instances datasetForTraining() {
		List<String> classes = new ArrayList<String>();
		// Class values follow GT order and include only classes in gtMap; a class's position here
		// is the value the instance stores.
		for (GT c : GT.values()) {
			if (Parameters.gtMap.containsKey(c)) {
				classes.add(c.name());
			}
		}
		ArrayList<Attribute> atts = new ArrayList<Attribute>();
		for (String name : new String[] {"red", "green", "blue"}) {
			atts.add(new Attribute(name));
		}
		atts.add(new Attribute("class", classes));
		Instances set = new Instances("ZalteTra", atts, 0);
		// Index 3 is "class", the attribute after the three colours.
		set.setClassIndex(3);

		for (int s = 1; s <= img.getStackSize(); s++) {
			// Pixel i of the colour slice and of the label slice are the same point, so both must
			// share one size.
			int[] rgb = (int[]) img.getStack().getPixels(s);
			ImageProcessor labels = gt.getStack().getProcessor(s);
			for (int i = 0; i < rgb.length; i++) {
				// Reverse lookup from label level to class; pixels at other levels are left out.
				GT c = Parameters.gtMap.getKey(labels.get(i));
				if (c != null) {
					set.add(new DenseInstance(1.0, values(rgb[i], classes.indexOf(c.name()))));
				}
			}
		}
		return set;
	}

	/** Trains a random forest on the set and writes it with the set's header to the classifier file */
	public void wekaTrainer(final Instances set, final JButton startBtn) {
		// Trains off the event thread so the dialog stays responsive.
		new Thread(() -> {
			try {
				RandomForest forest = new RandomForest();
				forest.buildClassifier(set);
				String file = Parameters.getPath(Key.CLASSIFIER_NAME);
				// Stores the forest together with an empty copy of the set, its header, which
				// analyzer reads back in this order.
				SerializationHelper.writeAll(file, new Object[] {forest, new Instances(set, 0)});
				Parameters.setPath(Key.OLD_CLASSIFIER_NAME, file);
				// Clears the confirmation given for this file.
				Parameters.classifierConfirmed = false;
				IJ.showStatus(StrDefs.CLASSIFIER_WRITE + " " + file);
			} catch (Exception e) {
				IJ.error(e.toString());
			} finally {
				// Runs on success or failure and re-enables the button on the event thread.
				SwingUtilities.invokeLater(() -> startBtn.setEnabled(true));
			}
		}).start();
	}

	// label image of the slice: each pixel holds its class's level in gtMap
	private static ImageProcessor classify(Classifier cls, Instances header, ImageProcessor ip) throws Exception {
		int[] rgb = (int[]) ip.getPixels();
		ByteProcessor labels = new ByteProcessor(ip.getWidth(), ip.getHeight());
		// Each distinct colour is classified once per slice; the test image's three colours take
		// three calls.
		Map<Integer, Integer> levels = new HashMap<Integer, Integer>();
		for (int i = 0; i < rgb.length; i++) {
			Integer level = levels.get(rgb[i]);
			if (level == null) {
				// The class is unknown, so it is left missing.
				Instance inst = new DenseInstance(1.0, values(rgb[i], Utils.missingValue()));
				// Gives the instance the attribute layout the classifier was trained on.
				inst.setDataset(header);
				// The predicted index selects the class name, which valueOf and gtMap turn into a
				// label level.
				String c = header.classAttribute().value((int) cls.classifyInstance(inst));
				level = Parameters.gtMap.get(GT.valueOf(c));
				levels.put(rgb[i], level);
			}
			labels.set(i, level);
		}
		return labels;
	}

	// islet number and volumes of the label image, as one row of ricordi.csv
	private static void measure(String name, ImageProcessor labels) {
		// Length per pixel: dXpixNorm 2 over optMagnif 1 gives p = 2.
		double p = Parameters.dXpixNorm / Parameters.optMagnif;
		int level = Parameters.gtMap.get(GT.ISL);
		labels.setThreshold(level, level, ImageProcessor.NO_LUT_UPDATE);
		ResultsTable rt = new ResultsTable();
		// The new image has no calibration, so Area, Major and Minor come in pixels and are scaled
		// by p below.
		new ParticleAnalyzer(0, Measurements.AREA | Measurements.ELLIPSE, rt, 0, Double.POSITIVE_INFINITY).analyze(new ImagePlus(name, labels));

		int number = 0;
		double prolate = 0, sphere = 0;
		for (int i = 0; i < rt.size(); i++) {
			// Diameter of the circle of equal area: 707 pixels with p = 2 gives 2·15·2 = 60.
			double d = 2 * Math.sqrt(rt.getValue("Area", i) / Math.PI) * p;
			if (d < Parameters.thrDiam) {
				continue;
			}
			number++;
			// Sphere volume πd³/6 of the equal-area diameter.
			sphere += Math.PI / 6 * Math.pow(d, 3);
			// Prolate spheroid from the fitted ellipse axes, long axis times short axis squared.
			prolate += Math.PI / 6 * rt.getValue("Major", i) * p * Math.pow(rt.getValue("Minor", i) * p, 2);
		}
		long now = System.currentTimeMillis();
		// Columns: name, date, time, p, note, operator, islet count, prolate and sphere volumes in
		// islet equivalents.
		List<Object> row = Arrays.asList(name, String.format("%tF", now), String.format("%tT", now), p,
				Parameters.note, Parameters.operator, number, prolate / IE, sphere / IE);
		CSVWriter.csvWrite(new CellProcessor[row.size()], row);
	}

	/** Segments the images read with the stored classifier and writes their islets to ricordi.csv */
	public void analyzer(final JButton startBtn) {
		// Disabled before the thread starts, so a second click cannot start a second run.
		startBtn.setEnabled(false);
		new Thread(() -> {
			try {
				Object[] stored;
				try {
					// A missing or unreadable file ends the run here; finally still re-enables the
					// button.
					stored = SerializationHelper.readAll(Parameters.getPath(Key.CLASSIFIER_NAME));
				} catch (Exception e) {
					IJ.error(StrDefs.SEL_EXISTING);
					return;
				}
				Classifier cls = (Classifier) stored[0];
				Instances header = (Instances) stored[1];

				ImageStack images = img.getStack();
				ImageStack gts = null;
				// Evaluation reads the GT again now, and a count mismatch stops before any CSV
				// line is written.
				if (mode == RunningMode.EVALUATION) {
					gts = getGT().getStack();
					if (gtCount != images.getSize()) {
						IJ.error(StrDefs.INCORRECT_LABEL_COUNT);
						return;
					}
				}
				// The header goes first, then the rows that measure appends.
				CSVWriter.csvHeader(Arrays.asList(StrDefs.CSV_GENERAL_HEADER));

				ImageStack labels = new ImageStack();
				for (int s = 1; s <= images.getSize(); s++) {
					ImageProcessor ip = classify(cls, header, images.getProcessor(s));
					labels.addSlice(images.getSliceLabel(s), ip);
					// In evaluation each GT slice is measured right after its image, so rows
					// alternate image and GT.
					measure(images.getSliceLabel(s), ip);
					if (gts != null) {
						measure(gts.getSliceLabel(s), gts.getProcessor(s));
					}
				}
				if (Parameters.showOverlay) {
					roisToOverlay(new ImagePlus("labels", labels), img);
				}
			} catch (Exception e) {
				IJ.error(e.toString());
			} finally {
				SwingUtilities.invokeLater(() -> startBtn.setEnabled(true));
			}
		}).start();
	}
}
