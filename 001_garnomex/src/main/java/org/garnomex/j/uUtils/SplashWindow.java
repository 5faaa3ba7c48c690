/*
 * Shows a borderless, always-on-top 400x140 splash frame centered on the screen. The icon sits on
 * the left and a text label on the right, over a background tiled from a 128-pixel resource image.
 * run shows the frame, sleeps for millis on the calling thread and hides the frame again, so
 * running it on its own thread keeps the caller from blocking. busy is volatile so that other
 * threads polling isBusy see when the window has closed.
 */
package org.garnomex.j.uUtils;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.garnomex.c.uUtils.ResFactory;
import org.garnomex.j.jack.JackJ;

public class SplashWindow extends JFrame implements Runnable {

	private static final int SPLASH_W = 400;
	private static final int SPLASH_H = 140;
	private static final long serialVersionUID = 4922896387552L;
	private final int millis;
	private volatile boolean busy = false;

	public SplashWindow(Image icon, String text, int millis) {

		setIconImage(icon);
		getContentPane().setLayout(new BorderLayout());
		this.millis = millis;

		setAlwaysOnTop(true);
		setResizable(false);
		setUndecorated(true);
		setSize(SPLASH_W, SPLASH_H);
		setMinimumSize(new Dimension(SPLASH_W, SPLASH_H));
		setPreferredSize(new Dimension(SPLASH_W, SPLASH_H));
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = getSize();
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		// On a 1920x1080 screen this gives ((1920-400)/2, (1080-140)/2) = (760, 470).
		setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);

		/*
		 * Use a background image of size 128 as tile.
		 */
		ImageIcon splashBackground = new ImageIcon(
				((BufferedImage) ResFactory.MainImage.SPLASH_BACKGROUND.getIcon(JackJ.jack, 128, false).getImage()));
		FilledPanel panel = new FilledPanel(splashBackground);
		panel.setLayout(new BorderLayout());
		// The canvas gets the same tile so that its background matches the panel around it.
		SplashCanvas imgPanel = new SplashCanvas(icon, splashBackground.getImage());
		panel.add(imgPanel, BorderLayout.WEST);
		JLabel splashLabel = new JLabel(text);
		Border b = new EmptyBorder(5, 5, 5, 5);
		splashLabel.setBorder(b);
		panel.add(splashLabel);

		/*
		 * Produce the window
		 */
		getContentPane().setLayout(new GridLayout(1, 0));
		add(panel);
	}

	/**
	 * When started, the splash window opens and closes after the time.
	 */
	@Override
	public void run() {
		busy = true;
		setVisible(true);
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
		setVisible(false);
		busy = false;
	}

	public boolean isBusy() {
		return busy;
	}

	class FilledPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		private final Image image;

		FilledPanel(ImageIcon image) {
			this.image = image.getImage();
			repaint();
		}

		public void paintComponent(Graphics g) {
			int w = getWidth();
			int h = getHeight();
			int iw = image.getWidth(null);
			int ih = image.getHeight(null);
			// Tiles from the top-left corner; a 400x140 panel with 128-pixel tiles draws 4 columns
			// by 2 rows, with the edge tiles clipped.
			for (int x = 0; x < w; x += iw) {
				for (int y = 0; y < h; y += ih) {
					g.drawImage(image, x, y, null);
				}
			}
		}
	}

	/**
	 * Set up a canvas for the icon.
	 */
	class SplashCanvas extends Canvas {

		private static final long serialVersionUID = 4922896387551L;
		private final Image img;
		private final Image fill;
		private final int iw;
		private final int ih;
		private final int fw;
		private final int fh;

		public SplashCanvas(Image img, Image fill) {
			this.img = img;
			this.fill = fill;
			iw = img.getWidth(null);
			ih = img.getHeight(null);
			fw = fill.getWidth(null);
			fh = fill.getHeight(null);
		}

		/**
		 * Makes BorderLayout.WEST give the canvas the icon's width.
		 */
		public Dimension getPreferredSize() {
			return new Dimension(img.getWidth(null), img.getHeight(null));
		}

		public void paint(Graphics g) {
			int cw = getWidth();
			int ch = getHeight();
			for (int x = 0; x < cw; x += fw) {
				for (int y = 0; y < ch; y += fh) {
					g.drawImage(fill, x, y, null);
				}
			}
			// Centers the icon: a 128-wide canvas with a 64-wide icon gives xOff 32, while a
			// canvas smaller than the icon uses 0 and clips the icon at the right or bottom.
			final int xOff = (cw > iw ? (cw - iw) / 2 : 0);
			final int yOff = (ch > ih ? (ch - ih) / 2 : 0);
			g.drawImage(img, xOff, yOff, iw, ih, null);
		}
	}

}
