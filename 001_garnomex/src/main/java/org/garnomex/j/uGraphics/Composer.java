package org.garnomex.j.uGraphics;

import java.awt.image.BufferedImage;
import java.util.Vector;

import org.garnomex.c.uGraphics.ImageArea;
import org.garnomex.c.uGraphics.UGraphicsItem;
import org.garnomex.j.jack.JackJ;
import org.garnomex.j.jack.UImage;

/**
 * The composer class combines a list of sources and scales them down as
 * defined. If the source is updated, only that portion of the composition is
 * updated.
 * <p>
 * The composition is parameterized by ImageAreas from outside. They define
 * where the source image should be painted into the cached target, but also
 * they define the visible cropping of images.
 */

public class Composer {

	/**
	 * The list of source images
	 */
	private final Vector<BufferedImage> srcImages = new Vector<BufferedImage>();
	/**
	 * The list of ImageAreas describing the crop
	 */
	private final Vector<ImageArea> srcImgSels = new Vector<ImageArea>();
	/**
	 * The first level cache after cropping
	 */
	private final Vector<BufferedImage> croppedSources = new Vector<BufferedImage>();
	/**
	 * The list of ImageAreas describing the target positions
	 */
	private final Vector<ImageArea> trgImgSels = new Vector<ImageArea>();
	/**
	 * The second level cache after scaling and positioning
	 */
	private final Vector<BufferedImage> scaledTargets = new Vector<BufferedImage>();
	/**
	 * Bufferred images to cache the single image composition steps. This significant speeds up
	 * the re-composition after a single cropped src is updated.
	 */
	private final Vector<BufferedImage> composeSteps = new Vector<BufferedImage>();
	/**
	 * The highest number of cached composeSteps up to which are valid after 
	 * an update of scaledTargets.
	 */
	private int maxValidComposeSteps = 0;
	
	/**
	 * The target image width and height.
	 */
	private int w= 320;
	private int h = 240;

	protected Composer() {
		// only instantiated within the package.
	}

