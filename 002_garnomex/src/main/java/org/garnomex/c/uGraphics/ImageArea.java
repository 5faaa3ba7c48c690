package org.garnomex.c.uGraphics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.EventParent;
import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UEventIF;
import org.garnomex.c.uUtils.DataType;
import org.garnomex.c.uUtils.UFormatter;

public class ImageArea implements CfgItem {

	/**
	 * To prevent rounding problems, angle is saved with some 3 digits more
	 * precision; it is displayed rounded with two digits precision.
	 */
	private static final int SPIN_DEGREES_PRECISION = 1000;
	/**
	 * These bounds are applied to each corner coordinate in buildFromString.
	 */
	private static final double CORNERS_MIN_VALUE = -1000000.0;
	private static final double CORNERS_MAX_VALUE = 1000000.0;

	public enum BorderSelection {
		NONE, CORNER_TOP_LEFT, CORNER_TOP_RIGHT, CORNER_BOTTOM_RIGHT, CORNER_BOTTOM_LEFT, BORDER_TOP, BORDER_RIGHT,
		BORDER_BOTTOM, BORDER_LEFT, FRAME
	};

	/**
	 * actual border selection, now presented in enum
	 */
	private BorderSelection m_borderSelection = BorderSelection.NONE;

	/**
	 * visible state, presented as member for faster change then config.
	 */
	private boolean m_visible = true;

	/**
	 * Image coordinate. The border is imgW * imgH in size. The selection is
	 * within it.
	 */
	private int m_imgW = 1;
	private int m_imgH = 1;

	/**
	 * The spin of the rectangle defined by the corners, in thousandths of a
	 * degree. The spun corners are calculated from corners and spin: corners[] +
	 * spin -> spunCorners[]
	 */
	private int m_spin = 0;

	/**
	 * raw coordinates of the corners. They represent the state of the image
	 * selection as single source of truth. The spun corners are just auxiliary
	 * variables that are calculated from them.
	 */
	protected final double[] corners = { 0, 0, 1, 0, 1, 1, 0, 1 };

	protected double width = 1;
	protected double height = 1;

	private double m_xc = 0;
	private double m_yc = 0;

	/**
	 * Auxiliary spun corners for the selected rectangle area.
	 */
	private final double[] m_spunCorners = new double[8];

	/**
	 * The config holding the selection values as string.
	 */
	protected final CfgHandle cfg;

	/**
	 * Create a new image area bound to the given config.
	 * 
	 * @param cfg
	 *            the config holding the selection values
	 */
	protected ImageArea(CfgHandle cfg) {
		this.cfg = cfg;
	}

	/**
	 * Entries are read by position: 0 imgW, 1 imgH, 2..9 corners as x,y pairs from top-left
	 * clockwise, 10 spin in thousandths of a degree. Extra entries are ignored. Missing entries,
	 * or a string that does not parse, keep the current values, but width, center and spun corners
	 * are still recomputed.
	 */
	public void buildFromString(String setter) {
		// build a vector with integers from the string.
		Vector<Long> v = (Vector<Long>) UFormatter.parse(setter, DataType.INT_VECTOR);

		// store the string entries in the field variables
		int k = -1;
		if (v != null)
			for (long l : v) {
				switch (++k) {
				case 0:
					m_imgW = (int) l;
					break;
				case 1:
					m_imgH = (int) l;
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					corners[k - 2] = (int) l;
					break;
				case 10:
					m_spin = (int) l;
					break;
				default:
					break;
				}
			}
		for (int i = 0; i < 8; i++) {
			if (corners[i] < CORNERS_MIN_VALUE)
				corners[i] = CORNERS_MIN_VALUE;
			if (corners[i] > CORNERS_MAX_VALUE)
				corners[i] = CORNERS_MAX_VALUE;
		}
		// don't allow width or height = 0
		if (corners[2] <= corners[0])
			corners[2] = corners[0] + 1;
		if (corners[4] <= corners[6])
			corners[4] = corners[6] + 1;
		if (corners[7] <= corners[1])
			corners[7] = corners[1] + 1;
		if (corners[5] <= corners[3])
			corners[5] = corners[3] + 1;

		// recalculate width, height and center
		width = ((corners[2] - corners[0]) + (corners[4] - corners[6])) / 2.0;
		height = ((corners[7] - corners[1]) + (corners[5] - corners[3])) / 2.0;
		m_xc = (corners[0] + corners[2] + corners[4] + corners[6]) / 4.0;
		m_yc = (corners[1] + corners[3] + corners[5] + corners[7]) / 4.0;

		// calculate the four spun corners from corners and spin.
		for (int i = 0; i < 4; i++) {
			// The y axis points down on screen, so dy is flipped. That makes a positive spin turn
			// counterclockwise as seen on screen.
			double dx = corners[2 * i] - m_xc;
			double dy = m_yc - corners[2 * i + 1];
			double r = Math.sqrt(dx * dx + dy * dy);
			double phi = Math.atan2(dy, dx);
			double dphi = ((double) m_spin / SPIN_DEGREES_PRECISION) * Math.PI / 180.0;
			dx = r * Math.cos(phi + dphi);
			dy = r * Math.sin(phi + dphi);
			m_spunCorners[2 * i] = m_xc + dx;
			m_spunCorners[2 * i + 1] = m_yc - dy;
		}
	}

