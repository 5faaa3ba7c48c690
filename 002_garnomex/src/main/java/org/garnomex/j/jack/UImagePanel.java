package org.garnomex.j.jack;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.EventParent;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.ItemType;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.jack.UImagePanelIF;
import org.garnomex.c.uGraphics.CornerBadge;
import org.garnomex.c.uGraphics.ImageArea;
import org.garnomex.c.uGraphics.URaster;

/*******************************************************************************
 * A panel with a canvas to display an image. The mouse position is tracked in
 * pixels of the original image. Dragging moves, scales or spins the image, or,
 * if a selection area is configured and visible, modifies the selection.
 * <p>
 * The {@link UImagePanel} has several views it can provide, depending on the
 * parameter "mode" on the constructor:
 * <ul>
 * <li>-1: No canvas and no status line are created.</li>
 * <li>0: Only a plain image is displayed.</li>
 * <li>1: Additionally, the status line with image size and mouse position is
 * shown.</li>
 * <li>2: As 1, with the controls flag set.</li>
 * </ul>
 * </p>
 ******************************************************************************/
public class UImagePanel extends JPanel implements UImagePanelIF {

	private static final long serialVersionUID = 1L;

	// dragging modes
	private final static int DRAG_MODE_MOVE = 0;
	private final static int DRAG_MODE_SCALE = 1;
	private final static int DRAG_MODE_SPIN = 2;

	private final EventParent eventParent;

	/** the canvas {@link ImageCanvas} on which the image is drawn */
	private final ImageCanvas canvas;

	/** the status line {@link JLabel} providing image size and mouse position */
	private final JLabel statusLabel;

	/** the configured flag of displaying the status <code>true</code> or not */
	private final boolean showStatus;

	/**
	 * the configured flag of displaying the controls <code>true</code> or not
	 */
	private final boolean showControls;

	private boolean enableEventForwarding = true;

	/**
	 * the mode of dragging either {@link #DRAG_MODE_MOVE} or
	 * {@link #DRAG_MODE_SCALE} or {@link #DRAG_MODE_SPIN}
	 */
	private int dragMode;

	public UImagePanel(EventParent eventParent, int mode, CfgHandle selectionCfg) {
		this.eventParent = eventParent;
		setLayout(new BorderLayout());
		// create canvas to display image
		canvas = new ImageCanvas(this, selectionCfg);
		// The canvas shows a 128 pixel placeholder icon until a real image is set.
		canvas.setImage((BufferedImage) ItemType.NOTHING.getIcon(JackJ.jack, 128, false).getImage());
		canvas.setVisible(true);
		add(canvas, BorderLayout.CENTER);
		// the status line is only added for modes 1 and 2.
		statusLabel = new JLabel();
		statusLabel.setAlignmentX(LEFT_ALIGNMENT);
		showStatus = (mode == 1 || mode == 2);
		if (showStatus)
			add(statusLabel, BorderLayout.SOUTH);
		// mode 2 sets the controls flag.

		showControls = (mode == 2);

		// display
		updateStatus();
	}

	/**
	 * Recalculate the dimensions and - if selection is visible - update the
	 * selection. Then trigger a repaint.
	 */
	public void refreshImage() {
		canvas.refresh();
	}

	/**
	 * Create the information in the status box. Also applies the hovered border
	 * selection to the selection area and redraws, if it changed.
	 */
	private void updateStatus() {
		// The hovered border part is pushed into the selection, and the canvas is redrawn only
		// when that part changed. Plain mouse moves therefore do not redraw every time.
		if (canvas != null && canvas.selImgArea != null)
			if (canvas.selImgArea.getBorderSelection() != canvas.closest) {
				canvas.selImgArea.setSelection(canvas.closest);
				canvas.refresh();
			}
		String statusText = "image: " + canvas.imgW + "*" + canvas.imgH + ". Mouse @ "
				+ (canvas == null ? "(null)" : canvas.ptr1AtI);
		statusLabel.setText(statusText);
	}

	/**
	 * @return the position of the pixel the mouse is pointing at on the image
	 */
	public URaster.Pixel getMouseOnImage() {
		if (canvas == null)
			return null;
		else
			return canvas.ptr1AtI;
	}

	@Override
	public void setEnabled(boolean enable) {
		// This only switches the forwarding of mouse events to the canvas. The Swing enabled state
		// of the panel is left untouched.
		enableEventForwarding = enable;
	}

	/*
	 * Interface UImagePanelIF
	 */

	@Override
	public URaster.Pixel getDraggedCenter() {
		// These getters return the values of the last completed drag. They are copied in
		// mouseReleased and stay unchanged while a new drag runs.
		return canvas.draggedCenterLast;
	}

	@Override
	public double getDraggedScale() {
		return canvas.draggedScaleLast;
	}

	@Override
	public double getDraggedSpin() {
		return canvas.draggedSpinLast;
	}

