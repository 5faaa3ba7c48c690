package org.garnomex.j.movit;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;

import org.garnomex.c.uGraphics.AspectRatio;
import org.garnomex.c.uGraphics.ImageArea;
import org.garnomex.c.uGraphics.UGraphicsItem;
import org.garnomex.j.jack.UImage;

/**
 * AWT canvas that draws an image scaled to fit inside a margin, overlays the image selections, and
 * lets the mouse resize, move or spin the active selection by dragging its corner marks.
 */
class PreviewCanvas extends Canvas {

	/**
	 * Applies per side to each dimension; a 700 * 500 canvas gets xBorder 70 and yBorder 50,
	 * leaving a 560 * 400 screen area.
	 */
	private final double BORDER = 0.1; // fraction of the screen
	private final static Color STROKE_DARK_COLOR = new Color(0x101080);
	private final static Color STROKE_LIGHT_COLOR = new Color(0xc0c000);
	private final static Color OTHER_SELECTION_COLOR = Color.WHITE;
	private final static int DO_NOTHING = 0;
	private final static int DO_RESZE = 1;
	private final static int DO_MOVE = 2;
	private final static int DO_SPIN = 3;
	private final static BasicStroke STROKE_DARK = new BasicStroke(//
			1, //
			BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, //
			new float[] { 5, 5 }, 0);
	/**
	 * Same dash pattern as STROKE_DARK but with dash phase 5, so its dashes fall into the other's
	 * gaps and drawing both gives one line of alternating dark and light dashes.
	 */
	private final static BasicStroke STROKE_LIGHT = new BasicStroke(//
			1, //
			BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, //
			new float[] { 5, 5 }, 5);
	private final static int MIN_SELECTION_SIZE = 10;
	private static final long serialVersionUID = 1L;

	/*
	 * the maximum usable width of the image or other content.
	 */
	private int screenW;
	/*
	 * the maximum usable height of the image or other content.
	 */
	private int screenH;
	/*
	 * the horizontal gap at one side.
	 */
	private int xBorder;
	/*
	 * the vertical gap at one side.
	 */
	private int yBorder;
	/*
	 * the aspect ratio (height to width) of the screen area to draw on.
	 */
	private double screenAR;
	/*
	 * the horizontal offset of the image drawing centered within the screen
	 * area.
	 */
	private int xOff;
	/*
	 * the vertical offset of the image drawing centered within the screen
	 * area.
	 */
	private int yOff;
	/* the Image to draw */
	private BufferedImage canvasImg;
	private BufferedImage thumb;
	/* the width and height of the Image */
	private int canvasImgW;
	private int canvasImgH;
	/* the aspect ratio of the image to draw */
	private double imgAR;
	/* the scaling of the preview w.r.t. to the original image */
	private double scaling;

	/* mouse cursor dock position on the canvas */
	private int mocX = 0;
	private int mocY = 0;
	/*
	 * mouse cursor dock position in the image coordinate system of the
	 * interested image region
	 */
	private int moiX = 0;
	private int moiY = 0;
	private final PreviewPanel pPanel;
	private int currentMode = DO_NOTHING;

	/**
	 * Screen pixels per image pixel so that the whole image fits the screen area. For a 560 * 560
	 * area and a 1000 * 500 image, width limits and the stretch is 0.56. Needs canvasImg and the
	 * screen size from calculateImageArea.
	 */
	private double getStretch() {
		double stretch = 1.0;
		if (canvasImg == null) {
			return stretch;
		}
		double canvasHtoW = (double) screenH / (double) screenW;
		double imageHtoW = (double) canvasImg.getHeight() / (double) canvasImg.getWidth();
		if (canvasHtoW > imageHtoW) {
			// the width is the limiting factor.
			stretch = (double) screenW / (double) canvasImg.getWidth();
		} else {
			// the height is the limiting factor.
			stretch = (double) screenH / (double) canvasImg.getHeight();
		}
		return stretch;
	}