	/**
	 * Click depending on the closest selection.
	 * <ul>
	 * <li>Invisible area: make visible</li>
	 * <li>Top border: toggle partial height 1/3, 1/2, 2/3, 3/3</li>
	 * <li>Top right corner: toggle partial image 1/3, 1/2, 2/3, 3/3</li>
	 * <li>Right border: toggle partial width 1/3, 1/2, 2/3, 3/3</li>
	 * <li>Bottom left corner: reset spin to 0</li>
	 * <li>Top left corner: align it to the bottom left x and top right y</li>
	 * <li>Bottom right corner: align the top right corner to it</li>
	 * <li>Bottom border: pass an event to the parent</li>
	 * <li>Left border: pass an event to the parent</li>
	 * <li>Otherwise: hide if centered, else center</li>
	 * </ul>
	 * 
	 * @param x
	 *            pointer position on x axis
	 * @param y
	 *            pointer position on y axis
	 * @param closestSelection
	 *            selection to use if no badge is close to the pointer
	 * @param parent
	 *            parent handle to process as event
	 */
	public void modifyOnClick(int x, int y, BorderSelection closestSelection, EventParent parent) {
		// A click on a hidden area only shows it again.
		if (!isVisible()) {
			setVisible(true);
		} else {
			switch (getClosestSelection(x, y, closestSelection)) {
			case BORDER_TOP:
				// Clicks cycle the height through 1/3, 1/2, 2/3, full. Any other height restarts
				// at 1/3. A match allows one pixel of tolerance.
				if (isPartHeight(0.333333333))
					setWidthAndHeight(0, (int) (getImgHeight() * 0.5 + 0.5), false);
				else if (isPartHeight(0.5))
					setWidthAndHeight(0, (int) (getImgHeight() * 0.666666667 + 0.5), false);
				else if (isPartHeight(0.666666667))
					setWidthAndHeight(0, (int) getImgHeight(), false);
				else
					setWidthAndHeight(0, (int) (getImgHeight() * 0.333333333 + 0.5), false);
				break;
			case CORNER_TOP_RIGHT:
				if (isPartWidth(0.333333333) && isPartHeight(0.333333333))
					setPartialImage(0.5);
				else if (isPartWidth(0.5) && isPartHeight(0.5))
					setPartialImage(0.666666667);
				else if (isPartWidth(0.666666667) && isPartHeight(0.666666667))
					setPartialImage(1.0);
				else
					setPartialImage(0.3333333333333);
				break;
			case BORDER_RIGHT:
				if (isPartWidth(0.333333333))
					setWidthAndHeight((int) (getImgWidth() * 0.5 + 0.5), 0, false);
				else if (isPartWidth(0.5))
					setWidthAndHeight((int) (getImgWidth() * 0.666666667 + 0.5), 0, false);
				else if (isPartWidth(0.666666667))
					setWidthAndHeight((int) (getImgWidth()), 0, false);
				else
					setWidthAndHeight((int) (getImgWidth() * 0.333333333 + 0.5), 0, false);
				break;
			case CORNER_BOTTOM_LEFT:
				setSpin(0);
				break;
			case CORNER_TOP_LEFT: {
				int[] scs = getCorners();
				// Sets the top-left corner to the bottom-left x and the top-right y.
				setCorner(scs[6], scs[3], 0);
				break;
			}
			case CORNER_BOTTOM_RIGHT: {
				int[] scs = getCorners();
				setCorner(scs[2], scs[7], 2);
				break;
			}
			case BORDER_BOTTOM: {
				// The pointer position is forwarded to the parent as an event.
				UEventIF ue = (UEventIF) ItemFactory.getInstance()
						.getNewItem(Jack.bundle("eventKeys", new int[] { -1, 9, x, y }), Jack.GuiItem.EVENT);
				parent.occurred(this, ue);
				break;
			}
			case BORDER_LEFT: {
				UEventIF ue = (UEventIF) ItemFactory.getInstance()
						.getNewItem(Jack.bundle("eventKeys", new int[] { -1, 8, x, y }), Jack.GuiItem.EVENT);
				parent.occurred(this, ue);
				break;
			}
			default:
				if (isCentered())
					setVisible(false);
				else
					toCentered();
			}
		}
	}

