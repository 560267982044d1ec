/*
 * Drives the dialog as a user would. It writes small PNG images with GT label files into temporary
 * folders, sets paths in Parameters, clicks buttons on the event thread and waits for the
 * background job to re-enable Run. It then checks the classifier file from training and the CSV
 * rows from analysis and evaluation, comparing counts and volumes with values worked out from the
 * drawn areas. Parameters are static and shared across tests, so closeWindows resets the ones a
 * test changes.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;

import gui.components.PathSelectionPane;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Instances;
import weka.core.SerializationHelper;

/** The jobs, driven through the dialog as the user drives it */
public class DialogTrainingTest {

	/**
	 * A fresh folder for each test, removed afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The same islet equivalent as in Processor, used to convert expected volumes.
	 */
	private static final double IE = Math.PI / 6 * Math.pow(150, 3);

	@After
	public void closeWindows() {
		// Disposing every window lets button find only the next dialog.
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
		Parameters.thrDiam = 0;
		Parameters.dXpixNorm = 1;
	}

	// the first showing component of the type with the text, or null
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			// The text is read through AbstractButton, so text fields must be looked up with null.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			// Depth-first search, so the first match in layout order wins.
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static AbstractButton button(String text) {
		for (Window w : Window.getWindows()) {
			// Hidden windows are skipped so that disposed dialogs do not match.
			AbstractButton b = w.isShowing() ? find(w, AbstractButton.class, text) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	// clicks as the user does, on the event thread
	private static void click(String text) throws Exception {
		// invokeAndWait finishes the click's direct effects before the test goes on.
		EventQueue.invokeAndWait(() -> button(text).doClick());
	}

	private static void waitForRun() throws InterruptedException {
		// Polls every 100 ms for at most about 60 s; it returns even if Run stays disabled, and
		// later asserts catch that.
		for (int i = 0; i < 600 && !button("Run").isEnabled(); i++) {
			Thread.sleep(100);
		}
	}

	// an RGB image with red islets (diameters d at x = 10 + 50 i) and its GT file; returns the islet areas
	private static double[] image(File dir, String name, boolean withGT, int... d) {
		ColorProcessor img = new ColorProcessor(200, 80);
		img.setColor(new Color(235, 225, 230));
		img.fill();
		img.setColor(new Color(90, 90, 200));
		// A blue block labelled 127 in the GT, apart from the islets; the rest of the GT stays 0.
		img.fillRect(150, 50, 40, 20);
		ByteProcessor gt = new ByteProcessor(200, 80);
		gt.setValue(127);
		gt.fillRect(150, 50, 40, 20);
		double[] areas = new double[d.length];
		for (int i = 0; i < d.length; i++) {
			// Diameters 30 and 20 put islets at x = 10 and 60; all sit at y = 5 and fit the
			// 80-pixel height.
			OvalRoi islet = new OvalRoi(10 + 50 * i, 5, d[i], d[i]);
			img.setColor(new Color(180, 60, 60));
			img.fill(islet);
			gt.setValue(255);
			gt.fill(islet);
			// The pixel count of the oval is the area the particle analyzer should find.
			areas[i] = islet.getContainedPoints().length;
		}
		new FileSaver(new ImagePlus(name, img)).saveAsPng(new File(dir, name + ".png").getPath());
		if (withGT) {
			// The "gt" suffix lets pattern "gt" pick the GT and exclude it from the images.
			new FileSaver(new ImagePlus(name, gt)).saveAsPng(new File(dir, name + "gt.png").getPath());
		}
		return areas;
	}

	// trains on two images and writes the classifier into the folder given
	private String train(File classifierDir) throws Exception {
		File dir = tmp.newFolder();
		image(dir, "img1", true, 30, 20);
		image(dir, "img2", true, 40);
		String classifier = new File(classifierDir, "classifier.model").getPath();
		Parameters.setPath(Key.IN_TRAINING, dir.getPath());
		Parameters.setPattern(Key.GT_DIR, "gt");
		Parameters.setPath(Key.CLASSIFIER_NAME, classifier);
		// Opens in analysis, then switches to training by its button.
		new DialogTraining(new Parameters(), RunningMode.ANALYSIS);
		click(StrDefs.TRAINING);
		click("Run");
		// After Run the job waits for USE_DATA; waitForRun then waits for training to re-enable
		// Run.
		assertFalse(button("Run").isEnabled());
		click(StrDefs.USE_DATA);
		waitForRun();
		return classifier;
	}

	// picks the mode, if given, types the folder into the dialog and runs
	private List<String> analyse(String mode, File dir) throws Exception {
		if (mode != null) {
			click(mode);
		}
		// The first text field of the dialog is the folder path.
		EventQueue.invokeAndWait(() -> find(button("Run").getTopLevelAncestor(), JTextField.class, null).setText(dir.getPath()));
		click("Run");
		waitForRun();
		// measure writes ricordi.csv into the analysed folder.
		return Files.readAllLines(new File(dir, StrDefs.RICORDI_CSV).toPath(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void typedPathsReachParametersUnderThePanesKey() {
		PathSelectionPane pane = new PathSelectionPane(new Parameters(), "", Key.IN_ANALYSIS, "Image pattern", "", false, "GT pattern");
		JTextField path = find(pane, JTextField.class, null);
		path.setText("/images");
		assertEquals("/images", Parameters.getPath(Key.IN_ANALYSIS));

		// After setKey, typing goes to IN_TRAINING, while IN_ANALYSIS keeps its earlier value.
		pane.setKey(Key.IN_TRAINING);
		path.setText("/training");
		assertEquals("/training", Parameters.getPath(Key.IN_TRAINING));
		assertEquals("/images", Parameters.getPath(Key.IN_ANALYSIS));
	}

	@Test
	public void trainingWritesTheClassifier() throws Exception {
		// first a binary GT, in a dialog that opens on Training
		File dir = tmp.newFolder();
		image(dir, "b1", false, 30);
		ByteProcessor gt = new ByteProcessor(200, 80);
		gt.setValue(1);
		// A binary GT of value 1 in the oval.
		gt.fill(new OvalRoi(10, 5, 30, 30));
		new FileSaver(new ImagePlus("b1", gt)).saveAsPng(new File(dir, "b1gt.png").getPath());
		Parameters.setPath(Key.IN_TRAINING, dir.getPath());
		Parameters.setPattern(Key.GT_DIR, "gt");
		Parameters.setPath(Key.CLASSIFIER_NAME, new File(dir, "b.model").getPath());
		new DialogTraining(new Parameters(), RunningMode.TRAINING);
		click("Run");
		// Run shows a CANCEL_SEL button, which the test clicks to abandon that run.
		assertNotNull("Run trains", button(StrDefs.CANCEL_SEL));
		click(StrDefs.CANCEL_SEL);
		// Closes the windows by hand so that train opens its dialog alone.
		closeWindows();

		String classifier = train(tmp.getRoot());
		assertTrue(button("Run").isEnabled());
		assertEquals(classifier, Parameters.getPath(Key.OLD_CLASSIFIER_NAME));
		Object[] written = SerializationHelper.readAll(classifier);
		assertEquals(2, written.length);
		// The header lists three classes.
		assertEquals("the 0/127/255 GT after the binary one", 3, ((Instances) written[1]).numClasses());
	}

	@Test
	public void trainingRefusesAMissingGTFile() throws Exception {
		File dir = tmp.newFolder();
		image(dir, "img1", true, 30);
		// The second image has no GT, giving two images against one GT file.
		image(dir, "img2", false, 30);
		Parameters.setPath(Key.IN_TRAINING, dir.getPath());
		Parameters.setPattern(Key.GT_DIR, "gt");
		Parameters.setPath(Key.CLASSIFIER_NAME, new File(dir, "classifier.model").getPath());
		new DialogTraining(new Parameters(), RunningMode.ANALYSIS);
		click(StrDefs.TRAINING);
		// Clears any earlier error so the assert sees only this run's error.
		IJ.getErrorMessage();
		click("Run");
		assertEquals(StrDefs.INCORRECT_LABEL_COUNT, IJ.getErrorMessage());
		assertTrue(button("Run").isEnabled());
		// Training stops before the USE_DATA step.
		assertEquals(null, button(StrDefs.USE_DATA));
	}

	@Test
	public void analysisCountsTheIsletsAndTheirIE() throws Exception {
		train(tmp.getRoot());
		// reopened, Run as it opens
		closeWindows();
		// Reopened in analysis, so Run analyses without picking a mode.
		new DialogTraining(new Parameters(), RunningMode.ANALYSIS);
		File dir = tmp.newFolder();
		double[] areas = image(dir, "a1", false, 40, 30, 6);
		// p = 2; the 6-pixel islet, about 12 across, falls below 20, while the islets 30 and 40
		// pixels across count, giving 2.
		Parameters.dXpixNorm = 2;
		Parameters.thrDiam = 20;

		List<String> rows = analyse(null, dir);
		assertEquals(2, rows.size());
		String[] row = rows.get(1).split(",");
		assertEquals("a1.png", row[0]);
		assertEquals("2.0", row[3]);
		assertEquals("2", row[6]);
		double sphere = 0;
		for (int i = 0; i < 2; i++) {
			// The same equal-area sphere formula as measure, from the drawn pixel areas.
			sphere += Math.PI / 6 * Math.pow(2 * Math.sqrt(areas[i] / Math.PI) * 2, 3) / IE;
		}
		assertEquals(sphere, Double.parseDouble(row[8]), 1e-9);
		// The ellipse fit of a drawn circle only nears the sphere, hence a 2% tolerance.
		assertEquals(sphere, Double.parseDouble(row[7]), sphere * 0.02);

		// A file that does not exist makes the run end with SEL_EXISTING.
		Parameters.setPath(Key.CLASSIFIER_NAME, new File(dir, "none.model").getPath());
		IJ.getErrorMessage();
		click("Run");
		waitForRun();
		assertEquals(StrDefs.SEL_EXISTING, IJ.getErrorMessage());
		assertTrue(button("Run").isEnabled());
	}

	@Test
	public void evaluationWritesTheGTBesideTheSegmentation() throws Exception {
		File dir = tmp.newFolder();
		// The classifier lies in the image folder, and its file type is not an image type.
		train(dir);
		image(dir, "e1", true, 40, 24);

		IJ.getErrorMessage();
		// straight after Training
		List<String> rows = analyse(StrDefs.EVALUATION, dir);
		assertEquals("the classifier in the folder is passed over", null, IJ.getErrorMessage());
		// Header, image row and GT row.
		assertEquals(3, rows.size());
		String[] img = rows.get(1).split(","), gt = rows.get(2).split(",");
		assertEquals("e1.png", img[0]);
		assertEquals("e1gt.png", gt[0]);
		assertEquals("2", img[6]);
		assertEquals("2", gt[6]);
		// Segmentation and GT give the same sphere volume.
		assertEquals(Double.parseDouble(gt[8]), Double.parseDouble(img[8]), 1e-9);
	}
}
