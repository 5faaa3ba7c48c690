/*
 * Shows a scaled copy of an image inside a 10% margin and lets the user edit the panel's active
 * image selection with the mouse. Each repaint recomputes the image area from the canvas size,
 * clears only the margins, draws the image, then draws every visible selection from the owning
 * panel, with handles on the active one. Mouse events arrive through the two inner adapters.
 * Hovering picks a mode (resize, move or spin) from which corner handle is near the pointer, and
 * dragging applies that mode to the active selection. The stored mouse position is the pointer
 * mapped through the border, offset, stretch and scaling fields.
 */
package org.garnomex.j.uGraphics;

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
import org.garnomex.j.jack.UImage;

public class PreviewCanvas extends Canvas {

  /**
   * serial Version 
   */
  private static final long    serialVersionUID                          = 1L;

  /**
   * Width of the area inside the left and right borders that the image is fitted into; recomputed
   * on every draw.
   */
  private int                  screenW;

  private int                  screenH;

  /**
   * Margin on each side, 10% of the canvas width (yBorder likewise of the height).
   */
  private int                  xBorder;

  private int                  yBorder;

  @SuppressWarnings("unused")
	private double               screenAR;

  /**
   * Extra inset that centres the fitted image along the axis it does not fill; at most one of xOff
   * and yOff is non-zero.
   */
  private int                  xOff;

  private int                  yOff;

  private BufferedImage        canvasImg;
  
  private BufferedImage        thumb;

  /**
   * Cached by setCanvasImg for calculateImageArea; getStretch reads the image itself instead.
   */
  private int                  canvasImgW;

  private int                  canvasImgH;

  /**
   * Image height divided by width, compared with the screen area's ratio to decide which axis the
   * image fills.
   */
  private double               imgAR;

  private final double         BORDER                                    = 0.1;

  /**
   * Factor between selection coordinates and canvas image pixels: mouse positions are divided by
   * it and drawn selection copies are squeezed by it.
   */
  private double scaling;

  /**
   * Last pointer position in canvas pixels.
   */
  private int mocX = 0;

  private int mocY = 0;

  /**
   * Last pointer position in selection coordinates, as computed by mouseOn; hit tests and drag
   * steps measure against this.
   */
  private int moiX = 0;

  private int moiY = 0;

  /**
   * Set while hovering in mouseMoved and only read in mouseDragged, so a drag keeps the mode
   * chosen before the button went down.
   */
  private int currentMode = 0;

  private final PreviewPanel pPanel;

  private static final Color STROKE_DARK_COLOR = new Color(16,16,128);

  private static final Color STROKE_LIGHT_COLOR = new Color(192,192,0);

  // used for all other selections, if there are more then one.
  private static final Color   OTHER_SELECTION_COLOR                     = Color.WHITE;
  
  private static final int DO_NOTHING = 0;

  private static final int DO_RESZE = 1;

  private static final int DO_MOVE = 2;

  private static final int DO_SPIN = 3;