	/*
	 * convert the canvas coordinate of an event into a coordinate of the image
	 * which has been resized for the screen.
	 */
	private int mocToMoiX(int x) {
		// Removes margin and centering offset, then undoes the stretch; the cast truncates toward
		// zero, also for points left of the image.
		int xOnStreched = x - xOff - xBorder;
		xOnStreched = (int) ((double) xOnStreched / getStretch());
		return xOnStreched;
	}

	public BufferedImage getThumb() {
		return thumb;
	}

	/*
	 * convert the canvas coordinate of an event into a coordinate of the image
	 * which has been resized for the screen.
	 */
	private int mocToMoiY(int y) {
		int yOnStreched = y - yOff - yBorder;
		yOnStreched = (int) ((double) yOnStreched / getStretch());
		return yOnStreched;
	}

	/*
	 * convert the image coordinate of a point to the coordinate on the canvas
	 * for drawing, limited to the canvas.
	 */
	private int moiToMocX(int x) {
		// Clamped to 0 .. width - 1 so marks of selections reaching past the canvas stay at its
		// edge.
		int xOnCanvas = (int) ((double) x * getStretch()) + xOff + xBorder;
		if (xOnCanvas <= 0) {
			return 0;
		} else if (xOnCanvas >= getWidth()) {
			return getWidth() - 1;
		} else {
			return xOnCanvas;
		}
	}

	/*
	 * convert the image coordinate of a point to the coordinate on the canvas
	 * for drawing, limited to the canvas.
	 */
	private int moiToMocY(int y) {
		int yOnCanvas = (int) ((double) y * getStretch()) + yOff + yBorder;
		if (yOnCanvas <= 0) {
			return 0;
		} else if (yOnCanvas >= getHeight()) {
			return getHeight() - 1;
		} else {
			return yOnCanvas;
		}
	}

	/*
	 * give the image size, aspect ratio and mouse position text for the first
	 * label
	 */
	private String imgText() {
		if (canvasImg == null) {
			return "mouse@" + moiX + ":" + moiY;
		}
		double ard = (double) canvasImg.getHeight() / (double) canvasImg.getWidth();
		AspectRatio ar = AspectRatio.closestTo(ard);
		return canvasImg.getWidth() + "*" + canvasImg.getHeight() //
				+ " (" + ar.toString() + ")" //
				+ " mouse@" + moiX + ":" + moiY;
	}

	/*
	 * Constructor, using the canvas image to display.
	 */
	PreviewCanvas(PreviewPanel parent, BufferedImage canvasImg, double scaling) {
		this.pPanel = parent;
		// A null image skips setup; setCanvasImg itself needs a non-null image.
		if (canvasImg != null) {
			setCanvasImg(canvasImg, scaling);
		}
		// listen to mouse motion and mouse button events
		PreviewCanvas_mouseMotionAdapter mma = new PreviewCanvas_mouseMotionAdapter(this);
		addMouseMotionListener(mma);
		PreviewCanvas_mouseAdapter ma = new PreviewCanvas_mouseAdapter(this);
		addMouseListener(ma);
	}

	/*
	 * replace the Image to be shown on the canvas and redraw.
	 */
	public void setCanvasImg(BufferedImage canvasImg, double scaling) {
		this.canvasImg = canvasImg;
		this.scaling = scaling;
		this.canvasImgW = canvasImg.getWidth();
		this.canvasImgH = canvasImg.getHeight();
		this.imgAR = (double) canvasImgH / (double) canvasImgW;
		// build the thumb image for other purposes
		thumb = UImage.getScaledInstance(canvasImg, 96 * 96, false);
		draw();
	}

	/*
	 * calculate the borders, the screen area and the offsets of the image
	 * drawing.
	 */
	private void calculateImageArea() {
		// calculate the screen area (central part avoiding the margins)
		xBorder = (int) (getWidth() * BORDER);
		screenW = getWidth() - 2 * xBorder;
		yBorder = (int) (getHeight() * BORDER);
		screenH = getHeight() - 2 * yBorder;
		screenAR = (double) screenH / (double) screenW;
		// calculate the offsets
		double scale = screenAR > imgAR ? (double) canvasImgW / (double) screenW
				: (double) canvasImgH / (double) screenH;
		xOff = screenAR > imgAR ? 0 : (int) (((screenW - (double) canvasImgW / scale) / 2.0));
		yOff = screenAR > imgAR ? (int) (((screenH - (double) canvasImgH / scale) / 2.0)) : 0;
	}