	/**
	 * @return an int array with the truncated, not spun corner points
	 */
	private int[] getCorners() {
		int[] ret = new int[8];
		for (int i = 0; i < 8; i++)
			ret[i] = (int) corners[i];
		return ret;
	}

	/**
	 * Calculates the rectangle enclosing the spun corners.
	 * 
	 * @return the enclosing rectangle as x left, y top, x right, y bottom
	 */
	public int[] getEnclosingRectCorners() {
		int[] ret = new int[4];
		ret[0] = (int) m_xc;
		ret[1] = (int) m_yc;
		ret[2] = ret[0];
		ret[3] = ret[1];
		for (int i = 0; i < 4; i++) {
			// The result starts at the center and grows outward. The right and bottom edges get +1
			// so that truncation never cuts off a spun corner.
			if (m_spunCorners[2 * i] < ret[0])
				ret[0] = (int) m_spunCorners[2 * i];
			else if (m_spunCorners[2 * i] > ret[2])
				ret[2] = (int) m_spunCorners[2 * i] + 1;

			if (m_spunCorners[2 * i + 1] < ret[1])
				ret[1] = (int) m_spunCorners[2 * i + 1];
			else if (m_spunCorners[2 * i + 1] > ret[3])
				ret[3] = (int) m_spunCorners[2 * i + 1] + 1;
		}
		return ret;
	}

	protected double getAR() {
		int[] ecr = getEnclosingRectCorners();
		// This is height over width of the enclosing rectangle, not width over height. If left
		// equals right, the double division gives Infinity or NaN.
		return ((double) (ecr[3] - ecr[1])) / (ecr[2] - ecr[0]);
	}

	private AspectRatio getClosestAR() {
		return AspectRatio.closestTo(getAR());
	}

	public int getHeight() {
		return (int) (height + 0.5);
	}

	public int getWidth() {
		return (int) (width + 0.5);
	}

	private int getImgHeight() {
		return m_imgH;
	}

	private int getImgWidth() {
		return m_imgW;
	}

	/**
	 * Create a copy of this image area with the current selection.
	 * 
	 * @param parentOfCopy
	 *            parent config to hang the copy to. May be null, then the
	 *            config of the image area root item is used.
	 * @return the copy
	 */
	public ImageArea getImageAreaCopy(CfgHandle parentOfCopy) {
		CfgHandle cfgCopy;
		if (parentOfCopy == null)
			// use the config of the image area root item
			cfgCopy = cfg.getJack().getCfgRootItem(UGraphicsItem.IMAGE_AREA).getCfg();
		else
			// create a child config
			cfgCopy = parentOfCopy.createChild(cfg.getName(), cfg.getType().getDefaultDefinition(), null);
		cfgCopy.setValueByString(cfg.stringValue());
		// trigger creation of an image area from the item config.
		cfg.getJack().updater().update(cfgCopy);
		return (ImageArea) cfgCopy.getConfiguredItem();
	}

	/**
	 * Check if two ImageArea items are equal.
	 * 
	 * @param s
	 *            second ImageArea to check
	 * @return true if both equal
	 */
	public boolean isEqualTo(ImageArea s) {
		// Only the rounded string form is compared, so sub-pixel differences, visibility and
		// border selection do not count.
		return s.toString().equalsIgnoreCase(this.toString());
	}

	/**
	 * State of the visible flag.
	 * 
	 * @return true if visible
	 */
	public boolean isVisible() {
		return m_visible;
	}

	/**
	 * Get the current border selection
	 * 
	 * @return enumeration value
	 */
	public BorderSelection getBorderSelection() {
		return m_borderSelection;
	}

	/**
	 * @return rotation angle in degrees
	 */
	public double getSpin() {
		return (double) m_spin / SPIN_DEGREES_PRECISION;
	}

	/**
	 * Validity: degrees; -180.0 <= spin <= 180.0
	 * 
	 * @return rotation angle in degrees
	 */
	public double getDrawingSpin() {
		// This wraps the spin into -180..180. Example: 270 becomes -90.
		double drawSpin = (double) m_spin / SPIN_DEGREES_PRECISION;
		while (drawSpin < -180.0)
			drawSpin += 360.0;
		while (drawSpin > 180.0)
			drawSpin -= 360.0;
		return drawSpin;
	}

	/**
	 * create text for label
	 * 
	 * @return text
	 */
	public String labelText() {
		DecimalFormat df = new DecimalFormat("#.00");
		return "#" + cfg.getName() + ": " + ((int) width) + "*" + ((int) height) + " (" + getClosestAR() + ") "
				+ df.format(getSpin()) + "°";
	}

	/**
	 * @return true, if the spin is a multiple of a full circle
	 */
	public boolean noSpin() {
		// This is true when the spin is an exact multiple of 360000. Example: 720000 is true,
		// 359999 is false.
		int circle = 360 * ImageArea.SPIN_DEGREES_PRECISION;
		return (m_spin - circle * (m_spin / circle)) == 0;
	}

