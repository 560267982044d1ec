/*
 * Builds the window in which the user picks a mode, the input folder, the classifier file and,
 * when separate directories are used, the GT and output folders. It then runs the work through a
 * Processor. The constructor and the radio listeners keep the mode in the mode field and mirror it
 * into the static flags Parameters.classifierOwriteCheck and Parameters.resizeOnRead. Pressing Run
 * resets the GT grey levels, checks the paths, creates a Processor for the mode and loads the
 * images. Training then asks for confirmation in a second dialog before building the Weka dataset,
 * while analysis and evaluation go straight to processor.analyzer.
 */
package gui;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.util.ClassifierFile;

import gui.components.ButtonGrp;
import gui.components.PathSelectionPane;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ImageStatistics;

import inputprocessor.Processor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.swing.MigLayout;

import weka.core.Instances;

public class DialogTraining extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	private Parameters params;

	private JTextField patternLab = new JTextField();
	private boolean processData=true;

  private ImagePlus gt, img;
  private ImageStack[] imgResult;

  private Processor processor;


  private ButtonGrp startinfo;
  private JButton startBtn=new JButton("Run");
  private JButton saveBtn = new JButton("Save");
  private JButton loadBtn = new JButton("Load");
  private JButton infoBtn = new JButton("About");

  private JRadioButton btnTraining = new JRadioButton(StrDefs.TRAINING);
  private JRadioButton btnAnalysis = new JRadioButton(StrDefs.ANALYSIS, true);
  private JRadioButton btnEvaluation = new JRadioButton(StrDefs.EVALUATION);

  /**
   * Current mode; written by the constructor and the radio listeners, read when Run is pressed and
   * by the confirmation dialog's Use data handler.
   */
  private RunningMode mode = RunningMode.ANALYSIS;


  /**
   * Brings the current ImageJ image window to the front, or else the window with the stored old
   * training title; when no image is current that title must not be null, as isEmpty is called on
   * it.
   */
  private void windowToFront(Parameters params) {
  	String oldTitle = Parameters.getData(Key.IN_TRAINING).getOldTitle();
  	ImagePlus current = WindowManager.getCurrentImage();

		if (current!=null) {
			String t = current.getTitle();
			WindowManager.toFront( WindowManager.getWindow(t) );
		} else if ( !oldTitle.isEmpty() ) {
			WindowManager.toFront(WindowManager.getWindow(oldTitle));
		}
  }





	/**
	 * Asks the user to confirm the data selection: on confirmation the training
	 * is started, otherwise the processing is cancelled and the start button re-enabled.
	 */
	private void confirm(final JButton startBtn) {

		Frame f = null;
		// A null Frame leaves the dialog without an owner, and false makes it modeless, so confirm
		// returns at once and training starts later from the Use data handler.
		final JDialog dialog = new JDialog(f ,"Confirm data", false);

		// Closing the window acts like Select other data: the Run button comes back and the
		// Processor is cancelled.
		dialog.addWindowListener(new WindowAdapter() {
				@Override
			  public void windowClosing(WindowEvent e) {
			    startBtn.setEnabled( true );
			    processor.cancel();
			    super.windowClosing(e);
			  }
			});

		Container cp = dialog.getContentPane();
		cp.setLayout(new BorderLayout());

		JLabel l = new JLabel(StrDefs.CONFIRM_DATA_SEL);

		cp.add(l, BorderLayout.NORTH);

		JPanel p = new JPanel();
		p.setLayout(new FlowLayout());

		JButton yes = new JButton(StrDefs.USE_DATA);
		yes.addActionListener(new ActionListener() {
			@Override
      public void actionPerformed(ActionEvent e) {
				dialog.dispose();

				// Uses the mode at the moment of the click; in any other mode the dialog only
				// closes.
				if (mode == RunningMode.TRAINING) {

					Instances set = processor.datasetForTraining();
					processor.wekaTrainer(set, startBtn);

				}
      	}
			});

		p.add(yes);

		JButton no = new JButton(StrDefs.CANCEL_SEL);
		no.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startBtn.setEnabled(true);
				processor.cancel();
				dialog.dispose();
			}
		});

		p.add(no);


		cp.add(p, BorderLayout.SOUTH);

		dialog.pack();

		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		dialog.toFront();


	}


  private boolean classCheckExist() {
  	File cls = new File( Parameters.getPath(Key.CLASSIFIER_NAME) );
  	return cls.exists();
  }

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == startBtn) {

		  // Closes image windows from an earlier run; the Histogram window is also taken out of
		  // the WindowManager list.
		  WindowManager.closeAllWindows();
		  Window h = WindowManager.getWindow("Histogram");
		  WindowManager.removeWindow(h);

			// the 0/127/255 GT levels, which a binary GT changes in Training
			Parameters.gtMap.put(Parameters.GT.EXO, 127);
			Parameters.gtMap.put(Parameters.GT.ISL, 255);
			Parameters.gtMap.put(Parameters.GT.BG, 0);

			if (mode == RunningMode.TRAINING) {

				// An existing classifier not yet confirmed is handed to ClassifierFile.checkFile,
				// and the run below goes on only if classifierConfirmed is true by then. The flag
				// is static and nothing here clears it, so once it is set, later runs skip this
				// check.
				if (classCheckExist() && !Parameters.classifierConfirmed) {
					ClassifierFile.checkFile( new File( Parameters.getPath(Key.CLASSIFIER_NAME) ) );
				} else {
					Parameters.classifierConfirmed = true;
				}

				if (Parameters.useSingleDir) {
					Parameters.setPath(Key.GT_DIR, Parameters.getPath(Key.IN_TRAINING));
				}

				// With useSingleDir the two paths are equal after the copy above, so training then
				// needs a non-empty GT pattern; otherwise the error is shown and the run stops.
				if (Parameters.getPath(Key.IN_TRAINING).equals(Parameters.getPath(Key.GT_DIR)) && Parameters.getPattern(Key.GT_DIR).equals("")) {
					IJ.error(StrDefs.SAME_DIR_ERROR);
					return;
		    }

				if (Parameters.classifierConfirmed) {
					startBtn.setEnabled(false);

					windowToFront(params);

					processor = new Processor(params, mode);

					gt = processor.getGT();

					// binary GT (0/1): islets are labelled with 1, no exogenous tissue
					ImageStatistics stats = gt.getStatistics();
					// Example: a GT with levels 0 and 1 has max 1.0, so islets become 1 and EXO is
					// dropped, while a GT with max 255 keeps 0/127/255. The reset at the top of
					// the Run branch restores the three levels for the next run.
					if (stats.max==1.0 ) {
						Parameters.gtMap.remove(Parameters.GT.EXO);
						Parameters.gtMap.put(Parameters.GT.ISL, 1);
						Parameters.gtMap.put(Parameters.GT.BG, 0);
					}

					img = processor.getImg(gt);

					// If no images were loaded or the stack is empty, the Run button is given back
					// and the run stops.
					if (img==null || img.getStackSize()==0) {
						startBtn.setEnabled(true);
						return;
					}

					processor.roisToOverlay(gt, img);

					confirm(startBtn);

				}


			} else { // ANALYSIS or EVAL

				// In single-directory mode results go into the analysis input folder, and setPath
				// also stores that choice.
				if (Parameters.useSingleDir) {
					Parameters.setPath(Key.OUTPUT, Parameters.getPath(Key.IN_ANALYSIS));
				}

				// prevent gtFromImageName in analysis
				boolean saveGTFlag = Parameters.gtFromImageName;
				Parameters.gtFromImageName =false;

				windowToFront(params);
				processor = new Processor(params, mode);

				img = processor.getImg(null);
				if (img==null || img.getStackSize()==0) {
					startBtn.setEnabled(true);
					return;
				}

				processor.analyzer(startBtn);

				// restore the saved flag
				Parameters.gtFromImageName = saveGTFlag;
			}

		}  // start btn pressed

	}



	/**
	 * Keeps the given mode and sets the static flags as that mode's radio button would; both flags
	 * are true only for TRAINING.
	 */
	public DialogTraining( final Parameters params, RunningMode defaultMode) {

		this.params = params;
		// the default mode's settings, as its radio button sets them
		mode = defaultMode;
		Parameters.classifierOwriteCheck = Parameters.resizeOnRead = (mode == RunningMode.TRAINING);


		// Swing components take their UI when created, so the panes built below get the
		// cross-platform look, and after the later switch only components created afterwards use
		// the system look.
		try {
		    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e1) {
			e1.printStackTrace();
		}

		JDialog trainingPane = new JDialog();
		trainingPane.setLayout(new MigLayout("wrap 1", "grow, fill, push", ""));

		trainingPane.setTitle("ZalteTra");

		// ButtonGroup makes the three mode buttons mutually exclusive; modeSel is the component
		// that is added to the window.
		ButtonGroup modeSelRadio = new ButtonGroup();
		modeSelRadio.add(btnAnalysis);
		modeSelRadio.add(btnTraining);
		modeSelRadio.add(btnEvaluation);

		ButtonGrp modeSel = new ButtonGrp();
		modeSel.add(btnAnalysis);
		modeSel.add(btnTraining);
		modeSel.add(btnEvaluation);


		trainingPane.add(modeSel);
		/* data in/data in, data out dir selection */

		Key key = (defaultMode == RunningMode.ANALYSIS) ? Key.IN_ANALYSIS : Key.IN_TRAINING ;

		// The input pane starts on IN_ANALYSIS in ANALYSIS mode and on IN_TRAINING otherwise.
		PathSelectionPane fileDirSel;

		if (defaultMode == RunningMode.ANALYSIS) {
			fileDirSel = new PathSelectionPane(params, StrDefs.INPUT_FOLDER, key, "Image pattern", "", false, "GT pattern" );
		} else {
			fileDirSel = new PathSelectionPane(params, StrDefs.INPUT_FOLDER, key, "", "", false );
		}

		trainingPane.add(fileDirSel);

		PathSelectionPane classifierSel = new PathSelectionPane(params, StrDefs.CLASSIFIER_READ, Key.CLASSIFIER_NAME, StrDefs.CLASSIFIER_SEL_TOOLTIP, true );
		trainingPane.add(classifierSel);

		// One card shows at a time: the GT pane is first and the output pane last, so training
		// shows the GT folder and analysis shows the output folder. With useSingleDir neither pane
		// is created and the card panel stays empty.
		CardLayout cards = new CardLayout();
		JPanel panels = new JPanel(cards);

		PathSelectionPane labelDirSel, resultDirSel;

		if (!Parameters.useSingleDir) {
			labelDirSel = new PathSelectionPane(params, StrDefs.LABEL_FOLDER, Key.GT_DIR, StrDefs.LABEL_PATH_TOOLTIP, false );
			panels.add(labelDirSel);
		} else {
			// Assigned null so the variable is definitely assigned for the training listener,
			// which captures it and skips it when null.
			labelDirSel = null;
		}

		if (!Parameters.useSingleDir) {
			resultDirSel = new PathSelectionPane(params, StrDefs.OUTPUT_FOLDER, Key.OUTPUT, "File suffix", StrDefs.OUTPUT_PATH_TIP, false );
			panels.add(resultDirSel);
		}

		trainingPane.add(panels);

		if (defaultMode == RunningMode.ANALYSIS) {
			cards.last(panels);
		} else {
			cards.first(panels);
		}

		try {
		    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}

		/* buttons : start, info */
		startBtn.setBackground(Color.GREEN);
	  startinfo = new ButtonGrp();
		// Only the Run button is routed to actionPerformed; the mode and About buttons get their
		// own listeners below.
		startBtn.addActionListener(this);

		startinfo.vSetup(startBtn, infoBtn);
		trainingPane.add(startinfo);

		trainingPane.pack();
		trainingPane.setVisible(true);

		btnAnalysis.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mode = RunningMode.ANALYSIS;
				Parameters.classifierOwriteCheck =false;
				Parameters.resizeOnRead = false;
				classifierSel.setTitle(StrDefs.CLASSIFIER_READ );

				File newClasf = new File( Parameters.getPath(Key.CLASSIFIER_NAME) );
				File oldClasf = new File( Parameters.getPath(Key.OLD_CLASSIFIER_NAME));

				// If neither the current nor the old classifier file exists, only an error is
				// shown and the pane keeps its path; otherwise the current file is preferred over
				// the old one.
				if (!newClasf.exists() && !oldClasf.exists())  {
					IJ.error(StrDefs.SEL_EXISTING);
				} else {
					classifierSel.setPath( (newClasf.exists()) ? Key.CLASSIFIER_NAME : Key.OLD_CLASSIFIER_NAME );
				}

				fileDirSel.setKey(Key.IN_ANALYSIS);

				cards.last(panels);
			} });

		btnTraining.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mode = RunningMode.TRAINING;
				Parameters.classifierOwriteCheck =true;
				Parameters.resizeOnRead = true;
				fileDirSel.setKey(Key.IN_TRAINING);
				if (labelDirSel!=null) {
					labelDirSel.setGTPattern(Key.GT_DIR);
				}
				classifierSel.setTitle(StrDefs.CLASSIFIER_WRITE );
				cards.first(panels);

			} });
		// Evaluation changes only the mode, the flags and the input key; the card and the
		// classifier title stay as the previous mode left them.
		btnEvaluation.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mode = RunningMode.EVALUATION;
				Parameters.classifierOwriteCheck=false;
				Parameters.resizeOnRead = false;
				fileDirSel.setKey(Key.IN_ANALYSIS);
			} });


		infoBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
					IJ.showMessage("About", StrDefs.ABOUT);
			} });


	}



}
