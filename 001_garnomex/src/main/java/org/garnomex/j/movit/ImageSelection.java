/*
 * An image area that, when its configuration has a parent ImgSelSelectPanel, also owns a
 * one-button panel. Clicking the button asks that panel to activate this selection by its
 * configuration name, and key releases on the button are forwarded to the panel's preview. Without
 * a parent it builds no widgets, and the button methods do nothing. It can also trim its own
 * corners symmetrically to match another selection's aspect ratio.
 */
package org.garnomex.j.movit;

import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.uGraphics.ImageArea;

public class ImageSelection extends ImageArea {

  private final ImgSelSelectPanel imgSelsPn;
  private final boolean           left;
  private final JPanel            panel;
  private final JButton           button;

  ImageSelection(CfgHandle cfg) {
    super(cfg);
    imgSelsPn = (cfg.getParent() == null ? null : (ImgSelSelectPanel) cfg.getParent()
        .getConfiguredItem());
    // True exactly when a parent panel exists; button and panel are null otherwise, so every use
    // of them is guarded by this flag.
    this.left = (imgSelsPn != null);
    if (left) {
      button = new JButton(cfg.getName());
      button.addMouseListener(new ImageSelection_button_mouseAdapter(this));
      button.addKeyListener(new ImgSelButton_keyListener(imgSelsPn.getPreviewForKeyEvent()));
      panel = new JPanel(new GridLayout(1, 0));
      panel.add(button);
    } else {
      button = null;
      panel = null;
    }
  }

  public ImageSelection getCopy() {
    return null;
  }

  JPanel getPanel() {
    return panel;
  }

  /**
   * Crop this ImageSelection to the AR of the targetSelection. If the AR of the
   * targetSelection is smaller than the AR of this ImageSelection, top and
   * bottom are cut, else the sides are cut.
   */
  void cropFitToTargetSelection(ImageSelection targetSelection) {
    if (targetSelection.getAR() < getAR()) {
      // cut top and bottom
      double cutPortion = 1.0 - (targetSelection.getAR() / getAR());
      // Example: target AR 1.0 and own AR 2.0 give cutPortion 0.5; with height 200, yOff is 50, so
      // 50 is added to corners[1] and taken from corners[3].
      int yOff = (int) (((double) height * cutPortion) / 2.0);
      corners[1] = corners[1] + yOff;
      corners[3] = corners[3] - yOff;
      updateCfg();
    } else {
      // cut the sides
      double cutPortion = 1.0 - (getAR() / targetSelection.getAR());
      // Equal ARs land here with cutPortion 0, so xOff is 0 and the corners stay unchanged.
      int xOff = (int) (((double) width * cutPortion) / 2.0);
      corners[0] = corners[0] + xOff;
      corners[2] = corners[2] - xOff;
      updateCfg();
    }

  }

  void setEnabled(boolean enabled) {
    if (left) {
      button.setEnabled(enabled);
    }
  }

  void updateImgSelLabel() {
    if (left) {
      button.setText(labelText());
    }
  }

  /**
   * Handle mouse click in button: activate the image selection.
   */
  private void button_mouseClicked() {
    // The panel finds the index by matching this name against its configuration children, and
    // ignores names it cannot find.
    imgSelsPn.setActiveImgSel(cfg.getName());
  }

  class ImageSelection_button_mouseAdapter extends MouseAdapter {

    private final ImageSelection adaptee;

    ImageSelection_button_mouseAdapter(ImageSelection adaptee) {
      this.adaptee = adaptee;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      adaptee.button_mouseClicked();
    }
  }

  class ImgSelButton_keyListener implements KeyListener {

    private final PreviewPanel adaptee;

    ImgSelButton_keyListener(PreviewPanel adaptee) {
      this.adaptee = adaptee;
    }

    @Override
    public void keyPressed(KeyEvent arg0) {
    }

    @Override
    public void keyReleased(KeyEvent arg0) {
      // Only key releases reach the preview; presses and typed keys are dropped.
      adaptee.keyReleased(arg0);    
    }

    @Override
    public void keyTyped(KeyEvent arg0) {
    }

  }
}