	@Override
	public String toString() {
		// The format matches what buildFromString reads. Adding 0.5 and truncating rounds
		// non-negative corners to the nearest value. Visibility and border selection are not
		// stored.
		String ret = "[" + m_imgW + "," + m_imgH + ",";
		for (int i = 0; i < 8; i++) {
			ret += ((int) (corners[i] + 0.5)) + ",";
		}
		return ret + m_spin + "]";
	}

	/**
	 * The internal array is returned, and each rebuild overwrites it.
	 */
	public double[] getSpunCorners() {
		return m_spunCorners;
	}

	public int[] getSpunCornersInt() {
		int[] ret = new int[8];
		for (int i = 0; i < 8; i++)
			ret[i] = (int) (m_spunCorners[i] + 0.5);
		return ret;
	}

	/**
	 * The square width for the minimal square that can be spun at the current
	 * center position. The maximal range for the x or y coordinate is twice the
	 * largest corner radius.
	 * 
	 * @return int width
	 */
	private int getFullSpinSquareWidth() {
		double radius = 0.0;
		for (int i = 0; i < 4; i++) {
			double rsq = (corners[2 * i] - m_xc) * (corners[2 * i] - m_xc)
					+ (corners[2 * i + 1] - m_yc) * (corners[2 * i + 1] - m_yc);
			if (rsq > radius)
				radius = rsq;
		}
		// radius holds the squared distance until this line. Example: a 60*80 rectangle has a
		// corner radius of 50, giving 101.
		return 1 + 2 * ((int) Math.sqrt(radius));
	}

	public BorderSelection getClosestSelection(int x, int y, BorderSelection previous) {
		// receptive radius is 1/16 of the diagonal
		double radiusSquare = (width * width + height * height) / 256.0;
		double dx, dy, d2;
		double d1 = (width * 2) * (width * 2) + (height * 2) * (height * 2);

		// keep the previous selection if no badge is close enough
		BorderSelection bs = previous;

		// first the spun corners
		dx = m_spunCorners[0] - x;
		dy = m_spunCorners[1] - y;
		d2 = dx * dx + dy * dy;
		// A candidate wins only if it is strictly closer. Ties go to the earlier test: corners,
		// then border midpoints, then the center.
		if ((d2 < d1) && (d2 < radiusSquare)) {
			bs = BorderSelection.CORNER_TOP_LEFT;
			d1 = d2;
		}
		dx = m_spunCorners[2] - x;
		dy = m_spunCorners[3] - y;
		d2 = dx * dx + dy * dy;
		if ((d2 < d1) && (d2 < radiusSquare)) {
			bs = BorderSelection.CORNER_TOP_RIGHT;
			d1 = d2;
		}
		dx = m_spunCorners[4] - x;
		dy = m_spunCorners[5] - y;
		d2 = dx * dx + dy * dy;
		if ((d2 < d1) && (d2 < radiusSquare)) {
			bs = BorderSelection.CORNER_BOTTOM_RIGHT;
			d1 = d2;
		}
		dx = m_spunCorners[6] - x;
		dy = m_spunCorners[7] - y;
		d2 = dx * dx + dy * dy;
		if ((d2 < d1) && (d2 < radiusSquare)) {
			bs = BorderSelection.CORNER_BOTTOM_LEFT;
			d1 = d2;
		}
		dx = ((m_spunCorners[0] + m_spunCorners[2]) / 2.0) - x;
		dy = ((m_spunCorners[1] + m_spunCorners[3]) / 2.0) - y;
		d2 = dx * dx + dy * dy;
		if ((d2 < d1) && (d2 < radiusSquare)) {
			bs = BorderSelection.BORDER_TOP;
			d1 = d2;
		}
		dx = ((m_spunCorners[2] + m_spunCorners[4]) / 2.0) - x;
		dy = ((m_spunCorners[3] + m_spunCorners[5]) / 2.0) - y;
		d2 = dx * dx + dy * dy;
		if ((d2 < d1) && (d2 < radiusSquare)) {
			bs = BorderSelection.BORDER_RIGHT;
			d1 = d2;
		}
		dx = ((m_spunCorners[4] + m_spunCorners[6]) / 2.0) - x;
		dy = ((m_spunCorners[5] + m_spunCorners[7]) / 2.0) - y;
		d2 = dx * dx + dy * dy;
		if ((d2 < d1) && (d2 < radiusSquare)) {
			bs = BorderSelection.BORDER_BOTTOM;
			d1 = d2;
		}
		dx = ((m_spunCorners[6] + m_spunCorners[0]) / 2.0) - x;
		dy = ((m_spunCorners[7] + m_spunCorners[1]) / 2.0) - y;
		d2 = dx * dx + dy * dy;
		if ((d2 < d1) && (d2 < radiusSquare)) {
			bs = BorderSelection.BORDER_LEFT;
			d1 = d2;
		}
		dx = ((m_spunCorners[0] + m_spunCorners[2] + m_spunCorners[4] + m_spunCorners[6]) / 4.0) - x;
		dy = ((m_spunCorners[1] + m_spunCorners[3] + m_spunCorners[5] + m_spunCorners[7]) / 4.0) - y;
		d2 = dx * dx + dy * dy;
		if ((d2 < d1) && (d2 < radiusSquare)) {
			bs = BorderSelection.FRAME;
		}
		return bs;
	}

