/*
 * Renders list cells for thumbnail items as a name label on top, a scaled image on the left and a
 * footer label at the bottom. Each render call clears and refills the one reused panel, picks the
 * border and background from the selection state, and wraps the item's image in a new ImagePanel.
 * ImagePanel paints its image scaled to fit its current size, keeping the aspect ratio, and
 * centred along the axis with spare room.
 */
package org.garnomex.j.uUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uUtils.ThumbItem;

/**
 * Class to render a thumbnail item with name, image and footer.
 */
class ThumbRenderer extends JPanel implements
		ListCellRenderer<ThumbItem> {

	private static final long serialVersionUID = 1L;
	private static final int THUMB_SIZE_WH = 100;
	private static final Border selectedBorder = new LineBorder(Color.DARK_GRAY);
	private static final Border normalBorder = new LineBorder(Color.WHITE);
	private static final Color selectedColor = new Color(220, 220, 240);
	private static final Color normalColor = new Color(250, 250, 250);

	/**
	 * Constructor
	 */
	public ThumbRenderer() {
		super(new BorderLayout());
		setPreferredSize(new Dimension(THUMB_SIZE_WH, THUMB_SIZE_WH));
	}

	/**
	 * @param list
	 *            the list
	 * @param thumbToShow
	 *            the item to show.
	 * @param index
	 *            the index of the item
	 * @param isSelected
	 *            if the item is selected
	 * @param hasFocus
	 *            if the item has focus
	 */
	@Override
	public Component getListCellRendererComponent(
			JList<? extends ThumbItem> list, ThumbItem thumbToShow,
			int index, boolean isSelected, boolean hasFocus) {
		// Clearing is required because the same panel is returned for every cell; otherwise labels
		// and images from earlier cells would accumulate.
		removeAll();
		JLabel topL = new JLabel();
		String nameToShow = thumbToShow.getName();
		topL.setText(nameToShow);
		UImageIF uimage = thumbToShow.getImage();
		// With no item image, a blank 128x128 transparent image is used so ImagePanel always has
		// something to paint; otherwise the cast requires the item's image to be a BufferedImage.
		BufferedImage toDraw = (uimage != null) ? (BufferedImage) thumbToShow
				.getImage().getImage() : new BufferedImage(128, 128,
				BufferedImage.TYPE_INT_ARGB);
		ImagePanel imgPanel = new ImagePanel(toDraw);
		JLabel bottomL = new JLabel();
		String bottomText = thumbToShow.getFooter();
		// An empty or null footer is replaced by "..." as a placeholder.
		if (bottomText == null || bottomText.isEmpty())
			bottomText = "...";
		if (isSelected) {
			this.setBorder(selectedBorder);
			this.setBackground(selectedColor);
		} else {
			this.setBorder(normalBorder);
			this.setBackground(normalColor);
		}
		bottomL.setText(bottomText);
		this.add(topL, BorderLayout.NORTH);
		this.add(imgPanel, BorderLayout.WEST);
		this.add(bottomL, BorderLayout.SOUTH);
		return this;
	}

	class ImagePanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private final BufferedImage image;

		public ImagePanel(BufferedImage image) {
			setPreferredSize(new Dimension(THUMB_SIZE_WH, THUMB_SIZE_WH));
			this.image = image;
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			final int iw = image.getWidth();
			final int ih = image.getHeight();
			int tw = this.getWidth();
			int th = this.getHeight();
			// Both ratios are height over width, so a larger value means a relatively taller
			// shape.
			final double iar = ((double) ih) / iw;
			final double tar = ((double) th) / tw;
			int xOff = 0;
			int yOff = 0;
			// scale to fit, keeping the aspect ratio, and center the image
			if (iar > tar) {
				tw = (int) (th / iar);
				xOff = (this.getWidth() - tw) / 2;
			} else {
				th = (int) (tw * iar);
				yOff = (this.getHeight() - th) / 2;
			}
			// A BufferedImage is already fully loaded, so no image observer is needed.
			g.drawImage(image, xOff, yOff, tw, th, null);
		}
	}

}