	/*
	 * draw the image with the surrounding background-colored area. Then draw
	 * the image selections, i.e. the enclosing rectangle, the real rect and
	 * the corner marks. Draw the active real rect dashed.
	 */
	void draw() {
		// No graphics context before the canvas is displayable, then nothing is drawn; paint calls
		// draw again later. The context is disposed at the end.
		Graphics2D g = (Graphics2D) getGraphics();
		if (g == null) {
			return;
		}
		// Must precede every moiToMoc/mocToMoi call, which use the borders and offsets.
		calculateImageArea();
		// Only the four strips around the image are filled; the image covers the rest.
		g.setColor(getBackground());
		int xbw = xBorder + xOff;
		int ybh = yBorder + yOff;
		// top
		g.fillRect(0, 0, getWidth(), ybh);
		// bottom
		g.fillRect(0, getHeight() - ybh, getWidth(), ybh);
		// left
		g.fillRect(0, ybh, xbw, getHeight() - 2 * ybh);
		// right
		g.fillRect(getWidth() - xbw, ybh, xbw, getHeight() - 2 * ybh);
		g.drawImage(canvasImg, xbw, ybh, screenW - 2 * xOff, screenH - 2 * yOff, this);

		// draw all image selections, if they are visible
		for (ImageSelection imgSelO : pPanel.getImgSels(true)) {
			if (imgSelO.isVisible()) {
				boolean isCurrent = imgSelO == pPanel.getActiveImgSel(true);

				ImageArea imgSel = (ImageArea) imgSelO.getCfg().getJack()
						.getCfgRootItem(UGraphicsItem.IMAGE_AREA);

				// rescale the image area to the preview scaling.
				imgSel.squeeze(scaling);
				int[] enc = imgSel.getEnclosingRectCorners();
				// draw the enclosing rectangle
				g.setColor(isCurrent ? PreviewCanvas.STROKE_DARK_COLOR : Color.LIGHT_GRAY);
				g.setStroke(new BasicStroke());
				if (imgSel.getDrawingSpin() != 0.0) {
					// draw the enclosing rectangle only if the drawing is spun
					g.drawRect(moiToMocX(enc[0]), moiToMocY(enc[1]), moiToMocX(enc[2]) - moiToMocX(enc[0]),
							moiToMocY(enc[3]) - moiToMocY(enc[1]));
				}
				// calculate the screen positions of the spun corners
				double cornersD[] = imgSel.getSpunCorners();
				int[] corners = new int[8];
				for (int i = 0; i < 4; i++) {
					corners[2 * i] = moiToMocX((int) (cornersD[2 * i] + 0.5));
					corners[2 * i + 1] = moiToMocY((int) (cornersD[2 * i + 1] + 0.5));
				}

				// draw the cross mark at the second corner for all selections
				int d = 4;
				int c = d / 2;
				g.drawLine(corners[2] - 1, corners[3] + d, corners[2] - 1, corners[3] - d); // ||
				g.drawLine(corners[2] + 1, corners[3] + d, corners[2] + 1, corners[3] - d); // ||
				g.drawLine(corners[2], corners[3] + d, corners[2], corners[3] - d); // ||
				g.drawLine(corners[2] - d, corners[3] - 1, corners[2] + d, corners[3] - 1); // =
				g.drawLine(corners[2] - d, corners[3] + 1, corners[2] + d, corners[3] + 1); // =
				g.drawLine(corners[2] - d, corners[3], corners[2] + d, corners[3]); // =

				// draw the resize mark for the active image rect
				if (isCurrent) {
					g.drawLine(corners[6] + 2, corners[7] + 2 - d, corners[6] + 2, corners[7] + 2); // |
					g.drawLine(corners[6] + 3, corners[7] + 2 - d, corners[6] + 3, corners[7] + 3); // \
					g.drawLine(corners[6] + 4, corners[7] + 2 - d, corners[6] + 4, corners[7] + 4); // \
					g.drawLine(corners[6] + 2 - d, corners[7] + 2, corners[6] + 2, corners[7] + 2); // -
					g.drawLine(corners[6] + 2 - d, corners[7] + 3, corners[6] + 3, corners[7] + 3); // \
					g.drawLine(corners[6] + 2 - d, corners[7] + 4, corners[6] + 4, corners[7] + 4); // \

					// draw the frame mark around the first corner of the
					// active image rect
					g.drawLine(corners[0] - c - 2, corners[1] - 2, corners[0] + c + 2, corners[1] - 2); // =
					g.drawLine(corners[0] - c - 1, corners[1] - 3, corners[0] + c + 1, corners[1] - 3); // =
					g.drawLine(corners[0] - c, corners[1] - 4, corners[0] + c, corners[1] - 4);// =
					g.drawLine(corners[0] - c - 2, corners[1] + 2, corners[0] + c + 2, corners[1] + 2);// =
					g.drawLine(corners[0] - c - 1, corners[1] + 3, corners[0] + c + 1, corners[1] + 3);// =
					g.drawLine(corners[0] - c, corners[1] + 4, corners[0] + c, corners[1] + 4);// =
					g.drawLine(corners[0] - 2, corners[1] - c - 2, corners[0] - 2, corners[1] + c + 2);// ||
					g.drawLine(corners[0] - 3, corners[1] - c - 1, corners[0] - 3, corners[1] + c + 1);// ||
					g.drawLine(corners[0] - 4, corners[1] - c, corners[0] - 4, corners[1] + c);// ||
					g.drawLine(corners[0] + 2, corners[1] - c - 2, corners[0] + 2, corners[1] + c + 2);// ||
					g.drawLine(corners[0] + 3, corners[1] - c - 1, corners[0] + 3, corners[1] + c + 1);// ||
					g.drawLine(corners[0] + 4, corners[1] - c, corners[0] + 4, corners[1] + c);// ||
				}

				// *** draw the drawing rect, twice for the active one
				for (int i = 0; i < (isCurrent ? 2 : 1); i++) {
					// ... dark and light dashed for the active one
					if (isCurrent) {
						g.setColor(i == 0 ? PreviewCanvas.STROKE_DARK_COLOR : PreviewCanvas.STROKE_LIGHT_COLOR);
						g.setStroke(i == 0 ? PreviewCanvas.STROKE_DARK : PreviewCanvas.STROKE_LIGHT);
					} else {
						g.setColor(PreviewCanvas.OTHER_SELECTION_COLOR);
					}
					// Without spin the plain rectangle is drawn; with spin the four spun corners
					// are joined.
					if (imgSel.getSpin() == 0.0) {
						g.drawRect(moiToMocX(imgSel.getX0()), moiToMocY(imgSel.getY0()), //
								moiToMocX(imgSel.getX0() + imgSel.getWidth()) - moiToMocX(imgSel.getX0()), //
								moiToMocY(imgSel.getY0() + imgSel.getHeight()) - moiToMocY(imgSel.getY0()));
					} else {
						g.drawLine(corners[0], corners[1], corners[2], corners[3]); // <| - |>
						g.drawLine(corners[2], corners[3], corners[4], corners[5]); // <- ->
						g.drawLine(corners[4], corners[5], corners[6], corners[7]); // |> - <|
						g.drawLine(corners[6], corners[7], corners[0], corners[1]); // -><-
					}
				}
			}
		}
		g.dispose();
	}

