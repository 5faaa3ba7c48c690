package org.garnomex.j.uGraphics;

import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.uGraphics.ImageArea;

/**
 * An extension of the ImageArea class which adds a GUI button to the
 * ImgSelSelectPanel it is nested in. Only one ImageSelection of a panel is
 * enabled (all others disabled), and key events on its button are forwarded
 * to the PreviewPanel.
 */
public class ImageSelection extends ImageArea {

	// the parent panel, null if not nested in an ImgSelSelectPanel.
	private final ImgSelSelectPanel parent;

	private boolean usePanel = false;

	// GUI elements, only present if there is a parent panel.
	private JPanel panel;
	private JButton button;

	/**
	 * Constructor providing the configuration of the nested image selection.
	 * 
	 * @param cfg
	 *            the configuration handle of this item
	 */
	protected ImageSelection(CfgHandle cfg) {
		super(cfg);
		// The configuration parent's item must be an ImgSelSelectPanel, or this cast fails.
		parent = (cfg.getParent() == null) ? null : (ImgSelSelectPanel) cfg
				.getParent().getConfiguredItem();
		// Without a parent, no button exists, and setEnabled and updateImgSelLabel do nothing.
		usePanel = (parent != null);
		if (usePanel) {
			button = new JButton(cfg.getName());
			button.addMouseListener(new ImageSelection_button_mouseAdapter(
					this));
			button.addKeyListener(new ImgSelButton_keyListener(parent
					.getPreviewForKeyEvent()));
			panel = new JPanel(new GridLayout(1, 0));
			panel.add(button);
		} else {
			panel = null;
			button = null;
		}
	}

	/**
	 * A copy without a panel, under a root of the same name, so it can be cropped to fit without
	 * changing this selection.
	 */
	public ImageSelection getCopy() {
		CfgHandle copyCfg = cfg.getJack().getCfgRootHandle(cfg.getName(), UGraphicsJItem.IMAGE_SELECTION);
		copyCfg.setValueByString(cfg.stringValue());
		return (ImageSelection) copyCfg.getConfiguredItem();
	}

	protected JPanel getPanel() {
		return panel;
	}

	/**
	 * Crop this ImageSelection symmetrically to match the aspect ratio of the
	 * target selection.
	 * 
	 * @param targetSelection
	 *            the target selection frame.
	 */
	protected void cropFitToTargetSelection(final ImageSelection targetSelection) {
		// The image area crops all four corners [x0, y0 .. x3, y3] symmetrically.
		super.cropFitToTargetSelection(targetSelection);
	}

	// BASIC JOBS FOR KEY BOARD INPUT AND DISPLAY

	protected void setEnabled(boolean enabled) {
		if (usePanel)
			button.setEnabled(enabled);
	}

	protected void updateImgSelLabel() {
		if (usePanel)
			button.setText(labelText());
	}

	// =======================================================================================
	// ACTION LISTENERS

	/**
	 * Activate this selection in the parent panel.
	 */
	protected void button_mouseClicked() {
		// Reached only through the button, which exists only when parent is not null.
		parent.setActiveImgSel(cfg.getName());
	}

	/**
	 * Mouse adapter for the button, activating this selection on click.
	 */
	protected class ImageSelection_button_mouseAdapter extends
			MouseAdapter {
		private final ImageSelection adaptee;

		ImageSelection_button_mouseAdapter(ImageSelection adaptee) {
			this.adaptee = adaptee;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			adaptee.button_mouseClicked();
		}
	}

	/**
	 * Key listener for the button, forwarding key releases to the PreviewPanel.
	 */
	class ImgSelButton_keyListener implements KeyListener {
		private final PreviewPanel adaptee;

		ImgSelButton_keyListener(PreviewPanel adaptee) {
			this.adaptee = adaptee;
		}

		/**
		 * Only key releases are forwarded. Presses and typed keys are ignored.
		 */
		public void keyPressed(KeyEvent e) {
			
		}

		public void keyReleased(KeyEvent e) {
			adaptee.keyReleased(e);
		}

		public void keyTyped(KeyEvent e) {
			
		}
	}

}
