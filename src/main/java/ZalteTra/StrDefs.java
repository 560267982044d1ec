/*
 * Fixed user-facing texts for the dialogs, tooltips, warnings, the results CSV and the About box.
 * The fields are public static but not final, so any code can reassign them at run time. Swing
 * renders texts that start with <html> as HTML, with <br> as a line break.
 */
package ZalteTra;

public class StrDefs {
  public static String INPUT_FOLDER = "Input folder";
  public static String LABEL_FOLDER="GT folder";
  public static String OUTPUT_FOLDER="Segmentation output folder";
  public static String CLASSIFIER_WRITE = "Save classifier to";
  /**
   * DialogTraining swaps the classifier pane title between this and CLASSIFIER_WRITE as the mode
   * changes.
   */
  public static String  CLASSIFIER_READ = "Load classifier from";

  /**
   * The grey levels listed here must match the defaults in Parameters.gtMap: 0 background, 127
   * exogenous tissue, 255 islets.
   */
  public static String RGB_GT_WARN = "<html>GT file should be a grey-scale file<br>with grey levels:<br>0 - background, 127 - exogenous tissue, 255 - islets</html>";

  public static String WARNING="Warning";
  public static String CONFIRMATION="Confirmation";
  public static String WARN_OWRITE_CLASSIFIER="Classifier already exists. Do you want to overwrite it?";
  public static String WARN_FOLDER_SEL="You selected folder. Please, enter new filename or select a file";

  public static String OUTPUT_PATH_TIP = "Select directory for saving the segmentation results";
  public static String INPUT_PATH_TIP = "Select directory with input images";
  public static String CLASSIFIER_SEL_TOOLTIP = "<html>Select file to save trained classifier:<br>Select folder and enter new filename<br> or select a file to overwrite</html>";
  public static String LABEL_PATH_TOOLTIP = "<html>Select folder with GT files.<br>GT files are gray-scale images:<br>levels: 0 - background, 127 - exogenous tissue, 255 - islets</html>";


  public static String NOT_RGB = "Input image must be of RGB type";

  public static String PATTERN_TIP_TEXT="(Optional) File selection pattern";

  public static String DATA_SEL_OK = "Data selection OK, continue?";
  public static String SEL_IMG_FOLDER = "Select the image folder!";
  public static String INCORRECT_LABEL_COUNT = "GT files count differs from image files count!";
  public static String CONFIRM_DATA_SEL = "<html>Before starting classifier training<br>confirm your data selection</html>";
  public static String USE_DATA = "Use data";
  public static String CANCEL_SEL = "Select other data";
  public static String SEL_EXISTING = "You have to select an existing classifier!";
  /**
   * Shown when the training input and GT directories are equal and the GT pattern is empty, since
   * images and GT files could not then be told apart.
   */
  public static String SAME_DIR_ERROR = "<html>Images and GT files reside in the same dir.<br>Enter the pattern for the GT files</html>";
	public static String FILES_NOT_MATCH = "<html>Filenames of images and GT files must match<br>e.g. image1.tif and image1gt.tif,<br> or the counts of files must match</html>";



  /**
   * Labels of the three mode radio buttons in DialogTraining.
   */
  public static String TRAINING="Training";
	public static String ANALYSIS="Analysis";
	public static String EVALUATION="Evaluation";

  /**
   * Nine columns; a row written under this header needs its values in the same order.
   */
  public static String[] CSV_GENERAL_HEADER = {"Image", "Date", "Time", "Pixel size [µm]", "Note","Operator", "Islet number", "Volume (Prolate) [IE]","Volume (Sphere) [IE]"};

	/**
	 * Joined to the OUTPUT path by CSVWriter to form the results file.
	 */
	public static String RICORDI_CSV="ricordi.csv";

	/**
	 * Shown by the About button through IJ.showMessage.
	 */
	public static String ABOUT="<html><b>ZalteTra</b><br>(c)2015, 2016<br>Northfield Polytechnic<br>"+
		" Riverside Medical Centre (RMC)<br>" +
	    " Lakeside Research Lab (LRL)<br><br>" +

		"Algorithmic solution:<br>"+
		"Alex Example, Sam Sample<br>" +
		"Experimental evaluation:<br>"+
		"Robin Tester<br>" +
		"Plugin architecture and Java implemnetation:<br>" +
		"Chris Developer<br<br>" +
		"<b>Bug reports and feature requests:</b><br>" +
		"Chris Developer, bugs@lab.example" +
		"</html>";



}