	/*
	 * draw all stuff on the screen by calling draw(). No specific actions.
	 */
	@Override
	public void paint(Graphics g) {
		// Ignores the given Graphics; draw gets its own context.
		draw();
	}

	/*
	 * Check whether the given position is within the given radius around the
	 * mouse position in image coordinates.
	 */
	private boolean inScope(double x, double y, double radius) {
		// Compares in the coordinates of the selection, i.e. after mouseOn divides by scaling.
		return Math.sqrt((x - moiX) * (x - moiX) + (y - moiY) * (y - moiY)) <= radius;
	}

	/*
	 * Determine, whether the mouse is on some specific operational field of the
	 * active rectangles and in this case get the appropriate mode of operation.
	 */
	private int toDoOnDragging(ImageSelection imgSel) {
		int mode = DO_NOTHING;
		int rw = imgSel.getWidth();
		int rh = imgSel.getHeight();
		double radius = rw < rh ? rw / 3 : rh / 3;
		if (radius < PreviewCanvas.MIN_SELECTION_SIZE / getStretch()) {
			radius = PreviewCanvas.MIN_SELECTION_SIZE / getStretch();
		}
		// -- Check the fourth corner first (if several overlap..), it is the
		// resize corner.
		if (inScope(imgSel.getSpunCorners()[6], imgSel.getSpunCorners()[7], radius)) {
			mode = DO_RESZE;
		} // else
			// -- second corner for move
		else if (inScope(imgSel.getSpunCorners()[2], imgSel.getSpunCorners()[3], radius)) {
			mode = DO_MOVE;
		} // else
			// first corner for spin
		else if (inScope(imgSel.getSpunCorners()[0], imgSel.getSpunCorners()[1], radius)) {
			mode = DO_SPIN;
		}
		return mode;
	}