	/**
	 * Add a preprocessed image to the set of sources. The target is used here to
	 * align the position of the cached source into the overall composition.
	 * 
	 * @param srcImage
	 *            a formerly prepared image, already normalized.
	 * @param srcImgSel
	 *            the ImageSelection object to use for rotation, flip and cropping.
	 * @param trgImgSel
	 *            the ImageSelection object with the dimensions and offsets for scaling
	 *            and positioning into the target.
	 * @param scaling
	 *            a factor to squeeze the crop frame
	 * @return the position of the added source in the cached images array.
	 */
	protected int addSource(final BufferedImage srcImage,
			final ImageArea srcImgSel, final ImageArea trgImgSel, final double scaling) {
		
		// store parameters in local fields
		srcImages.add(srcImage);
		// The squeeze is applied to this copy, so the passed srcImgSel keeps its frame.
		ImageArea srci = srcImgSel.getImageAreaCopy(srcImgSel.getCfg().getParent());
		srci.squeeze(scaling);
		srcImgSels.add(srci);
		trgImgSels.add(trgImgSel);
		
		// calculate cache images of the defined size 
		croppedSources.add(new BufferedImage(srcImgSel.getWidth(),
				srcImgSel.getHeight(), srcImage.getType()));
		// The scaled cache is sized to the enclosing rectangle of the target area, e.g. corners
		// (10, 20, 110, 80) give a 100 x 60 cache.
		int[] encC = trgImgSel.getEnclosingRectCorners();
		int ws = encC[2] - encC[0];
		int hs = encC[3] - encC[1];
		scaledTargets.add(new BufferedImage(ws, hs, BufferedImage.TYPE_INT_ARGB));
		
		// Every composition step is a full w x h image, one per source, so step i can hold the
		// sources 0 to i.
		composeSteps.add(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
		
		// create the cached values for the first composition
		updateAllCaches(srcImages.size() - 1);
		// This index moves down by one for each removeSource call at a lower position.
		return srcImages.size() -1;
	}

	/**
	 * Remove a source. Just remove all references to the Source.
	 * 
	 * @param pos
	 *            position of the source
	 */
	protected void removeSource(final int pos) {
		// An out-of-range position is silently ignored.
		if (pos < 0 || pos >= srcImages.size())
			return; // do not allow index errors.
		// All six vectors are removed at the same position so their indices stay parallel.
		srcImages.removeElementAt(pos);
		srcImgSels.removeElementAt(pos);
		trgImgSels.removeElementAt(pos);
		croppedSources.removeElementAt(pos);
		scaledTargets.removeElementAt(pos);
		composeSteps.removeElementAt(pos);
		// Steps after the removed source no longer match, so compose restarts from scratch.
		maxValidComposeSteps = 0;
	}

	/**
	 * Remove all sources and the composition
	 */
	protected void removeAll() {
		// maxValidComposeSteps is left as is; the next addSource sets it to the new position,
		// which is 0.
		srcImages.removeAllElements();
		srcImgSels.removeAllElements();
		trgImgSels.removeAllElements();
		croppedSources.removeAllElements();
		scaledTargets.removeAllElements();
		composeSteps.removeAllElements();
	}

	/**
	 * Update a source, and the caches.
	 * 
	 * @param position
	 *            The position to be updated
	 * @param srcImage
	 *            the replacing image
	 * @param srcImgSel
	 *            the parameters to use for cropping, rotation and flip.
	 * @param trgImgSel
	 *            the parameters to use for scaling and positioning.
	 * @param srcSqueezeFactor
	 *            a factor to squeeze the crop frame
	 */
	protected void updateSource(final int position,
			final BufferedImage srcImage, final ImageArea srcImgSel, final ImageArea trgImgSel, 
			final double srcSqueezeFactor) {
		if (position < 0 || position >= srcImages.size())
			return; // do not allow index errors.
		srcImages.setElementAt(srcImage, position);
		ImageArea srci = srcImgSel.getImageAreaCopy(srcImgSel.getCfg().getParent());
		srci.squeeze(srcSqueezeFactor);
		srcImgSels.setElementAt(srci, position);
		trgImgSels.setElementAt(trgImgSel, position);
		// Rebuilds the crop and scale caches and invalidates the compose steps from this position
		// on.
		updateAllCaches(position);
	}

	/**
	 * If a source is updated or added, the caches need a partial
	 * update: The crop and scaling.
	 * @param position of the currently changed source image.
	 */
	private void updateAllCaches(final int position) {

		// Cropping caching
		ImageArea srci = srcImgSels.elementAt(position);
		// The crop cache is reallocated only when the squeezed size differs; addSource allocates
		// it with the unsqueezed size.
		if (srci.getWidth() != croppedSources.elementAt(position).getWidth()
				|| srci.getHeight() != croppedSources.elementAt(position).getHeight())
			croppedSources.setElementAt(
					new BufferedImage(srci.getWidth(), srci.getHeight(),
							srcImages.elementAt(position).getType()), position);
		// A reused buffer is cleared first so it does not keep pixels of the previous crop.
		UImage.clear(croppedSources.elementAt(position));
		UImage.drawToTarget(srcImages.elementAt(position), srci,
				croppedSources.elementAt(position), null);

		// Scaling reads the crop cache, so it must follow the cropping.
		updateTargetCache(position);
	}

	/**
	 * Scale the cropped source into the target cache and invalidate the
	 * composition steps from this position on.
	 * 
	 * @param position
	 *            of the currently changed source image.
	 */
	private void updateTargetCache(final int position) {
		ImageArea trgi = trgImgSels.elementAt(position);
		// Update the target cache.
		int[] encC = trgi.getEnclosingRectCorners();
		int encW = encC[2] - encC[0];
		int encH = encC[3] - encC[1];
		// Centers the target area in the enclosing rectangle, e.g. encW 100 and width 80 give
		// x0off 10. Integer division truncates odd differences.
		int x0off = (encW - trgi.getWidth()) / 2;
		int y0off = (encH - trgi.getHeight()) / 2;
		// A temporary configuration item that must be disposed after drawing, as done below.
		ImageArea trgImgSelCropped = (ImageArea) JackJ.jack.getCfgRootItem(UGraphicsItem.IMAGE_AREA);
		trgImgSelCropped.setCorners(x0off, y0off, x0off + trgi.getWidth(), y0off + trgi.getHeight());
		if ((scaledTargets.elementAt(position).getWidth() != encW)
				|| (scaledTargets.elementAt(position).getHeight() != encH))
			scaledTargets.setElementAt(new BufferedImage(encW, encH, BufferedImage.TYPE_INT_ARGB), position);
		
		// scale the cropped source into the target cache.
		UImage.drawToTarget(
				croppedSources.elementAt(position), // the source
				null, // no cropping since the source is already cropped.
				scaledTargets.elementAt(position), // target 
				trgImgSelCropped); // the ImageSelection describing the position within the target cache.
		
		trgImgSelCropped.getCfg().dispose(); // remove from item and configuration lists
		
		// Steps 0 to position - 1 stay reusable. Compose redraws from this position on.
		maxValidComposeSteps = Math.min(maxValidComposeSteps, position);
	}

	/**
	 * Return the current composite. If no images in the composer, create transparent (alpha=0x00000000) 
	 * composite with the applied background fill mode. For performance reasons, the compose steps
	 * (deep copies of the target plus the added scaled crop so far) are kept and reused as far as valid.
	 * If one of the items is updated in the middle, the composition is redone from that step on.
	 * @param backgroundFillMode
	 *            the fill mode for the background
	 * 
	 * @return the composed image. It is ARGB.
	 */
	protected BufferedImage compose(final int backgroundFillMode) {

		// With no sources, a new background image is built on every call and nothing is cached.
		if (srcImages.size() == 0) {
			// if no image to compose: return an empty one but
			// create the image with background.
			BufferedImage temporary = new BufferedImage(w, h,
					BufferedImage.TYPE_INT_ARGB);
			UImage.clear(temporary);
			UImage.fillBackground(temporary, backgroundFillMode);
			return temporary;
		}

		// Math.max keeps a negative value from indexing below step 0.
		int j0 = Math.max(0, maxValidComposeSteps);
		
		// Step 0 is reused in place, so it must be cleared before the background is filled.
		if (j0 == 0) {
			// No valid intermediate steps, start from scratch.
			UImage.clear(composeSteps.elementAt(0));
			UImage.fillBackground(composeSteps.elementAt(0), backgroundFillMode);
		} else {
			// there is something valid from the beginning, so start from there.
			composeSteps.setElementAt(UImage.deepCopy(composeSteps.elementAt(j0 - 1)), j0);
		}
		
		for (int i = j0; i < srcImages.size(); i++) {
			ImageArea trgImgSel = trgImgSels.elementAt(i);
			BufferedImage scaledTarget = scaledTargets.elementAt(i);
			// For a spinning area, the area is recentered on the cache size, e.g. x0 100, width 80
			// and cache width 100 give x0new 90. This rewrites the corners of the stored area,
			// which is the caller's object.
			if (!trgImgSels.elementAt(i).noSpin()) {
				// center the target cache on the target selection.
				int x0new = trgImgSel.getX0() + (trgImgSel.getWidth() - scaledTarget.getWidth()) / 2;
				int y0new = trgImgSel.getY0() + (trgImgSel.getHeight() - scaledTarget.getHeight()) / 2;
				trgImgSel.setCorners(x0new, y0new,
						x0new + scaledTarget.getWidth() - 1, y0new + scaledTarget.getHeight() - 1);
			}
			// Paint the current scaledTarget at the right position into the current composition step.
			UImage.drawToTarget(scaledTarget,
					null, 		// No Crop, scaledTarget is already cropped
					composeSteps.elementAt(i), 	// last image before for painting the target on.
					trgImgSel); 	// ImageSelection into the composeStep.
			// Step i + 1 starts as a copy of step i, so each step holds the sources up to its
			// index.
			if (i<srcImages.size()-1) // no deep copy for last step, it will not be modified just returned.
				composeSteps.setElementAt(UImage.deepCopy(composeSteps.elementAt(i)), i + 1);
		}
		// Steps before the last one are now valid for the next compose.
		maxValidComposeSteps = srcImages.size() - 1;
		// This returns the cached last step itself, which a later compose may repaint.
		return composeSteps.elementAt(srcImages.size() - 1);
	}
	


}