	/**
	 * Return a new, invisible and unspun image area at full spin size.
	 * 
	 * @return square as ImageArea
	 */
	public ImageArea getFullSpinSquareSelection(CfgHandle parentOfNew) {
		// The square shares this area's center and is large enough to hold the area at any spin.
		// It may reach past the image edges.
		int hw = getFullSpinSquareWidth();
		ImageArea ret = getImageAreaCopy(parentOfNew);
		ret.setCorners((int) (corners[0] - (hw - width) / 2.0), (int) (corners[1] - (hw - height) / 2.0),
				(int) (corners[0] - (hw - width) / 2.0 + hw), (int) (corners[1] - (hw - height) / 2.0 + hw));
		ret.setSpin(0.0);
		ret.setVisible(false);
		return ret;
	}

	public int getXc() {
		return (int) (m_xc + 0.5);
	}

	public int getX0() {
		return (int) (corners[0] + 0.5);
	}

	public int getYc() {
		return (int) (m_yc + 0.5);
	}

	public int getY0() {
		return (int) (corners[1] + 0.5);
	}

	/**
	 * Indices follow the toString order. Valid indices are 0 to 10; anything above 10 returns
	 * -1000000.
	 */
	public int getRawInt(int index) {
		if (index == 0)
			return m_imgW;
		if (index == 1)
			return m_imgH;
		if (index == 10)
			return m_spin;
		if (index < 10)
			return (int) (corners[index - 2] + 0.5);
		return -1000000;
	}

	// ===========================================================================
	// Setter
	// ===========================================================================

	/**
	 * Write back the current settings to config.
	 */
	protected void updateCfg() {
		// Only the config string is written here. width, height, center and spun corners are
		// recomputed only by buildFromString.
		cfg.setValueByString(this.toString());
		cfg.getJack().updater().update(cfg);
	}

	public void cropFitToTargetSelection(ImageArea targetSelection) {
		// Because getAR is height/width, a smaller target value means a flatter target, so height
		// is cut evenly at top and bottom. Example: this at 100*100 against a 200*100 target cuts
		// 0.5, giving yOff 25 and a height of 50.
		if (targetSelection.getAR() < this.getAR()) {
			double cutPortion = 1.0 - targetSelection.getAR() / this.getAR();
			int yOff = (int) ((height * cutPortion) / 2.0);
			corners[1] = corners[1] + yOff;
			corners[3] = corners[3] + yOff;
			corners[5] = corners[5] - yOff;
			corners[7] = corners[7] - yOff;
			updateCfg();
		} else {
			double cutPortion = 1.0 - this.getAR() / targetSelection.getAR();
			int xOff = (int) ((width * cutPortion) / 2.0);
			corners[0] = corners[0] + xOff;
			corners[2] = corners[2] - xOff;
			corners[4] = corners[4] - xOff;
			corners[6] = corners[6] + xOff;
			updateCfg();
		}
	}

	public void squeeze(double scale) {
		for (int i = 0; i < 8; i++) {
			// Corners are truncated to whole pixels after scaling.
			corners[i] = (int) (corners[i] * scale);
		}
		m_imgW = (int) (m_imgW * scale);
		m_imgH = (int) (m_imgH * scale);
		updateCfg();
	}

	private boolean isPartWidth(double part) {
		return Math.abs(width - m_imgW * part) < 1.0;
	}

	private boolean isPartHeight(double part) {
		return Math.abs(height - m_imgH * part) < 1.0;
	}

	private boolean isCentered() {
		// m_imgW / 2 is integer division, so width 101 gives 50. Within one pixel counts as
		// centered.
		double dx = m_xc - (m_imgW / 2);
		double dy = m_yc - (m_imgH / 2);
		return (dx * dx + dy * dy) < 1.0;
	}

	private void toCentered() {
		double dx = m_xc - (m_imgW / 2);
		double dy = m_yc - (m_imgH / 2);
		for (int i = 0; i < 4; i++) {
			corners[2 * i] = corners[2 * i] - dx;
			corners[2 * i + 1] = corners[2 * i + 1] - dy;
		}
		updateCfg();
	}