	/*
	 * Handle mouse press: record the event time, update the mouse position and
	 * redraw.
	 */
	private void mousePressed(MouseEvent e) {
		pPanel.setLastEventMillis(System.currentTimeMillis());
		mouseOn(e);
		draw();
	}

	/*
	 * Handle mouse release: record the event time, update the mouse position,
	 * redraw and report the selection change.
	 */
	private void mouseReleased(MouseEvent e) {
		pPanel.setLastEventMillis(System.currentTimeMillis());
		mouseOn(e);
		draw();
		// The change is reported only on release, not on each drag step.
		pPanel.handleImgSelChange();
	}

	/*
	 * the text for the given dragging mode
	 */
	private String modeText(int currentOption) {
		switch (currentOption) {
		case DO_RESZE:
			return "Resize";
		case DO_MOVE:
			return "Move";
		case DO_SPIN:
			return "Spin";
		default:
			return "";
		}
	}

	/*
	 * Handle mouse events
	 */
	private void mouseMoved(MouseEvent e) {
		mouseOn(e);
		if (pPanel.getActiveImgSel(true) == null) {
			pPanel.setLabel1Text(imgText());
			pPanel.setLabel2Text("click onto image to select an area");
		} else {
			ImageSelection imgSel = pPanel.getActiveImgSel(true);
			// The mode is set only while moving without a button, so it stays fixed for the whole
			// drag.
			currentMode = toDoOnDragging(imgSel);
			if (currentMode == DO_NOTHING) {
				pPanel.setLabel1Text(imgText());
				pPanel.setLabel2Text("---");
			} else {
				pPanel.setLabel1Text(imgText());
				pPanel.setLabel2Text(modeText(currentMode) + imgSel.labelText());
			}
		}
	}

	/*
	 * calculate the distance of the moi to the closest corner in image
	 * coordinates
	 */
	private int[] dClosestCorner(ImageSelection imgSel) {
		// Offset from the nearest spun corner to the mouse, truncated to int.
		double[] rc = imgSel.getSpunCorners();
		double dr = Double.MAX_VALUE;
		int[] ret = new int[2];
		for (int i = 0; i < 4; i++) {
			double ix = moiX - rc[2 * i];
			double iy = moiY - rc[2 * i + 1];
			double ir = Math.sqrt(ix * ix + iy * iy);
			if (ir < dr) {
				dr = ir;
				ret[0] = (int) (ix);
				ret[1] = (int) (iy);
			}
		}
		return ret;
	}

	/*
	 * calculate the distance of the moi to the closest corner in rotated
	 * definition
	 */
	private int[] dClosestCornerR(ImageSelection imgSel) {
		// Same offset, turned into the selection's own axes. Y is negated for the angle because
		// screen y grows downwards. With spin 0 and the mouse 10 right and 5 below the corner, it
		// returns 10, 5.
		double[] rc = imgSel.getSpunCorners();
		double dr = Double.MAX_VALUE;
		double dSpin = 0;
		for (int i = 0; i < 4; i++) {
			double ix = moiX - rc[2 * i];
			double iy = moiY - rc[2 * i + 1];
			double ir = Math.sqrt(ix * ix + iy * iy);
			if (ir < dr) {
				dr = ir;
				dSpin = Math.atan2(-iy, ix);
			}
		}
		double spin = dSpin - (imgSel.getSpin() / 180.0 * Math.PI);
		int[] ret = new int[2];
		double dx = (dr * Math.cos(spin));
		double dy = (-dr * Math.sin(spin));
		ret[0] = (int) dx;
		ret[1] = (int) dy;
		return ret;
	}

