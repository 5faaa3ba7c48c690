/*
 * Top-level window that hosts a PreviewPanel taken from the configuration tree and passes image,
 * crop, save and query calls through to it. The constructor builds the panel record under a root
 * branch and titles the border by whether the panel is a source. The frame keeps its own
 * last-event time, which is combined with the panel's.
 */
package org.garnomex.j.uGraphics;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.ItemType;
import org.garnomex.c.uBase.Blob;
import org.garnomex.c.uBase.UBaseItem;
import org.garnomex.j.jack.JackJ;

public class PreviewFrame extends JFrame {

  /**
   * serial number
   */
  private static final long serialVersionUID = 1L;

  private final PreviewPanel preview;

  private long lastEventMillis;

  public PreviewFrame(Image icon) {
  	// The child record name is the type name with "1" appended.
  	CfgHandle root = JackJ.jack.getCfgRootHandle("PreviewFrameRoot", ItemType.BRANCH);
  	CfgHandle ppRecord = root.configureChild(
        UGraphicsJItem.PREVIEW_PANEL.getTypeName() + 1, UGraphicsJItem.PREVIEW_PANEL, null);
    preview = (PreviewPanel) ppRecord.getConfiguredItem();
    String title = preview.isSource() ?  "Select image area to use." :  "Select target area on screen.";
    preview.getPanel().setBorder(BorderFactory.createTitledBorder(title));
    setIconImage(icon);
    setBounds(50, 50, 700, 700);
    Container contentPane = getContentPane();
    contentPane.setLayout(new GridLayout(0, 1));
    add(preview.getPanel());
  }

  /**
   * Loads the file into a Blob from the configuration root and swaps it in place of the panel's
   * current blob; returns whether the Blob reports holding an image.
   */
  public boolean setImage(String imgFilePath) {
    Blob newImgBlob = (Blob) JackJ.jack.getCfgRootItem(UBaseItem.BLOB);
    newImgBlob.put(imgFilePath);
      preview.removeImgBlob();
      preview.setImgBlob(newImgBlob, false);
      return newImgBlob.isImage();
  }

  public void shrinkIntoImage(){
  	preview.shrinkIntoImage();
  }

  public void cropImage() {
  	preview.cropImage();
  }

  public String saveImage(String outPath, float targetQuality, int targetPics, boolean fixDate, boolean copyMetadata, boolean shrinkOnly) {
  	return preview.saveImage(outPath, targetQuality, targetPics, fixDate, copyMetadata, shrinkOnly);
  }

  public long getCaptureDateMillis() {
  	return preview.getCaptureDateMillis();
  }

  public KeyEvent getKeyEvent() {
  	return preview.getKeyEvent();
  }
  
  public void showPanel() {
  	preview.toForeground();
  }
  
  public long getLastEventMillis() {
  	// The later of the frame's own timestamp and the panel's, so activity in either counts.
  	return lastEventMillis > preview.getLastEventMillis() ? lastEventMillis : preview.getLastEventMillis();
  }
  
  public void setLastEventMillisNow() {
  	lastEventMillis = System.currentTimeMillis();
  }
  
  /**
   * Releases the panel's configuration record.
   */
  protected void disposeCfg() {
   	preview.getCfg().dispose();
  }

  
}
