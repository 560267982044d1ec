/*
 * Decides whether the chosen classifier file may be written and stores the answer in
 * Parameters.classifierConfirmed.
 */
package ZalteTra.util;

import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import ij.IJ;

import java.io.File;

import javax.swing.JOptionPane;

public class ClassifierFile {

	/** Confirms the overwriting of an existing classifier file */
	public static void checkFile(File file) {
		if (file.isDirectory()) {
			IJ.error(StrDefs.WARN_FOLDER_SEL);
			Parameters.classifierConfirmed = false;
		} else {
			// Without the overwrite check the answer is true at once; with it, only an OK in the
			// dialog confirms.
			Parameters.classifierConfirmed = !Parameters.classifierOwriteCheck || JOptionPane.showConfirmDialog(null,
					StrDefs.WARN_OWRITE_CLASSIFIER, StrDefs.CONFIRMATION, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
		}
	}
}