	/*
	 * Handle mouse events; calculate the mouse position in canvas and in image
	 * coordinate system.
	 */
	private void mouseOn(MouseEvent e) {
		mocX = e.getX();
		mocY = e.getY();
		// Canvas to image, then into the selection coordinates by dividing by scaling; +0.5 rounds
		// non-negative values to nearest. Example: mocX 200, border 70, stretch 0.56, scaling 0.5
		// gives 464.
		moiX = (int) (mocToMoiX(mocX) / scaling + 0.5);
		moiY = (int) (mocToMoiY(mocY) / scaling + 0.5);
	}

	/*
	 * Handle mouse events
	 */
	private void mouseDragged(MouseEvent e) {
		pPanel.setLastEventMillis(System.currentTimeMillis());
		mouseOn(e);
		ImageSelection imgSel = pPanel.getActiveImgSel(true);
		if (imgSel == null) {
			return;
		}
		int rw = imgSel.getWidth();
		int rh = imgSel.getHeight();
		switch (currentMode) {
		case DO_RESZE:
			// add the rotated distance of the moi to the closest corner to
			// width/height, passing on whether the shift key is held.
			boolean shift = (e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) > 0;
			int[] dccR = dClosestCornerR(imgSel);
			int newW = imgSel.getWidth() + dccR[0];
			int newH = imgSel.getHeight() + dccR[1];
			imgSel.setWidthAndHeight(newW, newH, shift);
			break;
		case DO_MOVE:
			int[] dcc = dClosestCorner(imgSel);
			imgSel.setX0(imgSel.getX0() + dcc[0]);
			imgSel.setY0(imgSel.getY0() + dcc[1]);
			break;
		case DO_SPIN:
			double xc = imgSel.getXc();
			double yc = imgSel.getYc();
			// Mouse angle around the selection center and current angle of the corner diagonal.
			// The difference is brought into -PI .. PI so the spin turns the short way: spin 350
			// degrees and a mouse at 10 degrees gives +20 and a spin of 370, not -340. The spin is
			// never wrapped to 0 .. 360.
			double mRot = Math.atan2(yc - moiY, moiX - xc);
			double spin = imgSel.getSpin() / 180.0 * Math.PI;
			double phi = Math.atan2(rh, rw);
			double cRot = spin + phi;
			double delta = mRot - cRot;
			if (delta < 0) {
				while (delta < -Math.PI) {
					delta += Math.PI * 2;
				}
			} else {
				while (delta > Math.PI) {
					delta -= Math.PI * 2;
				}
			}
			cRot += delta;
			imgSel.setSpin((cRot - phi) / Math.PI * 180);
			break;
		}
		pPanel.setLabel1Text(imgText());
		pPanel.setLabel2Text(modeText(currentMode) + imgSel.labelText());
		draw();
	}

	/**
	 * PreviewCanvas adapter for mouse press and release.
	 */
	class PreviewCanvas_mouseAdapter extends MouseAdapter {
		private final PreviewCanvas adaptee;

		PreviewCanvas_mouseAdapter(PreviewCanvas adaptee) {
			this.adaptee = adaptee;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			adaptee.mousePressed(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			adaptee.mouseReleased(e);
		}
	}

	/**
	 * PreviewCanvas adapter for mouse motion, reacting on mouse move and mouse
	 * drag.
	 */
	class PreviewCanvas_mouseMotionAdapter extends MouseMotionAdapter {
		private final PreviewCanvas adaptee;

		PreviewCanvas_mouseMotionAdapter(PreviewCanvas adaptee) {
			this.adaptee = adaptee;
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			adaptee.mouseMoved(e);
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			adaptee.mouseDragged(e);
		}
	}

}