	@Override
	public void setImage(UImageIF img) {
		// wait briefly for a non-empty image
		int timeOut = 10;
		// This waits at most 10 rounds of 10 ms, about 100 ms. An interruption is ignored and the
		// countdown continues.
		while (img == null && timeOut > 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// void
			}
			timeOut--;
			if (timeOut == 0)
				System.out.println("UImagePanel.setImage ran into timeout.");
		}
		if (img == null)
			canvas.setImage(null);
		else
			canvas.setImage((BufferedImage) img.getImage());
	}

	@Override
	public void initSelection(float size) {
		if (canvas == null)
			return;
		// The selection is sized as a fraction of the image. For example, with an 800*400 image
		// and size 0.5, w=400 and h=200.
		int w = (int) ((float) canvas.imgW * size);
		int h = (int) ((float) canvas.imgH * size);
		// If either side rounds down to zero (a tiny image or size 0), the selection is left as it
		// was.
		if (w * h == 0)
			return;
		if (canvas.selImgArea == null)
			return;
		canvas.selImgArea.setImgW(canvas.imgW);
		canvas.selImgArea.setImgH(canvas.imgH);
		canvas.selImgArea.setSpin(0.0d);
		// The corners are indexed clockwise from top left. With w=400 and h=200 they are
		// (200,100), (600,100), (600,300) and (200,300), a frame centered on the 800*400 image.
		canvas.selImgArea.setCorner(w / 2, h / 2, 0);
		canvas.selImgArea.setCorner(3 * w / 2, h / 2, 1);
		canvas.selImgArea.setCorner(3 * w / 2, 3 * h / 2, 2);
		canvas.selImgArea.setCorner(w / 2, 3 * h / 2, 3);
	}

	@Override
	public CfgHandle getSelectionCfg() {
		if (canvas == null || canvas.selImgArea == null)
			return null;
		else
			return canvas.selImgArea.getCfg();
	}

	/********************************************************************************
	 * Internal class of {@link UImagePanel} which takes over the drawing and mouse
	 * event handling.
	 ******************************************************************************/
	private class ImageCanvas extends Canvas {

		private static final long serialVersionUID = 1L;

		final int[] cols = CornerBadge.COLOR_SCHEME_GREEN_GRAY;
		final Color sc = new Color(cols[3], true); // standard color
		final Color dc = new Color(cols[2], true); // dragged color

		final UImageIF cbso = CornerBadge.getCornerBadge(CornerBadge.Mode.OUTER, CornerBadge.Type.SQUARE)
				.getColoredIcon(JackJ.jack, cols);
		final UImageIF cbco = CornerBadge.getCornerBadge(CornerBadge.Mode.OUTER, CornerBadge.Type.CIRCLE)
				.getColoredIcon(JackJ.jack, cols);
		final UImageIF cbto = CornerBadge.getCornerBadge(CornerBadge.Mode.OUTER, CornerBadge.Type.TRAPEZOID)
				.getColoredIcon(JackJ.jack, cols);
		final UImageIF cbsi = CornerBadge.getCornerBadge(CornerBadge.Mode.INNER, CornerBadge.Type.SQUARE)
				.getColoredIcon(JackJ.jack, cols);
		final UImageIF cbci = CornerBadge.getCornerBadge(CornerBadge.Mode.INNER, CornerBadge.Type.CIRCLE)
				.getColoredIcon(JackJ.jack, cols);
		final UImageIF cbti = CornerBadge.getCornerBadge(CornerBadge.Mode.INNER, CornerBadge.Type.TRAPEZOID)
				.getColoredIcon(JackJ.jack, cols);
		final UImageIF cbsc = CornerBadge.getCornerBadge(CornerBadge.Mode.CENTER, CornerBadge.Type.SQUARE)
				.getColoredIcon(JackJ.jack, cols);
		final UImageIF cbcc = CornerBadge.getCornerBadge(CornerBadge.Mode.CENTER, CornerBadge.Type.CIRCLE)
				.getColoredIcon(JackJ.jack, cols);
		final UImageIF cbtc = CornerBadge.getCornerBadge(CornerBadge.Mode.CENTER, CornerBadge.Type.TRAPEZOID)
				.getColoredIcon(JackJ.jack, cols);
		final UImageIF cbzoo = CornerBadge.getCornerBadge(CornerBadge.Mode.OUTER, CornerBadge.Type.ZOOM_OUT)
				.getColoredIcon(JackJ.jack, cols);
		final UImageIF cbzio = CornerBadge.getCornerBadge(CornerBadge.Mode.OUTER, CornerBadge.Type.ZOOM_IN)
				.getColoredIcon(JackJ.jack, cols);
		final UImageIF cbzoi = CornerBadge.getCornerBadge(CornerBadge.Mode.INNER, CornerBadge.Type.ZOOM_OUT)
				.getColoredIcon(JackJ.jack, cols);
		final UImageIF cbzii = CornerBadge.getCornerBadge(CornerBadge.Mode.INNER, CornerBadge.Type.ZOOM_IN)
				.getColoredIcon(JackJ.jack, cols);

		// transient data
		/**
		 * the image currently displayed. If null, a size of 1*1 is assumed.
		 */
		private BufferedImage image;

		private BufferedImage scaledImage;

		/** the selection rectangle on the image */
		private final ImageArea selImgArea;

		/**
		 * the selection rectangle before the drag value
		 */
		private final ImageArea mouseDragStartSelection;

		/** the hovering border selection hint */
		private ImageArea.BorderSelection closest = ImageArea.BorderSelection.FRAME;

		/** whether the mouse button is currently pressed */
		private boolean mouseDown = false;

		/**
		 * to draw the start center and the current drag position of the
		 * selection
		 */
		private boolean isDragging = false;

		// image size
		/** the image width in pixels */
		int imgW;
		/** the image height in pixels */
		int imgH;

		/** the canvas width (size of drawing area) */
		int cW; // canvas width
		/** the canvas height (size of drawing area) */
		int cH; // canvas height

		/** the mouse pointer on the image */
		private final URaster.Pixel ptr1AtI = new URaster.Pixel(0, 0);
		/** the mouse pointer on the canvas, at any position */
		private final URaster.Pixel ptr1AtC = new URaster.Pixel(0, 0);
		/** the second mouse pointer, optional, at any position */
		private URaster.Pixel ptr2AtC = null;
		/** the center of ptr1Atc and pt2AtC, set by implication */
		private final URaster.Pixel m12AtC = new URaster.Pixel(0, 0);

		/** the mouse pointer at press event, snap position */
		private final URaster.Pixel ptr1StartC = new URaster.Pixel(0, 0);
		/** the second mouse pointer at press event, optional. */
		private URaster.Pixel ptr2StartC = null;

		/** the center of ptr1StartC and pt2StartC */
		private final URaster.Pixel m12StartC = new URaster.Pixel(0, 0);

		/** the center of the drag movement */
		private final URaster.Pixel draggedCenter = new URaster.Pixel(0, 0);

		/**
		 * the scale factor of the drag movement
		 */
		private double draggedScale = 1.0d;

		/** the rotation angle of the drag movement */
		private double draggedSpin = 0.0d;

		/** the center of the dragged center pixel of the last drag action */
		private final URaster.Pixel draggedCenterLast = new URaster.Pixel(0, 0);

		/**
		 * the scale factor of the last drag action
		 */
		private double draggedScaleLast = 1.0d;

		/** the rotation angle of the last drag action */
		private double draggedSpinLast = 0.0d;

		/*
		 * the used size of the image to display on the screen, which is to be
		 * determined after changes. Notation: c* == canvas, i* = image
		 */
		/**
		 * the scaling factor between the original image in pixels and the displayed image in pixels.
		 */
		double scale;
		/** 
		 * the top left pixel of the displayed image on the canvas;
		 */
		URaster.Pixel c0 = new URaster.Pixel(0, 0);
		/**
		 * the bottom right pixel of the displayed image on the canvas;
		 */
		URaster.Pixel c1 = new URaster.Pixel(2, 2);

		/** the top left pixel of the displayed image on the canvas - fix value */
		final URaster.Pixel c0fix = new URaster.Pixel(0, 0);

		/** the bottom right pixel of the displayed image on the canvas - fix value */
		final URaster.Pixel c1fix = new URaster.Pixel(2, 2);

		/** the center pixel of the displayed image on the canvas */
		final URaster.Pixel cC = new URaster.Pixel(1, 1);

		final URaster.Pixel i0 = new URaster.Pixel(0, 0);
		final URaster.Pixel i1 = new URaster.Pixel(2, 2);
		final URaster.Pixel iC = new URaster.Pixel(1, 1);

		/** the parent image panel */
		final UImagePanel parent;

		ImageCanvas(UImagePanel parent, CfgHandle selectionCfg) {
			this.parent = parent;
			if (selectionCfg != null) {
				this.selImgArea = (ImageArea) selectionCfg.getConfiguredItem();
				// Both the selection and its drag start copy are transient and use edit mode 0.
				// The selection starts hidden, and the first left click makes it visible.
				this.selImgArea.getCfg().setTransient(true);
				selImgArea.getCfg().setEditMode(0);
				selImgArea.setVisible(false);
				mouseDragStartSelection = selImgArea.getImageAreaCopy(null);
				mouseDragStartSelection.getCfg().setTransient(true);
				mouseDragStartSelection.getCfg().setEditMode(0);
			} else {
				selImgArea = null;
				mouseDragStartSelection = null;
			}
			addMouseListener(new ImageCanvas_mouseListener(this));
			addMouseMotionListener(new ImagePanel_mouseMotionAdapter(this));
		}

		/**
		 * Assigns a new image to the canvas and recalculates scale and
		 * position required to display the image in the canvas.
		 * 
		 * @param image
		 *            BufferedImage to display.
		 */
		void setImage(BufferedImage image) {
			// The dimensions must be refreshed first, because initSelection (the panel's method)
			// reads imgW and imgH.
			this.image = image;
			refreshDimensions();
			initSelection(0.5f);
			refreshImage();
		}

		/**
		 * The method puts in a given graphics item a {@link CornerBadge}.
		 * 
		 * @param cornerBadgeImage
		 * @param x
		 * @param y
		 * @param g
		 */
		private void putCornerBadge(UImageIF cornerBadgeImage, int x, int y, Graphics g) {
			int left = x - 7;
			int top = y - 7;
			BufferedImage cpImage = (BufferedImage) cornerBadgeImage.getImage();
			g.drawImage(cpImage, left, top, null);
		}

		/**
		 * recalculate from mouse pointer position
		 * 
		 * @param me
		 */
		private void updateMouseAt(MouseEvent me) {
			ptr1AtC.set(me.getX(), me.getY());
			ptr1AtI.set(canvas.xOnImage(me), canvas.yOnImage(me));
			updateStatus();
		}

		/**
		 * Re-determines the dimensions of the showing canvas, the image to
		 * show, and the scaled image. The scaling is taken care on the graphics
		 * context so that the image keeps its aspect ratio and the image is
		 * centered. Additionally, during dragging the zoom (yes/no), actual
		 * focus, rotation angle and image offset are calculated.
		 */
		void refreshDimensions() {
			cW = getWidth();
			cH = getHeight();
			// A null image is treated as 1*1, so the aspect ratio and the scale stay finite.
			imgW = (image == null) ? 1 : image.getWidth();
			imgH = (image == null) ? 1 : image.getHeight();
			double imgAR = (double) imgW / (double) imgH;
			double cAR = (double) cW / (double) cH;
			boolean fillsHorizon = imgAR > cAR;
			// The image is relatively wider than the canvas, so its width fills the canvas and the
			// free space is split above and below. For example, a 400*300 canvas with an 800*400
			// image gives scale 0.5, c0=(0,50) and c1=(399,249).
			if (fillsHorizon) {
				scale = (double) cW / (double) imgW;
				c0.set(0, (cH - (int) (imgH * scale)) / 2);
				c1.set(cW - 1, cH - c0.y() - 1);
			} else {
				scale = (double) cH / (double) imgH;
				c0.set((cW - (int) (imgW * scale)) / 2, 0);
				c1.set(cW - c0.x() - 1, cH - 1);
			}
			// save the valid size of the image to be displayed
			c0fix.set(c0);
			c1fix.set(c1);
			// determine previous dragging situation on the image. It has
			// to be taken into account to display the image correctly not
			// making any further changes to the selection (area if visible)
			if (isDragging && dragMode == DRAG_MODE_SCALE) {
				// re-calculate new scale, move and position of the canvas. So,
				// determine
				// scale change
				draggedScale = ptr1StartC.distance(ptr2StartC);
				if (draggedScale > 0d)
					draggedScale = ptr1AtC.distance(ptr2AtC) / draggedScale;
				// new image position
				m12StartC.setCenter(ptr1StartC, ptr2StartC);
				m12AtC.setCenter(ptr1AtC, ptr2AtC);
				// Each corner keeps its offset from the pointer midpoint, scaled by draggedScale.
				// With midpoint (200,150) unchanged, c0=(0,50) and scale 2, the new c0 is
				// (200,150)-(200,100)*2 = (-200,-50).
				c0 = m12AtC.minus(m12StartC.minus(c0).scale(draggedScale));
				c1 = m12AtC.minus(m12StartC.minus(c1).scale(draggedScale));
				// center position for the event
				draggedCenter.setCenter(c0, c1);
				URaster.Pixel dci = pOnImage(draggedCenter);
				// The dragged center is stored as an offset in image pixels from the image center.
				// iC still holds the value of the previous call here, which only depends on the
				// image size.
				draggedCenter.set(iC.x() - dci.x(), iC.y() - dci.y());
				// no rotation when zooming
				draggedSpin = 0.0d;
			}
			// scaledImage is only used by the spin branch of paint.
			scaledImage = UImage.getScaledInstance(image, (int) (scale * imgW * scale * imgH), false);
			// new image center
			cC.setCenter(c0, c1);
			// calculate the image cutout for display
			i0.set(0, 0);
			i1.set(imgW - 1, imgH - 1);
			iC.setCenter(i0, i1);
			// any marking moving action on the canvas redefines the position of
			// the canvas in the image (but does not change the scale factor
			// between canvas and image)
			if (isDragging && (dragMode != DRAG_MODE_SCALE)) {
				// adapt canvas position to move
				if ((selImgArea == null) || !selImgArea.isVisible()) {
					URaster.Pixel draggedDeltaC = ptr1AtC.minus(ptr1StartC);
					// For each drag direction, the destination rectangle is shifted on the side
					// the drag moves away from, and the source cutout is trimmed so the display
					// scale stays the same. For example, a delta of (+40,+20) at scale 0.5 moves
					// c0 from (0,50) to (40,70) and gives i1=(718,358).
					if (draggedDeltaC.x() > 0) {
						if (draggedDeltaC.y() > 0) {
							// move towards bottom right
							c0.add(draggedDeltaC);
							i1.set(i0.x() + (int) ((c1.x() - c0.x()) / scale), i0.y() + (int) ((c1.y() - c0.y()) / scale));
						} else {
							// move towards top right
							c0.setX(c0.x() + draggedDeltaC.x());
							c1.setY(c1.y() + draggedDeltaC.y());
							i0.setY(i1.y() - (int) ((c1.y() - c0.y()) / scale));
							i1.setX((int) ((c1.x() - c0.x()) / scale));
						}
					} else {
						if (draggedDeltaC.y() > 0) {
							// move towards bottom left
							c0.setY(c0.y() + draggedDeltaC.y());
							c1.setX(c1.x() + draggedDeltaC.x());
							i0.setX(i1.x() - (int) ((c1.x() - c0.x()) / scale));
							i1.setY((int) ((c1.y() - c0.y()) / scale));
						} else {
							// move towards top left
							c1.add(draggedDeltaC);
							i0.set(i1.x() - (int) ((c1.x() - c0.x()) / scale), i1.y() - (int) ((c1.y() - c0.y()) / scale));
						}
					}
					// This keeps the source cutout at least one pixel wide and high, so drawImage
					// never gets an empty or inverted source rectangle.
					if (i1.x() <= i0.x())
						i1.setX(i0.x() + 1);
					if (i1.y() <= i0.y())
						i1.setY(i0.y() + 1);
					// center position for the event
					draggedCenter.set(cC);
					draggedCenter.add(draggedDeltaC);
					URaster.Pixel dci = pOnImage(draggedCenter);
					draggedCenter.set(iC.x() - dci.x(), iC.y() - dci.y());
					draggedScale = 1.0d;
					if (dragMode == DRAG_MODE_SPIN) {
						// rotation
						draggedSpin = ptr1StartC.phi(cC) - ptr1AtC.phi(cC);
					} else {
						// only move
						draggedSpin = 0.0d;
					}
				}
			}
		}

		/**
		 * Put anchor icon.
		 * 
		 * @param g
		 *            Graphics2D
		 */
		void drawAnchor(Graphics g) {
			if (ptr2AtC != null) {
				putCornerBadge(cbcc, ptr2AtC.x(), ptr2AtC.y(), g);
			}
		}

		/**
		 * Displays the selection area as a frame of corner badges, if a selection
		 * area has been configured and is visible. If selectedBadgeOnly is
		 * <code>true</code>, only the badge of the selected part is drawn.
		 * 
		 * @param g Graphics2D
		 */
		void displaySelection(Graphics g, boolean selectedBadgeOnly) {
			if (selImgArea == null || !selImgArea.isVisible()) {
				return;
			}
			int[] corners = selImgArea.getSpunCornersInt();
			for (int i = 0; i < 4; i++) {
				// Image corners are mapped to the canvas by multiplying by scale, rounding, and
				// shifting by c0. For example, x=201 at scale 0.5 with c0.x=0 gives
				// (int)(100.5+0.5)=101.
				corners[2 * i] = (int) (corners[2 * i] * scale + 0.5) + c0.x();
				corners[2 * i + 1] = (int) (corners[2 * i + 1] * scale + 0.5) + c0.y();
			}
			// Without a border selection nothing more is drawn; only the corner coordinates have
			// been computed.
			ImageArea.BorderSelection selected = selImgArea.getBorderSelection();
			if (selected == null)
				return;
			// connecting lines
			g.setColor((selected == ImageArea.BorderSelection.BORDER_TOP
					|| selected == ImageArea.BorderSelection.CORNER_TOP_LEFT
					|| selected == ImageArea.BorderSelection.CORNER_TOP_RIGHT
					|| selected == ImageArea.BorderSelection.FRAME) ? dc : sc);
			try {
				g.drawLine(corners[0], corners[1], corners[2], corners[3]);
			} catch (Exception e) {
				// this happens on "no-image" image
			}
			g.setColor((selected == ImageArea.BorderSelection.BORDER_RIGHT
					|| selected == ImageArea.BorderSelection.CORNER_TOP_RIGHT
					|| selected == ImageArea.BorderSelection.CORNER_BOTTOM_RIGHT
					|| selected == ImageArea.BorderSelection.FRAME) ? dc : sc);
			try {
				g.drawLine(corners[2], corners[3], corners[4], corners[5]);
			} catch (Exception e) {
				// this happens on "no-image" image
			}
			g.setColor((selected == ImageArea.BorderSelection.BORDER_BOTTOM
					|| selected == ImageArea.BorderSelection.CORNER_BOTTOM_RIGHT
					|| selected == ImageArea.BorderSelection.CORNER_BOTTOM_LEFT
					|| selected == ImageArea.BorderSelection.FRAME) ? dc : sc);
			try {
				g.drawLine(corners[4], corners[5], corners[6], corners[7]);
			} catch (Exception e) {
				// this happens on "no-image" image
			}
			g.setColor(
					(selected == ImageArea.BorderSelection.BORDER_LEFT || selected == ImageArea.BorderSelection.CORNER_BOTTOM_LEFT
							|| selected == ImageArea.BorderSelection.CORNER_TOP_LEFT || selected == ImageArea.BorderSelection.FRAME)
									? dc
									: sc);
			try {
				g.drawLine(corners[6], corners[7], corners[0], corners[1]);
			} catch (Exception e) {
				// this happens on "no-image" image
			}
			// While the mouse button is down, only the badge of the selected part is drawn.
			if (!selectedBadgeOnly) {
				// corners
				putCornerBadge(cbto, corners[0], corners[1], g);
				putCornerBadge(cbso, corners[2], corners[3], g);
				putCornerBadge(cbto, corners[4], corners[5], g);
				putCornerBadge(cbco, corners[6], corners[7], g);
				// top border
				putCornerBadge(cbso, (corners[2] + (corners[0])) / 2, (corners[3] + (corners[1])) / 2, g);
				// right border
				putCornerBadge(cbso, (corners[4] + corners[2]) / 2, (corners[5] + corners[3]) / 2, g);
				// zoom out
				putCornerBadge(cbzoo, (corners[6] + corners[4]) / 2, (corners[7] + corners[5]) / 2, g);
				// zoom in
				putCornerBadge(cbzio, (corners[0] + corners[6]) / 2, (corners[1] + corners[7]) / 2, g);
			}
			// selected corner badge
			CornerBadge.Type selectedType = CornerBadge.Type.SQUARE;
			// The selected part gets its inner badge. Its shape also chooses the badge drawn at
			// the frame center, which is the center variant only when the whole frame is selected.
			switch (selected) {
			case CORNER_TOP_LEFT:
				putCornerBadge(cbti, corners[0], corners[1], g);
				selectedType = CornerBadge.Type.TRAPEZOID;
				break;
			case CORNER_TOP_RIGHT:
				putCornerBadge(cbsi, corners[2], corners[3], g);
				break;
			case CORNER_BOTTOM_RIGHT:
				putCornerBadge(cbti, corners[4], corners[5], g);
				selectedType = CornerBadge.Type.TRAPEZOID;
				break;
			case CORNER_BOTTOM_LEFT:
				putCornerBadge(cbci, corners[6], corners[7], g);
				selectedType = CornerBadge.Type.CIRCLE;
				break;
			case BORDER_TOP:
				putCornerBadge(cbsi, (corners[2] + (corners[0])) / 2, (corners[3] + (corners[1])) / 2, g);
				break;
			case BORDER_RIGHT:
				putCornerBadge(cbsi, (corners[4] + corners[2]) / 2, (corners[5] + corners[3]) / 2, g);
				break;
			case BORDER_BOTTOM:
				putCornerBadge(cbzoi, (corners[6] + corners[4]) / 2, (corners[7] + corners[5]) / 2, g);
				selectedType = CornerBadge.Type.ZOOM_OUT;
				break;
			case BORDER_LEFT:
				putCornerBadge(cbzii, (corners[0] + corners[6]) / 2, (corners[1] + corners[7]) / 2, g);
				selectedType = CornerBadge.Type.ZOOM_IN;
				break;
			default:
				break;
			}
			if (selectedType == CornerBadge.Type.CIRCLE) {
				putCornerBadge((selected == ImageArea.BorderSelection.FRAME) ? cbcc : cbco,
						(corners[0] + corners[2] + corners[4] + corners[6]) / 4,
						(corners[1] + corners[3] + corners[5] + corners[7]) / 4, g);
			} else if (selectedType == CornerBadge.Type.TRAPEZOID) {
				putCornerBadge((selected == ImageArea.BorderSelection.FRAME) ? cbtc : cbto,
						(corners[0] + corners[2] + corners[4] + corners[6]) / 4,
						(corners[1] + corners[3] + corners[5] + corners[7]) / 4, g);
			} else {
				putCornerBadge((selected == ImageArea.BorderSelection.FRAME) ? cbsc : cbso,
						(corners[0] + corners[2] + corners[4] + corners[6]) / 4,
						(corners[1] + corners[3] + corners[5] + corners[7]) / 4, g);
			}
		}

		/**
		 * Calculates the x coordinate of the image pixel the mouse is pointing to.
		 * In case the mouse canvas pixel is outside of the image the closest value
		 * available is taken.
		 * 
		 * @param me
		 *            MouseEvent from which the position is calculated.
		 * @return the x-position
		 */
		int xOnImage(MouseEvent me) {
			// This is the inverse of the display mapping, rounded and clamped to 0..imgW-1. For
			// example, mouse x 101 with c0fix.x=0 and scale 0.5 gives 202.
			int imgX = (int) ((me.getX() - c0fix.x()) / scale + 0.5);
			imgX = (imgX < 0) ? 0 : ((imgX >= imgW) ? imgW - 1 : imgX);
			return imgX;
		}

		/**
		 * Calculates the y coordinate of the image pixel the mouse is pointing to.
		 * In case the mouse canvas pixel is outside of the image the closest value
		 * available is taken.
		 * 
		 * @param me
		 *            MouseEvent from which the position is calculated.
		 * @return the y-position
		 */
		int yOnImage(MouseEvent me) {
			// This is the same mapping as xOnImage, clamped to 0..imgH-1.
			int imgY = (int) ((me.getY() - c0fix.y()) / scale + 0.5);
			imgY = (imgY < 0) ? 0 : ((imgY >= imgH) ? imgH - 1 : imgY);
			return imgY;
		}

		/**
		 * Calculates the position of the image pixel the canvas position is
		 * pointing to.
		 * 
		 * @param p position on the canvas
		 * @return the imagePixels - this is not checked if it is in the image
		 */
		URaster.Pixel pOnImage(URaster.Pixel p) {
			// The result is not clamped. For negative values the int cast truncates toward zero,
			// so the +0.5 does not round there.
			int imgY = (int) ((p.y() - c0fix.y()) / scale + 0.5);
			int imgX = (int) ((p.x() - c0fix.x()) / scale + 0.5);
			return new URaster.Pixel(imgX, imgY);
		}

		/**
		 * Handles the click event. If it is a right-click, the anchor point is set
		 * and displayed. If it is a left-click, it depends on the existence of a
		 * selection configuration:
		 * <ul>
		 * <li>none configured: A simple left-click position event is created</li>
		 * <li>visible: the selection is modified by the click</li>
		 * <li>invisible: the selection becomes visible.</li>
		 * </ul>
		 * 
		 * @param me
		 *            MouseEvent
		 */
		void mouseClicked(MouseEvent me) {
			mouseDown = false;
			updateMouseAt(me);
			if (SwingUtilities.isRightMouseButton(me)) {
				// A right click sets the anchor as both the current and the start position of the
				// second pointer. The next press then selects DRAG_MODE_SCALE.
				ptr2AtC = new URaster.Pixel(me.getX(), me.getY());
				ptr2StartC = new URaster.Pixel(me.getX(), me.getY());
				refresh();
			} else {
				// left button
				if (selImgArea != null && selImgArea.isVisible()) {
					selImgArea.modifyOnClick(ptr1AtI.x(), ptr1AtI.y(), closest, parent.eventParent);
					refresh();
				} else if (selImgArea != null && !selImgArea.isVisible()) {
					// make it visible, new, but no item on selection.
					initSelection(0.5f);
					selImgArea.setVisible(true);
					refresh();
				} else {
					// no selection - just forward the event
					parent.eventParent.occurred(parent,
							new UEvent(-1, 3, ptr1AtI.x(), ptr1AtI.y()));
				}
			}
		}

		/**
		 * Test whether the mouse is over the selection frame, and if so, get the
		 * closest selection part. No other action.
		 * 
		 * @param me
		 *            MouseEvent
		 */
		void mouseMoved(MouseEvent me) {
			mouseDown = false;
			updateMouseAt(me);
			if (selImgArea != null && selImgArea.isVisible())
				closest = selImgArea.getClosestSelection(ptr1AtI.x(), ptr1AtI.y(), closest);
		}

		/**
		 * Note the initial mouse pointer position and the selection at drag start.
		 * Determine the drag mode: scale, if an anchor point is set; spin, if the
		 * mouse is far from the image center; move otherwise. In case of a visible
		 * selection get the closest selection part.
		 * 
		 * @param me
		 *            MouseEvent
		 */
		void mousePressed(MouseEvent me) {
			mouseDown = true;
			// isDragging becomes true only with the first drag event. A press and release without
			// movement leaves the last drag values untouched.
			isDragging = false;
			updateMouseAt(me);
			ptr1StartC.set(ptr1AtC);
			if (selImgArea != null) {
				// The selection is snapshotted at press time, so moveCornerBadge works relative to
				// the start state and does not accumulate every drag step.
				mouseDragStartSelection.buildFromString(selImgArea.toString());				
			}
			// A right-mouse-click position is a "anchor point". Magnification
			// shall refer to the anchor point.
			if (ptr2StartC != null) {
				dragMode = DRAG_MODE_SCALE;
			} else if (ptr1AtC.distance(cC) > (cW + cH) / 10) {
				dragMode = DRAG_MODE_SPIN;
			} else {
				dragMode = DRAG_MODE_MOVE;
			}
			if (selImgArea != null && selImgArea.isVisible())
				closest = selImgArea.getClosestSelection(ptr1AtI.x(), ptr1AtI.y(), closest);
		}

		/**
		 * While the mouse is pressed and kept pressed, it can be dragged around. Get
		 * the current position, and move the selection part, if the selection is
		 * visible. Then redraw.
		 * 
		 * @param me
		 *            MouseEvent
		 */
		void mouseDragged(MouseEvent me) {
			isDragging = true;
			updateMouseAt(me);
			if (selImgArea != null && selImgArea.isVisible()) {
				// The selected part is moved relative to the selection saved at press time.
				selImgArea.moveCornerBadge(ptr1AtI.x(), ptr1AtI.y(), closest,
						mouseDragStartSelection);
			}
			refresh();
		}

		/**
		 * Finishes the drag action with the mouse up action. Remembers the drag
		 * result and removes the anchor point. If a selection is configured but
		 * hidden and the left button was released, a position event is forwarded;
		 * otherwise the canvas is redrawn.
		 * 
		 * @param me
		 *            MouseEvent
		 */
		void mouseReleased(MouseEvent me) {
			// reset the dragging situation
			if (isDragging) {
				// remember the drag result so that it can be read
				// via the UImagePanelIF getters.
				draggedCenterLast.set(draggedCenter);
				// The anchor is cleared only when a drag ended. A right click without a drag keeps
				// it for the next press.
				draggedScaleLast = draggedScale;
				draggedSpinLast = draggedSpin;
				// remove all dragging - the image already shows the correct
				// new state.
				draggedCenter.set(cC);
				draggedSpin = 0.0d;
				draggedScale = 1.0d;
				isDragging = false;
				ptr2AtC = null;
				ptr2StartC = null;
			}
			mouseDown = false;
			// re-interpret and get rid of the drawing of the selection
			updateMouseAt(me);
			ptr1StartC.set(ptr1AtC);
			Graphics g = getGraphics();
			g.clearRect(0, 0, getWidth(), getHeight());
			g.dispose();
			// A position event is created only for a left button release while a configured
			// selection is hidden.
			if (selImgArea == null || selImgArea.isVisible() || SwingUtilities.isRightMouseButton(me)) {
				// no selection configured or selection visible, so just redraw.
				// also right click shall create no event.
				refresh();
			} else {
				// a new left action with hidden selection creates a position event
				UEvent ue = (UEvent) ItemFactory.getInstance().getNewItem(Jack.bundle("type", 6, "x",
						xOnImage(me), "y", yOnImage(me)), Jack.GuiItem.EVENT);
				parent.eventParent.occurred(parent, ue);
			}
		}

		/**
		 * Redraws the canvas after a mouse interaction to show the changes. Also the
		 * painting itself must have the option to do the refresh.
		 */
		void refresh() {
			// This paints directly and at once on the component's current graphics, instead of
			// scheduling a repaint.
			Graphics g = getGraphics();
			paint(g);
			if (g != null)
				g.dispose();
		}

		/**
		 * Draws the image scaled to the panel's size.
		 * 
		 * @param g
		 *            Graphics object of parent panel.
		 */
		public void paint(Graphics g) {
			// Dimensions are refreshed even when no graphics context is available, so the mouse
			// mapping stays current.
			refreshDimensions();
			if (g == null)
				return;
			// no selection configured, just show the image.
			if (selImgArea == null) {
				g.clearRect(0, 0, getWidth(), getHeight());
				// do not distort ar - show gray border.
				g.drawImage(image, c0.x(), c0.y(), c1.x() - c0.x(), c1.y() - c0.y(), this);
				return;
			}
			if (selImgArea.isVisible()) {
				// draw the image with the selection on top.
				g.clearRect(0, 0, getWidth(), getHeight());
				g.drawImage(image, c0.x(), c0.y(), c1.x() - c0.x(), c1.y() - c0.y(), this);
				displaySelection(g, mouseDown);
				drawAnchor(g);
			} else if (isDragging && dragMode == DRAG_MODE_SPIN) {

				AffineTransform at = new AffineTransform();
				// The scaled image is rotated about the canvas center: move the origin to the
				// center, rotate, then shift back by half the scaled image size.
				at.translate(getWidth() / 2, getHeight() / 2);
				at.rotate(draggedSpin);
				at.translate(-scaledImage.getWidth() / 2, -scaledImage.getHeight() / 2);

				Graphics2D g2d = (Graphics2D) g;
				g2d.clearRect(0, 0, getWidth(), getHeight());
				g2d.drawImage(scaledImage, at, null);
				drawAnchor(g);
			} else {
				// crop the image to keep it correct after a drag event
				g.clearRect(0, 0, getWidth(), getHeight());
				// The cutout i0..i1 of the image is mapped onto the destination corners c0..c1.
				g.drawImage(image, c0.x(), c0.y(), c1.x(), c1.y(), i0.x(), i0.y(), i1.x(), i1.y(), this);
				drawAnchor(g);
			}
		}

		class ImageCanvas_mouseListener implements MouseListener {
			final ImageCanvas adaptee;

			ImageCanvas_mouseListener(ImageCanvas adaptee) {
				this.adaptee = adaptee;
			}

			public void mousePressed(MouseEvent e) {
				// Every mouse event is dropped while forwarding is disabled via setEnabled(false).
				if (adaptee.parent.enableEventForwarding)
					adaptee.mousePressed(e);
			}

			public void mouseReleased(MouseEvent e) {
				if (adaptee.parent.enableEventForwarding)
					adaptee.mouseReleased(e);
			}

			public void mouseClicked(MouseEvent e) {
				if (adaptee.parent.enableEventForwarding)
					adaptee.mouseClicked(e);
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}
		}

		class ImagePanel_mouseMotionAdapter extends MouseMotionAdapter {
			final ImageCanvas adaptee;

			ImagePanel_mouseMotionAdapter(ImageCanvas adaptee) {
				this.adaptee = adaptee;
			}

			public void mouseDragged(MouseEvent e) {
				if (adaptee.parent.enableEventForwarding)
					adaptee.mouseDragged(e);
			}

			public void mouseMoved(MouseEvent e) {
				if (adaptee.parent.enableEventForwarding)
					adaptee.mouseMoved(e);
			}
		}
	}
}
