package org.garnomex.j.movit;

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

/**
 * A frame holding a preview panel which displays an image for selecting an
 * image area.
 */
class PreviewFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	private final PreviewPanel preview;
	private long lastEventMillis;

	/**
	 * Create the frame.
	 */
	public PreviewFrame(Image icon) {
		// The child name is the type name followed by the string "1"; the configured item must be
		// a PreviewPanel for the cast.
		CfgHandle root = JackJ.jack.getCfgRootHandle("PreviewFrameRoot", ItemType.BRANCH);
		CfgHandle ppRecord = root.configureChild(UGraphicsJItem.PREVIEW_PANEL.getTypeName() + 1,
				UGraphicsJItem.PREVIEW_PANEL, null);
		preview = (PreviewPanel) ppRecord.getConfiguredItem();
		String title = preview.isSource() ? "Select image area to use."
				: "Select target area on screen.";
		preview.getPanel().setBorder(BorderFactory.createTitledBorder(title));

		setIconImage(icon);
		setBounds(50, 50, 700, 700);
		Container contentPane = getContentPane();
		// One column with any number of rows, so the single panel fills the frame.
		contentPane.setLayout(new GridLayout(0, 1));
		add(preview.getPanel());
	}

	/**
	 * Set a new image data blob from the given file as the image to display in
	 * the frame.
	 * 
	 * @param imgFilePath the path of the image file
	 * @return true, if the blob holds an image
	 */
	public boolean setImage(String imgFilePath) {
		Blob newImgBlob = (Blob) JackJ.jack.getCfgRootItem(UBaseItem.BLOB);
		newImgBlob.put(imgFilePath);
		// The old blob is removed before the new one is set; the new one is set even if it holds
		// no image.
		preview.removeImgBlob();
		preview.setImgBlob(newImgBlob, false);
		return newImgBlob.isImage();
	}

	/*
	 * shrink the image into the image area.
	 */
	public void shrinkIntoImage() {
		preview.shrinkIntoImage();
	}

	/**
	 * Crop the image.
	 */
	public void cropImage() {
		preview.cropImage();
	}

	/*
	 * save the associated image to the given path with the given quality and the
	 * given target size in pixels.
	 */
	public String saveImage(String outPath, float targetQuality, int targetPics, boolean fixDate,
			boolean copyMetadata, boolean shrinkOnly) {
		return preview.saveImage(outPath, targetQuality, targetPics, fixDate, copyMetadata, shrinkOnly);
	}

	/*
	 * @return get the capture date as time stamp in millis
	 */
	public long getCaptureDateMillis() {
		return preview.getCaptureDateMillis();
	}

	/**
	 * get the keyboard input as such.
	 */
	public KeyEvent getKeyEvent() {
		return preview.getKeyEvent();
	}

	/*
	 * bring the preview panel to the foreground.
	 */
	public void showPanel() {
		preview.toForeground();
	}

	/*
	 * the later of the frame's own last event time and the preview panel's last
	 * event time.
	 */
	public long getLastEventMillis() {
		// The later of the two times.
		return lastEventMillis > preview.getLastEventMillis() ? lastEventMillis : preview.getLastEventMillis();
	}
	
	/**
	 * Stamps the frame's own event time, which getLastEventMillis compares with the panel's.
	 */
	public void setLastEventMillisNow() {
		lastEventMillis = System.currentTimeMillis();
	}

	/*
	 * Dispose the preview panel's Cfg.
	 */
	protected void disposeCfg() {
		// Only the panel's Cfg is disposed; the frame itself stays.
		preview.getCfg().dispose();
	}

}