	private void setPartialImage(double scale) {
		// The selection is centered and the same scale is applied to both axes. The spin is left
		// as it is. Example: imgW 300 at 0.5 puts x from 75.5 to 224.5.
		corners[0] = m_imgW * (1.0 - scale) / 2.0 + 0.5;
		corners[2] = m_imgW - corners[0];
		corners[4] = corners[2];
		corners[6] = corners[0];
		corners[1] = m_imgH * (1.0 - scale) / 2.0 + 0.5;
		corners[7] = m_imgH - corners[1];
		corners[3] = corners[1];
		corners[5] = corners[7];
		updateCfg();
	}

	public void setCorner(int x, int y, int cornerIndex) {
		corners[2 * cornerIndex] = x;
		corners[2 * cornerIndex + 1] = y;
		updateCfg();
	}

	/**
	 * The base point for deltas can be a corner or an inner point. This routine
	 * calculates the current setting of this point. Hence for 4 corners we get 9
	 * points, the corners, the border centers and the center:
	 * 
	 * <pre>
	 *    0 1 2
	 *    7 8 3
	 *    6 5 4
	 * </pre>
	 * 
	 * @param c
	 *            corners
	 * @param borderSelection
	 *            the selection defining the base point
	 * @return the base point as x, y
	 */
	private double[] basePoint(double[] c, BorderSelection borderSelection) {
		int cornerBadgeIndex = cornerBadgeIndex(borderSelection);
		double cbx, cby;
		double[] xy = new double[2];

		switch (cornerBadgeIndex) {
		case 0:
			cbx = c[0];
			cby = c[1];
			break;
		case 1:
			cbx = (c[0] + c[2]) / 2.0;
			cby = (c[1] + c[3]) / 2.0;
			break;
		case 2:
			cbx = c[2];
			cby = c[3];
			break;
		case 3:
			cbx = (c[2] + c[4]) / 2.0;
			cby = (c[3] + c[5]) / 2.0;
			break;
		case 4:
			cbx = c[4];
			cby = c[5];
			break;
		case 5:
			cbx = (c[4] + c[6]) / 2.0;
			cby = (c[5] + c[7]) / 2.0;
			break;
		case 6:
			cbx = c[6];
			cby = c[7];
			break;
		case 7:
			cbx = (c[6] + c[0]) / 2.0;
			cby = (c[7] + c[1]) / 2.0;
			break;
		default:
			cbx = (c[0] + c[2] + c[4] + c[6]) / 4.0;
			cby = (c[1] + c[3] + c[5] + c[7]) / 4.0;
		}
		xy[0] = cbx;
		xy[1] = cby;
		return xy;
	}

	/**
	 * mode of movement 0:move; 1:puff/shrink; 2: horizontal; 3: vertical; 4: spin;
	 * 5: corner
	 * 
	 * @param borderSelection
	 * @return move mode
	 */
	private int moveMode(BorderSelection borderSelection) {
		switch (borderSelection) {
		case FRAME:
			return 0;
		case BORDER_TOP:
			return 3;
		case CORNER_TOP_RIGHT:
			return 1;
		case BORDER_RIGHT:
			return 2;
		case CORNER_BOTTOM_LEFT:
			return 4;
		case CORNER_TOP_LEFT:
			return 5;
		case CORNER_BOTTOM_RIGHT:
			return 5;
		case BORDER_BOTTOM:
			return 4;
		case BORDER_LEFT:
			return 4;
		default:
			return -1;
		}
	}

	/**
	 * Index 0..8 with center 8
	 * 
	 * @param borderSelection
	 * @return corner badge index
	 */
	private int cornerBadgeIndex(BorderSelection borderSelection) {
		switch (borderSelection) {
		case FRAME:
			return 8;
		case BORDER_TOP:
			return 1;
		case CORNER_TOP_RIGHT:
			return 2;
		case BORDER_RIGHT:
			return 3;
		case CORNER_BOTTOM_LEFT:
			return 6;
		case CORNER_TOP_LEFT:
			return 0;
		case CORNER_BOTTOM_RIGHT:
			return 4;
		case BORDER_BOTTOM:
			return 5;
		case BORDER_LEFT:
			return 7;
		default:
			return -1;
		}
	}

