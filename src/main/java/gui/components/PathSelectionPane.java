/*
 * Builds a titled panel with a browse button and a path field, plus optional pattern and
 * GT-pattern fields. Each edit of a field is written straight into Parameters under the pane's
 * current key, so there is no separate save step. setKey changes which key the path and pattern
 * fields edit and reloads them. The GT pattern field edits gtKey, which setGTPattern can change.
 */
package gui.components;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/** Selection of a folder or file with its file name patterns; what is entered goes at once to Parameters */
public class PathSelectionPane extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Read by the listeners at edit time, so a later setKey redirects every following edit.
	 */
	private Key key;
	private Key gtKey = Key.GT_DIR;
	private JTextField path, pattern, gtPattern;
	private TitledBorder border;

	public PathSelectionPane(Parameters params, String title, Key key, String patternLabel, String tooltip, boolean selectFile, String gtPatternLabel) {
		this.key = key;
		border = BorderFactory.createTitledBorder(title);
		setBorder(border);
		// Two columns: the button or label on the left and a growing field on the right.
		setLayout(new MigLayout("wrap 2", "[][grow, fill]"));

		JButton browse = new JButton("...");
		browse.addActionListener(e -> {
			// Opens at whatever path is typed now.
			JFileChooser chooser = new JFileChooser(path.getText());
			chooser.setFileSelectionMode(selectFile ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY);
			// Uses the filter of the key the pane edits at click time.
			if (Parameters.getFilter(this.key) != null) {
				chooser.setFileFilter(Parameters.getFilter(this.key));
			}
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				// Setting the text fires the field's listener, which stores the choice in
				// Parameters.
				path.setText(chooser.getSelectedFile().getPath());
			}
		});
		add(browse);
		// The browse listener reads path only on a click, so it may be created after the button.
		path = field(Parameters.getPath(key), tooltip, v -> Parameters.setPath(this.key, v));

		// An empty label means no pattern field; pattern then stays null, which setKey checks.
		if (!patternLabel.isEmpty()) {
			add(new JLabel(patternLabel));
			pattern = field(Parameters.getPattern(key), StrDefs.PATTERN_TIP_TEXT, v -> Parameters.setPattern(this.key, v));
		}
		if (gtPatternLabel != null) {
			add(new JLabel(gtPatternLabel));
			gtPattern = field(Parameters.getPattern(gtKey), StrDefs.PATTERN_TIP_TEXT, v -> Parameters.setPattern(gtKey, v));
		}
	}

	public PathSelectionPane(Parameters params, String title, Key key, String patternLabel, String tooltip, boolean selectFile) {
		this(params, title, key, patternLabel, tooltip, selectFile, null);
	}

	public PathSelectionPane(Parameters params, String title, Key key, String tooltip, boolean selectFile) {
		this(params, title, key, "", tooltip, selectFile, null);
	}

	// a text field whose every change goes to the setter
	private JTextField field(String text, String tooltip, Consumer<String> setter) {
		JTextField f = new JTextField(text, 30);
		f.setToolTipText(tooltip);
		f.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { setter.accept(f.getText()); }
			public void removeUpdate(DocumentEvent e) { setter.accept(f.getText()); }
			public void changedUpdate(DocumentEvent e) { setter.accept(f.getText()); }
		});
		add(f);
		return f;
	}

	public void setTitle(String title) {
		// Changing the border title alone does not redraw the panel, hence the repaint.
		border.setTitle(title);
		repaint();
	}

	/** Edit and show the path and pattern of another key */
	public void setKey(Key key) {
		// The key must change first: otherwise setting the text would write the new key's path
		// over the old key.
		this.key = key;
		path.setText(Parameters.getPath(key));
		if (pattern != null) {
			pattern.setText(Parameters.getPattern(key));
		}
	}

	/** Take the stored path of another key as this pane's */
	public void setPath(Key from) {
		// The listener stores this path under this pane's key as well.
		path.setText(Parameters.getPath(from));
	}

	public void setGTPattern(Key key) {
		gtKey = key;
		if (gtPattern != null) {
			gtPattern.setText(Parameters.getPattern(key));
		}
	}
}