  private static final BasicStroke STROKE_DARK = new BasicStroke(1.0f,
      BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 5, 5 },
      0);

  /**
   * Same 5-on, 5-off dash as STROKE_DARK but with phase 5, so its dashes fall into the dark
   * stroke's gaps and the current selection's border alternates dark and light.
   */
  private static final BasicStroke STROKE_LIGHT  = new BasicStroke(1.0f,
  		BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 5, 5 },
      5);

  private static final int MIN_SELECTION_SIZE = 10;

  /**
   * Canvas pixels per image pixel, fitting whichever axis is tighter. Example: screen area 560*560
   * and image 1000*500 give 1.0 > 0.5, so the width is fitted and the stretch is 560/1000 = 0.56.
   */
  private double getStretch() {
    double canvasHtoW = (double) screenH / (double) screenW;
    double imageHtoW = (double) canvasImg.getHeight()
        / (double) canvasImg.getWidth();
    double stretch = 1.0;
    if (canvasHtoW > imageHtoW) {
      stretch = (double) screenW / (double) canvasImg.getWidth();
    } else {
      stretch = (double) screenH / (double) canvasImg.getHeight();
    }
    return stretch;
  }

  /**
   * Removes the border and centring inset, then divides by the stretch, truncating toward zero;
   * positions left of the image come out negative.
   */
  public int mocToMoiX(int x) {
    int xOnStreched = x - xOff - xBorder;
    xOnStreched = (int) ((double) xOnStreched / getStretch());
    return xOnStreched;
  }

  public BufferedImage getThumb() {
  	return thumb;
  }
  
  public int mocToMoiY(int y) {
    int yOnStreched = y - yOff - yBorder;
    yOnStreched = (int) ((double) yOnStreched / getStretch());
    return yOnStreched;
  }

  /**
   * Convert an image x to the canvas x coordinate.
   */
  private int moiToMocX(int x) {
    // Results are clamped to 0 .. width-1 so shapes that leave the image area still draw on the
    // canvas edge.
    int xOnCanvas = (int) ((double) x * getStretch()) + xOff + xBorder;
    if (xOnCanvas <= 0) {
      return 0;
    }
    if (xOnCanvas >= this.getWidth()) {
      return this.getWidth() - 1;
    }
    return xOnCanvas;
  }

  /**
   * Convert an image y to the canvas y coordinate.
   */
  private int moiToMocY(int y) {
    int yOnCanvas = (int) ((double) y * getStretch()) + yOff + yBorder;
    if (yOnCanvas <= 0) {
      return 0;
    }
    if (yOnCanvas >= this.getHeight()) {
      return this.getHeight() - 1;
    }
    return yOnCanvas;
  }

  /**
   * Status text: image size, the nearest named aspect ratio and the mouse position in selection
   * coordinates.
   */
  private String imgText() {
    double ard = (double) canvasImg.getHeight() / (double) canvasImg.getWidth();
    AspectRatio ar = AspectRatio.closestTo(ard);
    return canvasImg.getWidth() + "*" + canvasImg.getHeight() + " ("
        + ar.toString() + ") mouse@" + this.moiX + ":" + this.moiY;
  }

  /**
   * The image may be null here; the mouse handlers then do nothing until setCanvasImg is called.
   */
  protected PreviewCanvas(PreviewPanel parent, BufferedImage canvasImg, double scaling) {
  	this.pPanel = parent;
    if (canvasImg != null) {
      setCanvasImg(canvasImg, scaling);
    }
    PreviewCanvas_mouseMotionAdapter mma = new PreviewCanvas_mouseMotionAdapter(
        this);
    this.addMouseMotionListener(mma);
    PreviewCanvas_mouseAdapter ma = new PreviewCanvas_mouseAdapter(
        this);
    this.addMouseListener(ma);
  }

  /**
   * The image must not be null. The cached size and ratio have to be set before draw, because
   * calculateImageArea reads them.
   */
  public void setCanvasImg(BufferedImage canvasImg, double scaling) {
    this.canvasImg = canvasImg;
    this.scaling = scaling;
    this.canvasImgW = canvasImg.getWidth();
    this.canvasImgH = canvasImg.getHeight();
    imgAR = (double) canvasImgH / (double) canvasImgW;
    thumb = UImage.getScaledInstance(canvasImg, 96*96, false);
    draw();
  }

  /**
   * scale is image pixels per screen pixel on the fitted axis, and the offset centres the other
   * axis. Example: 700*700 canvas gives borders 70 and screen 560*560; a 1000*500 image has ratio
   * 0.5 < 1.0, so scale = 1000/560, the drawn height is 280 and yOff = (560 - 280) / 2 = 140.
   */
  private void calculateImageArea() {
    xBorder = (int) (getWidth() * BORDER);
    screenW = getWidth() - 2 * xBorder;
    yBorder = (int) (getHeight() * BORDER);
    screenH = getHeight() - 2 * yBorder;
    screenAR = (double) screenH / (double) screenW;
    double scale = (screenAR > imgAR)
        ? (double) canvasImgW / (double) screenW
        : (double) canvasImgH / (double) screenH;
    xOff = (screenAR > imgAR) ? 0 : (int) ((screenW - canvasImgW / scale) / 2);
    yOff = (screenAR > imgAR) ? (int) ((screenH - canvasImgH / scale) / 2) : 0;
  }

  protected void draw() {
    Graphics2D g = (Graphics2D) this.getGraphics();
    // getGraphics returns null while the canvas is not displayable; drawing is then skipped until
    // the next paint.
    if (g == null) {
      return;
    }
    calculateImageArea();
    g.setColor(this.getBackground());
    int xbw = xBorder + xOff;
    int ybh = yBorder + yOff;
    // Top, bottom, left and right bands cover exactly the area outside the image rectangle, which
    // begins at xbw and ends at width - xbw, so the image itself overwrites the rest.
    g.fillRect(0, 0, this.getWidth(), ybh);
    g.fillRect(0, this.getHeight() - ybh, this.getWidth(), ybh);
    g.fillRect(0, ybh, xbw, this.getHeight() - 2 * ybh);
    g.fillRect(this.getWidth() - xbw, ybh, xbw, this.getHeight() - 2 * ybh);
    // draw the scaled image
    g.drawImage(canvasImg, xbw, ybh, screenW - 2 * xOff, screenH - 2 * yOff,
        this);
    // draw the spun entities
    ImageArea imgSel;
    // Selections are drawn on a copy, so squeezing for display leaves the stored selection
    // unchanged.
    for (ImageSelection imgSelO : pPanel.getImgSels(true)) {
    	if (imgSelO.isVisible() && canvasImg != null) {
        boolean isCurrent = (imgSelO == pPanel.getActiveImgSel(true));
        imgSel = imgSelO.getImageAreaCopy(null);

        // Brings the copy into canvas image pixels, undoing the division by scaling that mouseOn
        // applies to pointer positions.
        imgSel.squeeze(this.scaling);
        int[] enc = imgSel.getEnclosingRectCorners();
        g.setStroke(new BasicStroke());
        g.setColor(isCurrent ? STROKE_DARK_COLOR : Color.LIGHT_GRAY);
        // For a spun selection, the axis-aligned rectangle enclosing it is drawn first with a thin
        // solid stroke.
        if (imgSel.getDrawingSpin() != 0.0) {
          g.drawRect(moiToMocX(enc[0]), moiToMocY(enc[1]),
            moiToMocX(enc[2]) - moiToMocX(enc[0]),
            moiToMocY(enc[3]) - moiToMocY(enc[1]));
        }
        double[] cornersD = imgSel.getSpunCorners();
        int[] corners = new int[8];
        for (int i = 0; i < 4; i++) {
            corners[2 * i] = moiToMocX((int) (cornersD[2 * i] + 0.5));
            corners[2 * i + 1] = moiToMocY((int) (cornersD[2 * i + 1] + 0.5));
        }

        int d = 4; // distance
        int c = d / 2; // offset of corner

        // move marker
        g.drawLine(corners[2] - 1, corners[3] + d, corners[2] - 1, corners[3] - d);
        g.drawLine(corners[2] + 1, corners[3] + d, corners[2] + 1, corners[3] - d);
        g.drawLine(corners[2], corners[3] + d, corners[2], corners[3] - d);

        g.drawLine(corners[2] - d, corners[3] - 1, corners[2] + d, corners[3] - 1);
        g.drawLine(corners[2] - d, corners[3] + 1, corners[2] + d, corners[3] + 1);
        g.drawLine(corners[2] - d, corners[3], corners[2] + d, corners[3]);

        // resize and spin markers are only drawn for the current selection.
        if(isCurrent) {
          g.drawLine(corners[6] + 2, corners[7] + 2 -d, corners[6] + 2, corners[7] + 2);
          g.drawLine(corners[6] + 3, corners[7] + 2 -d, corners[6] + 3, corners[7] + 3);
          g.drawLine(corners[6] + 4, corners[7] + 2 -d, corners[6] + 4, corners[7] + 4);
          g.drawLine(corners[6] + 2 -d, corners[7] + 2, corners[6] + 2, corners[7] + 2);
          g.drawLine(corners[6] + 2 -d, corners[7] + 3, corners[6] + 3, corners[7] + 3);
          g.drawLine(corners[6] + 2 -d, corners[7] + 4, corners[6] + 4, corners[7] + 4);

          g.drawLine(corners[0] - c - 2, corners[1] - 2, corners[0] + c + 2, corners[1] - 2);
          g.drawLine(corners[0] - c - 1, corners[1] - 3, corners[0] + c + 1, corners[1] - 3);
          g.drawLine(corners[0] - c, corners[1] - 4, corners[0] + c, corners[1] - 4);
          g.drawLine(corners[0] - c - 2, corners[1] + 2, corners[0] + c + 2, corners[1] + 2);
          g.drawLine(corners[0] - c - 1, corners[1] + 3, corners[0] + c + 1, corners[1] + 3);
          g.drawLine(corners[0] - c, corners[1] + 4, corners[0] + c, corners[1] + 4);

          g.drawLine(corners[0] - 2, corners[1] - c - 2, corners[0] - 2, corners[1] + c+2);
          g.drawLine(corners[0] - 3, corners[1] - c - 1, corners[0] - 3, corners[1] + c+1);
          g.drawLine(corners[0] - 4, corners[1] - c, corners[0] - 4, corners[1] + c);
          g.drawLine(corners[0] + 2, corners[1] - c - 2, corners[0] + 2, corners[1] + c+2);
          g.drawLine(corners[0] + 3, corners[1] - c - 1, corners[0] + 3, corners[1] + c+1);
          g.drawLine(corners[0] + 4, corners[1] - c, corners[0] + 4, corners[1] + c);
        }

        // draw borders
        for (int i = 0; i < (isCurrent ? 2 : 1); i++) {
          // The current selection is outlined twice, dark dashes then light dashes. Others are
          // outlined once in white with the solid stroke set earlier.
          if (isCurrent) {
            g.setColor((i == 0) ? STROKE_DARK_COLOR : STROKE_LIGHT_COLOR);
            g.setStroke((i == 0) ? STROKE_DARK : STROKE_LIGHT);
          } else {
            g.setColor(OTHER_SELECTION_COLOR);
          }
          // An unspun selection is drawn as a rectangle from its origin and size; a spun one is
          // drawn by joining the four spun corners.
          if (imgSel.getSpin() == 0.0) {
            g.drawRect(moiToMocX(imgSel.getX0()), moiToMocY(imgSel.getY0()),
                moiToMocX(imgSel.getX0() + imgSel.getWidth())
                    - moiToMocX(imgSel.getX0()),
                moiToMocY(imgSel.getY0() + imgSel.getHeight())
                    - moiToMocY(imgSel.getY0()));
          } else {
            g.drawLine(corners[0], corners[1], corners[2], corners[3]);
            g.drawLine(corners[2], corners[3], corners[4], corners[5]);
            g.drawLine(corners[4], corners[5], corners[6], corners[7]);
            g.drawLine(corners[6], corners[7], corners[0], corners[1]);
          }
        }
    	}
    }
    // The context came from getGraphics, so it is released here.
    g.dispose();
  }

  /**
   * The supplied Graphics is ignored; draw obtains its own context and recomputes the layout, so a
   * resize repaints correctly.
   */
  @Override
  public void paint(Graphics g) {
      draw();
  }

  /**
   * Euclidean distance test between (x, y) and the last pointer position, both in selection
   * coordinates.
   */
  private boolean inScope(double x, double y, double radius) {
    return (Math.sqrt((x - moiX) * (x - moiX) + (y - moiY) * (y - moiY)) <= radius);
  }

  /**
   * Returns the mode for the corner handle within radius of the pointer, or 0 for none. The radius
   * is a third of the shorter side, with integer division, but at least 10 canvas pixels. Example:
   * a 90*60 selection gives 20; at stretch 0.56 the minimum is about 17.9, so 20 is kept.
   */
  private int toDoOnDragging(ImageSelection imgSel) {
    int mode = 0;
    int rw = imgSel.getWidth();
    int rh = imgSel.getHeight();
    double radius = rw < rh ? (double) (rw / 3) : rh / 3;
    if (radius < (MIN_SELECTION_SIZE / getStretch()))
      radius = MIN_SELECTION_SIZE / getStretch();
    // Checked in the order resize, move, spin, so if handle circles overlap the earlier one wins.
    if (inScope(imgSel.getSpunCorners()[6], imgSel.getSpunCorners()[7], radius)) {
      mode = DO_RESZE;
    } else if (inScope(imgSel.getSpunCorners()[2], imgSel.getSpunCorners()[3], radius)) {
      mode = DO_MOVE;
    } else if (inScope(imgSel.getSpunCorners()[0], imgSel.getSpunCorners()[1], radius)) {
      mode = DO_SPIN;
    }
    return mode;
  }

  /**
   * Only records the time and pointer and redraws; the mode was already chosen while hovering.
   */
  protected void mousePressed(MouseEvent e) {
    if (canvasImg == null) return;
  	pPanel.setLastEventMillis(System.currentTimeMillis());
    mouseOn(e);
    draw();
  }

  protected void mouseReleased(MouseEvent e) {
    if (canvasImg == null) return;
  	pPanel.setLastEventMillis(System.currentTimeMillis());
    mouseOn(e);
    draw();
    // The panel is told about the changed selection once, at release, after the final redraw.
    this.pPanel.handleImgSelChange();
  }

  private String modeText(int currentOption) {
  	switch (currentOption) {
    case DO_RESZE: {
    		return "Resize";
    }
    case DO_MOVE: {
    		return "Move";
    }
    case DO_SPIN: {
    		return "Spin";
    }
    default: {
    		return ""; 
    	}
    }
  }

  /**
   * Updates the status labels and picks currentMode from the handle under the pointer.
   */
  protected void mouseMoved(MouseEvent e) {
    if (canvasImg == null) return;
    mouseOn(e);
    if (pPanel.getActiveImgSel(true) == null) {
    	pPanel.setLabel1Text(imgText());
    	pPanel.setLabel2Text("click onto image to select an area");
      return;
    }
    ImageSelection imgSel = pPanel.getActiveImgSel(true);
    currentMode = toDoOnDragging(imgSel);
    if (currentMode == 0) {
    	pPanel.setLabel1Text(imgText());
    	pPanel.setLabel2Text("---");
    } else {
    	pPanel.setLabel1Text(imgText());
    	pPanel.setLabel2Text(modeText(currentMode) + imgSel.labelText());
    } 
  }

  /**
   * Returns pointer minus the nearest spun corner, truncated to int, in selection coordinates.
   */
  private int[] dClosestCorner(ImageSelection imgSel) {
    double[] rc = imgSel.getSpunCorners();
    double dr = Double.MAX_VALUE;
    int[] ret = new int[2];
    double ix;
    double iy;
    double ir;
    for (int i = 0; i < 4; i++) {
      ix = moiX - rc[2 * i];
      iy = moiY - rc[2 * i + 1];
      ir = Math.sqrt(ix * ix + iy * iy);
      if (ir < dr) {
    		dr = ir;
    		ret[0] = (int) ix;
    		ret[1] = (int) iy;
      }
    }
    return ret;
  }

  /**
   * Same nearest-corner offset, but expressed in the selection's own unspun axes: the offset's
   * angle, with y flipped to point up, has the spin in radians subtracted before it is split into
   * x and y again. Example: spin 0 and pointer 5 right, 3 below the corner give (5, 3).
   */
  private int[] dClosestCornerR(ImageSelection imgSel) {
    double[] rc = imgSel.getSpunCorners();
    double dr = Double.MAX_VALUE;
    double ix;
    double iy;
    double dSpin = 0.0;
    for (int i = 0; i < 4; i++) {
      ix = moiX - rc[2 * i];
      iy = moiY - rc[2 * i + 1];
      double ir = Math.sqrt(ix * ix + iy * iy);
      if (ir < dr) {
    		dr = ir;
    		dSpin = Math.atan2(-iy, ix);
      }
    }
    double spin = dSpin - (imgSel.getSpin() / 180.0 * Math.PI);
    int[] ret = new int[2];
    double dx = dr * Math.cos(spin);
    double dy = -dr * Math.sin(spin);
    ret[0] = (int) dx;
    ret[1] = (int) dy;
    return ret;
  }

  /**
   * Truncation in mocToMoi happens before the division by scaling; the final +0.5 rounds the
   * result.
   */
  private void mouseOn(MouseEvent e) {
    this.mocX = e.getX();
    this.mocY = e.getY();
    this.moiX = (int) (mocToMoiX(this.mocX) / scaling + 0.5);
    this.moiY = (int) (mocToMoiY(this.mocY) / scaling + 0.5);
  }

  /**
   * Applies currentMode to the active selection using the latest pointer, then refreshes the
   * labels and redraws.
   */
  protected void mouseDragged(MouseEvent e) {
    if (canvasImg == null) return;
  	pPanel.setLastEventMillis(System.currentTimeMillis());
    mouseOn(e);
    ImageSelection imgSel = this.pPanel.getActiveImgSel(true);
    if (imgSel == null) return;
    int rw = imgSel.getWidth();
    int rh = imgSel.getHeight();
    int[] dccR;
    switch (currentMode) {
    case DO_NOTHING: {
      // stop;
      break;
    }
    case DO_RESZE: {
      // Whether Shift is held is passed straight to setWidthAndHeight.
      boolean shift = (e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) > 0;
      dccR = dClosestCornerR(imgSel);
      int newW = imgSel.getWidth() + dccR[0];
      int newH = imgSel.getHeight() + dccR[1];
      imgSel.setWidthAndHeight(newW, newH, shift);
      break;
    }
    case DO_MOVE: {
      // The origin is shifted by the pointer's offset from the nearest corner.
      int[] dcc = dClosestCorner(imgSel);
      imgSel.setX0(imgSel.getX0() + dcc[0]);
      imgSel.setY0(imgSel.getY0() + dcc[1]);
      break;
    }
    case DO_SPIN: {
      // The handle lies at angle phi = atan2(h, w) past the spin around the centre; delta turns it
      // toward the pointer's angle, and phi is subtracted again to get the new spin in degrees.
      double xc = imgSel.getXc();
      double yc = imgSel.getYc();
      double mRot = Math.atan2(yc - moiY, moiX - xc);
      double spin = (imgSel.getSpin() / 180.0 * Math.PI);
      double phi = Math.atan2(rh, rw);
      double cRot = spin + phi; // current option angle
      double delta = mRot - cRot;
      // delta is brought into [-pi, pi] so the spin changes by the short way round. Example:
      // handle at 170 degrees and pointer at -170 give delta -340, raised to 20, so the new handle
      // angle is 190 rather than jumping back.
      if (delta < 0.0) {
        while (delta < -Math.PI) {
        delta += 2 * Math.PI;
        }
      } else {
        while (delta > Math.PI) {
        delta -= 2 * Math.PI;
        }
      }
      cRot = cRot + delta;
      imgSel.setSpin((cRot - phi) / Math.PI * 180.0);
      break;
    }
    }
    pPanel.setLabel1Text(imgText());
    pPanel.setLabel2Text(modeText(currentMode) + imgSel.labelText());
    draw();
  }

  /**
   * Forwards press and release to the canvas; the motion adapter below does the same for move and
   * drag.
   */
  protected class PreviewCanvas_mouseAdapter extends MouseAdapter {
    private final PreviewCanvas adaptee;

    PreviewCanvas_mouseAdapter(PreviewCanvas adaptee) {
      this.adaptee = adaptee;
    }

    public void mousePressed(MouseEvent e) {
      adaptee.mousePressed(e);
    }

    public void mouseReleased(MouseEvent e) {
      adaptee.mouseReleased(e);
    }
  }

  protected class PreviewCanvas_mouseMotionAdapter extends MouseMotionAdapter {
    private final PreviewCanvas adaptee;

    PreviewCanvas_mouseMotionAdapter(PreviewCanvas adaptee) {
      this.adaptee = adaptee;
    }

    public void mouseMoved(MouseEvent e) {
      adaptee.mouseMoved(e);
    }

    public void mouseDragged(MouseEvent e) {
      adaptee.mouseDragged(e);
    }
  }

}