	/**
	 * Move a corner point, move the whole image, zoom or rotate, depending on
	 * the selection.
	 * 
	 * @param x
	 *            current pointer position
	 * @param y
	 *            current pointer position
	 * @param borderSelection
	 *            the selection to be moved
	 * @param baseline
	 *            the image area at the begin of the mouse move operation. This
	 *            area is reset to it (using toString()) before the move is
	 *            applied, to prevent a drift.
	 */
	public void moveCornerBadge(int x, int y, BorderSelection borderSelection, ImageArea baseline) {
		/*
		 * 0. overwrite this area with the baseline.
		 */
		String baselineStr = baseline.toString();
		// Each drag step restarts from the drag-start state, so deltas are measured from the start
		// and never pile up. The round trip through toString rounds the corners to whole pixels.
		this.buildFromString(baselineStr);

		/*
		 * 1. Retrieve the move mode and the selected base point. Base point is one of
		 * the corners or one of the points on its connecting lines or the center.
		 */
		int cornerBadgeIndex = cornerBadgeIndex(borderSelection);
		int moveMode = moveMode(borderSelection);
		// get basePoint and the polar angle phi bp from the mid point
		double[] basePoint = basePoint(corners, borderSelection);
		double cxbp = basePoint[0] - m_xc;
		double cybp = m_yc - basePoint[1];
		double phibp = Math.atan2(cybp, cxbp);
		double dphiSpin = getSpin() / 180 * Math.PI;

		/*
		 * 2. pointer position as vector (cx,cy) absolute as well as in the non spun
		 * coordinate system.
		 */
		double cx = x - m_xc;
		double cy = m_yc - y;
		double r = Math.sqrt(cx * cx + cy * cy);
		// phi is used to calculate corresponding delta point
		double phi = Math.atan2(cy, cx);
		// fully invert spin
		double cxns = moveMode != 0 ? r * Math.cos(phi - dphiSpin) : cx;
		double cyns = moveMode != 0 ? r * Math.sin(phi - dphiSpin) : cy;
		// new absolute corner move position
		double xns = cxns + m_xc;
		double yns = m_yc - cyns;

		/*
		 * 3. Deltas between basePoint and new position, calculated in the non spun
		 * cartesian coordinate system, and their absolute values.
		 */
		double moveX = xns - basePoint[0];
		double moveY = yns - basePoint[1];
		double zoomX = Math.abs(moveX);
		double zoomY = Math.abs(moveY);

		/*
		 * 4. rotation is determined by the difference in polar angle phi vs phibp.
		 * Zoom is determined by absolute value vs the current value.
		 */
		double dphi = phi - (phibp + dphiSpin);
		// shrink if the pointer is closer to the center than the base point
		boolean shrinkX = Math.abs(cxbp) > Math.abs(cxns);
		boolean shrinkY = Math.abs(cybp) > Math.abs(cyns);
		// check if zoom more in or less out
		if (!shrinkX)
			zoomX = -zoomX;
		if (!shrinkY)
			zoomY = -zoomY;
		// uniform zoom in puff mode
		if (moveMode == 1) {
			if (zoomX > zoomY)
				zoomY = zoomX;
			else
				zoomX = zoomY;
		}
		// horizontal mode has no vertical component
		else if (moveMode == 2)
			zoomY = 0.0;
		// vertical mode has no horizontal component
		else if (moveMode == 3)
			zoomX = 0.0;

		/**
		 * 5. now switch over the different move modes
		 */
		switch (moveMode) {
		case -1: // no mode sets no action
			break;
		case 0: { // plain move
			for (int i = 0; i < 4; i++) {
				corners[2 * i] += moveX;
				corners[2 * i + 1] += moveY;
			}
			break;
		}
		case 1: // puff
		case 2: // horizontal
		case 3: { // vertical
			// Each corner moves inward by zoomX/zoomY, so width and height change by twice that.
			// Example: zoomX 5 shrinks the width by 10 around the same center.
			corners[0] += zoomX;
			corners[1] += zoomY;
			corners[2] -= zoomX;
			corners[3] += zoomY;
			corners[4] -= zoomX;
			corners[5] -= zoomY;
			corners[6] += zoomX;
			corners[7] -= zoomY;
			break;
		}
		case 4: // spin
			// The spin is truncated to thousandths of a degree and is not wrapped into a range.
			// getDrawingSpin does the wrapping.
			m_spin = (int) (((dphi + dphiSpin) / Math.PI * 180) * SPIN_DEGREES_PRECISION);
			break;
		case 5: // corner
			switch (cornerBadgeIndex) {
			case 0:
			case 2:
			case 4:
			case 6: {
				// Only the grabbed corner moves, so the corners may stop forming a rectangle.
				// buildFromString averages the opposite edges to get width and height.
				corners[cornerBadgeIndex] = basePoint[0] + moveX;
				corners[cornerBadgeIndex + 1] = basePoint[1] + moveY;
				updateCfg();
				return;
			}
			default:
				// cannot happen, just no action
				updateCfg();
				return;
			}
		}

		/*
		 * 6. update the change so that it will become visible in the display.
		 */
		updateCfg();
	}

	public void setCorners(int xLeft, int yTop, int xRight, int yBottom) {
		corners[0] = xLeft;
		corners[1] = yTop;

		corners[2] = xRight;
		corners[3] = yTop;

		corners[4] = xRight;
		corners[5] = yBottom;

		corners[6] = xLeft;
		corners[7] = yBottom;

		updateCfg();
	}

