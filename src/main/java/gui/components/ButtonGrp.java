/*
 * A panel that holds the start and info buttons side by side, in that order.
 */
package gui.components;

import javax.swing.JButton;
import javax.swing.JPanel;

/** A row of buttons */
public class ButtonGrp extends JPanel {

	private static final long serialVersionUID = 1L;

	public void vSetup(JButton startBtn, JButton infoBtn) {
		add(startBtn);
		add(infoBtn);
	}
}