	public void setRawInt(int index, int value) {
		if (index == 0)
			m_imgW = value;
		else if (index == 1)
			m_imgH = value;
		else if (index == 10)
			m_spin = value;
		else if (index >= 10)
			return;
		else
			corners[index - 2] = value;

		cfg.setValueByString(this.toString());
		updateCfg();
	}

	public void setX0(int x0) {
		double dx = corners[0] - x0;
		for (int i = 0; i < 4; i++)
			corners[2 * i] = corners[2 * i] - dx;
		updateCfg();
	}

	public void setY0(int y0) {
		double dy = corners[1] - y0;
		for (int i = 0; i < 4; i++)
			corners[2 * i + 1] = corners[2 * i + 1] - dy;
		updateCfg();
	}

	/**
	 * A w or h of 0 keeps that dimension. With keepAR, the dimension whose requested change is
	 * larger drives the other through the enclosing-rectangle ratio. Both dimensions stay at least
	 * 1. Corners move symmetrically, so the center stays put. Example: width 100 to 60 moves left
	 * by +20 and right by -20.
	 */
	public void setWidthAndHeight(int w, int h, boolean keepAR) {
		double ar = this.getAR();
		double oldWidth = width;
		double oldHeight = height;
		double dw = Math.abs(width - w);
		double dh = Math.abs(height - h);
		boolean dhLTdw = (dh > dw);
		height = h == 0 ? height : (keepAR && !dhLTdw ? w * ar : h);
		width = w == 0 ? width : (keepAR && dhLTdw ? h / ar : w);
		height = height < 1 ? 1 : height;
		width = width < 1 ? 1 : width;
		double xOffUL = (oldWidth - width) / 2.0;
		double yOffUL = (oldHeight - height) / 2.0;
		corners[0] = corners[0] + xOffUL;
		corners[1] = corners[1] + yOffUL;
		corners[2] = corners[2] - xOffUL;
		corners[3] = corners[3] + yOffUL;
		corners[4] = corners[4] - xOffUL;
		corners[5] = corners[5] - yOffUL;
		corners[6] = corners[6] + xOffUL;
		corners[7] = corners[7] - yOffUL;
		updateCfg();
	}

	/**
	 * Adjust the image width, scaling the x coordinates of the corners around
	 * the center. If imgW was 0, the corners are left as they are.
	 * 
	 * @param imgWnew
	 */
	public void setImgW(int imgWnew) {
		// The x coordinates scale around the unchanged center. With imgW 0 the corners are kept,
		// which avoids dividing by zero.
		if (m_imgW != 0) {
			double scale = (double) imgWnew / m_imgW;
			for (int i = 0; i < 4; i++) {
				corners[2 * i] = m_xc + (corners[2 * i] - m_xc) * scale;
			}
		}
		m_imgW = imgWnew;
		updateCfg();
	}

	/**
	 * @see setImgW()
	 * 
	 * @param imgHnew
	 */
	public void setImgH(int imgHnew) {
		if (m_imgH != 0) {
			double scale = (double) imgHnew / m_imgH;
			for (int i = 0; i < 4; i++) {
				corners[2 * i + 1] = m_yc + (corners[2 * i + 1] - m_yc) * scale;
			}
		}
		m_imgH = imgHnew;
		updateCfg();
	}

	// ===========================================================================
	// Fast Setter
	// ===========================================================================

	public void setVisible(boolean visible) {
		m_visible = visible;
	}

	/**
	 * Truncates to thousandths of a degree. Example: 12.3456 becomes 12345.
	 */
	public void setSpin(double spin) {
		m_spin = (int) (spin * SPIN_DEGREES_PRECISION);
		cfg.setValueByString(this.toString());
		updateCfg();
	}

	public void setSelection(BorderSelection borderSelection) {
		m_borderSelection = borderSelection;
	}

	// ===========================================================================
	// CfgItem interface
	// ===========================================================================

	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	/**
	 * Rebuild the area from the config value, unless nothing was updated.
	 */
	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		// An empty list means nothing changed, so no rebuild and no change event.
		if (updated.isEmpty())
			return false;
		// take the config string and rebuild the area from it
		String replaceText = cfg.stringValue();
		this.buildFromString(replaceText);
		// cfg items have changed. notify the displays and interested parties.
		cfg.triggerItemChangedEvent();
		return true;
	}

	/**
	 * Create an image area for the given config.
	 * 
	 * @param cfg
	 *            the config to bind the image area to
	 * @return null, if the config has children or is of another type, else a
	 *         new image area
	 */
	public static CfgItem getInstance(CfgHandle cfg) {
		// if the item has children, it is no image area
		if (cfg.hasChildren())
			return null;
		// A config without a type is accepted as an image area.
		if (cfg.getType() != null)
			if (cfg.getType() != UGraphicsItem.IMAGE_AREA)
				return null;
		return new ImageArea(cfg);
	}

}
