package org.garnomex.j.movit;

import java.awt.image.BufferedImage;
import java.util.Vector;

import org.garnomex.c.uGraphics.ImageArea;
import org.garnomex.c.uGraphics.UGraphicsItem;
import org.garnomex.j.jack.JackJ;
import org.garnomex.j.jack.UImage;

/**
 * A Composer contains the data necessary to stack source images on a target.
 */
class Composer {

  /**
   * The six vectors are parallel and indexed by stack position, with index 0 at the bottom. Every
   * add, remove or update must touch all of them so they keep the same length.
   */
  private final Vector<BufferedImage> srcImages  = new Vector<BufferedImage>();
  private final Vector<ImageArea>     srcImgSels = new Vector<ImageArea>();

  private final Vector<BufferedImage> croppedSources = new Vector<BufferedImage>();

  private final Vector<ImageArea>     trgImgSels    = new Vector<ImageArea>();
  private final Vector<BufferedImage> scaledTargets = new Vector<BufferedImage>();

  private final Vector<BufferedImage> composeSteps       = new Vector<BufferedImage>();
  /**
   * Number of compose steps, counted from the bottom, that are still valid. Steps below this index
   * are reused by compose(); steps from this index upward are redrawn.
   */
  private int                         maxValidComposeSteps = 0;

  private final int w, h;

  /**
   * Constructor with a predefined target size. The target size is the same for
   * all compositions.
   */
  Composer() {
    // Every compose step and the empty-stack result use this fixed 320 x 240 size.
    w = 320;
    h = 240;
  }

  /**
   * add the new source image and its data (selections) into the composer.
   * 
   * @param srcImage
   *          the image to be added
   * @param srcImgSel
   *          the selection on the image to be dawn on the target
   * @param trgImgSel
   *          the position and size on the target
   * @param scaling
   *          Some additional scaling on the source. 1.0 is identity (no
   *          scaling)
   */
  void addSource(BufferedImage srcImage, ImageArea srcImgSel, ImageArea trgImgSel, double scaling) {
    srcImages.add(srcImage);
    // The squeeze is applied to the area returned by getImageAreaCopy, not to srcImgSel.
    ImageArea srci = srcImgSel.getImageAreaCopy(srcImgSel.getCfg().getParent());
    srci.squeeze(scaling);
    srcImgSels.add(srci);
    trgImgSels.add(trgImgSel);
    // Sized from the unsqueezed selection; updateAllCaches reallocates it if the squeezed size
    // differs.
    croppedSources.add(new BufferedImage(srcImgSel.getWidth(), srcImgSel.getHeight(), srcImage.getType()));
    int[] encC = trgImgSel.getEnclosingRectCorners();
    // The enclosing rectangle can be larger than the selection itself, so the scaled cache is
    // sized to hold the whole selection.
    int ws = encC[2] - encC[0];
    int hs = encC[3] - encC[1];
    scaledTargets.add(new BufferedImage(ws, hs, BufferedImage.TYPE_INT_ARGB));
    composeSteps.add(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
    // Builds the caches for the new top position and lowers maxValidComposeSteps to that index if higher.
    updateAllCaches(srcImages.size() - 1);
  }

  /**
   * Remove the specified source off its position in this composer and the
   * associated object from all caches. All compose steps are invalidated, so
   * the next compose() rebuilds them.
   */
  void removeSource(int pos) {
    if ((pos < 0) || (pos >= srcImages.size())) return;
    srcImages.removeElementAt(pos);
    srcImgSels.removeElementAt(pos);
    trgImgSels.removeElementAt(pos);
    croppedSources.removeElementAt(pos);
    scaledTargets.removeElementAt(pos);
    composeSteps.removeElementAt(pos);
    // the missing caches must be rebuilt in the next compose execution.
    maxValidComposeSteps = 0;
  }

  /**
   * Delete everything for a new composition design.
   */
  void removeAll() {
    srcImages.removeAllElements();
    srcImgSels.removeAllElements();
    trgImgSels.removeAllElements();
    croppedSources.removeAllElements();
    scaledTargets.removeAllElements();
    composeSteps.removeAllElements();
  }

  /**
   * replaces all data of the specified source in the stack by the new data.
   * All corresponding caches are updated, the compose steps from this position
   * on are invalidated.
   * 
   * @param position
   *          position in the stack of images to be replaced
   * @param srcImage
   *          source image to be mixed
   * @param srcImgSel
   *          selection on the source
   * @param trgImgSel
   *          position on the target
   * @param srcSqueezeFactor
   *          additional scaling on the source selection
   */
  void updateSource(int position, BufferedImage srcImage, ImageArea srcImgSel, ImageArea trgImgSel,
      double srcSqueezeFactor) {
    if ((position < 0) || (position >= srcImages.size())) return;
    srcImages.setElementAt(srcImage, position);
    ImageArea srci = srcImgSel.getImageAreaCopy(srcImgSel.getCfg().getParent());
    srci.squeeze(srcSqueezeFactor);
    srcImgSels.setElementAt(srci, position);
    trgImgSels.setElementAt(trgImgSel, position);
    updateAllCaches(position);
  }

  /**
   * update the cache of the specified source in the stack after changes.
   * 
   * @param position
   *          position in the stack of images to be updated
   */
  private void updateAllCaches(int position) {
    // (1) update the croppedSources
    ImageArea srci = srcImgSels.elementAt(position);
    if ((srci.getWidth() != croppedSources.elementAt(position).getWidth())
        || (srci.getHeight() != croppedSources.elementAt(position).getHeight())) {
      // A new buffer is created only when the size changes; otherwise the existing one is reused.
      croppedSources.setElementAt(new BufferedImage(srci.getWidth(), srci.getHeight(), srcImages.elementAt(position)
          .getType()), position);
    }
    // The buffer may be reused, so it is cleared first to drop pixels from the previous selection.
    UImage.clear(croppedSources.elementAt(position));
    UImage
        .drawToTarget(srcImages.elementAt(position), srci, croppedSources.elementAt(position), null);

    // (2) update the scaledTargets and invalidate the compose steps
    updateTargetCache(position);
  }

  /**
   * update only the target cache of the specified source in the stack after
   * changes.
   * 
   * @param position
   *          position in the stack of images to be replaced
   */
  private void updateTargetCache(int position) {
    ImageArea trgi = trgImgSels.elementAt(position);
    int[] encC = trgi.getEnclosingRectCorners();
    int encW = encC[2] - encC[0];
    int encH = encC[3] - encC[1];
    // Centres the selection inside its enclosing rectangle. For example, encW 100 and width 80
    // give x0off 10.
    int x0off = (encW - trgi.getWidth()) / 2;
    int y0off = (encH - trgi.getHeight()) / 2;
    // A temporary area used only for this draw; its cfg is disposed right after drawing.
    ImageArea trgImgSelCropped = (ImageArea) JackJ.jack.getCfgRootItem(UGraphicsItem.IMAGE_AREA);
    trgImgSelCropped.setCorners(x0off, y0off, x0off + trgi.getWidth(), y0off + trgi.getHeight());
    if ((scaledTargets.elementAt(position).getWidth() != encW)
        || (scaledTargets.elementAt(position).getHeight() != encH)) {
      scaledTargets.setElementAt(new BufferedImage(encW, encH, BufferedImage.TYPE_INT_ARGB), position);
    }

    UImage.drawToTarget(croppedSources.elementAt(position), null, scaledTargets.elementAt(position),
        trgImgSelCropped);
    trgImgSelCropped.getCfg().dispose();
    // invalidate composing levels of higher order.
    maxValidComposeSteps = Math.min(maxValidComposeSteps, position);
  }

  /**
   * Compose the image from the sources. The compose steps which are still valid
   * are reused, the others are rebuilt by stacking each scaled source on a copy
   * of the previous step.
   * 
   * @param backgroundFillMode
   *          the fill mode of the background
   * @return the composed image
   */
  BufferedImage compose(int backgroundFillMode) {
    // With no sources, a fresh background image is returned and nothing is cached.
    if (srcImages.size() == 0) {
      BufferedImage temporary = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      UImage.clear(temporary);
      UImage.fillBackground(temporary, backgroundFillMode);
      return temporary;
    }

    if (maxValidComposeSteps == 0) {
      // Step 0 starts from a cleared, filled background.
      UImage.clear(composeSteps.elementAt(0));
      UImage.fillBackground(composeSteps.elementAt(0), backgroundFillMode);

    } else {
      // Step n starts as a copy of step n-1, which already holds sources 0 to n-1.
      composeSteps.setElementAt(UImage.deepCopy(composeSteps.elementAt(maxValidComposeSteps - 1)),
          maxValidComposeSteps);
    }

    for (int i = maxValidComposeSteps; i < srcImages.size(); i++) {
      ImageArea trgImgSel = trgImgSels.elementAt(i);
      BufferedImage scaledTarget = scaledTargets.elementAt(i);
      if (trgImgSels.elementAt(i).noSpin()) {
        // do not move, use scaledTarget
      } else {
        // center the scaledTarget (= rotated image) onto the target.
        int x0new = trgImgSel.getX0() + (trgImgSel.getWidth() - scaledTarget.getWidth()) / 2;
        int y0new = trgImgSel.getY0() + (trgImgSel.getHeight() - scaledTarget.getHeight()) / 2;
        trgImgSel.setCorners(x0new, y0new, x0new + scaledTarget.getWidth() - 1, y0new + scaledTarget.getHeight() - 1);
      }
      // is the size of the images to draw and of the target-ImageArea identical,
      // the scaling will be identity. 
      UImage.drawToTarget(scaledTarget, null, composeSteps.elementAt(i), trgImgSel);
      // avoid last deepCopy.
      if ( i < srcImages.size()-1 ) {
        // Seeds the next level with everything drawn so far.
        composeSteps.setElementAt(UImage.deepCopy(composeSteps.elementAt(i)), i + 1);
      }
    }
    // Steps below the top one are now valid for the next compose.
    maxValidComposeSteps = srcImages.size() - 1;
    // This is the cached top step itself; a later compose() may draw into it again.
    return composeSteps.elementAt(srcImages.size() - 1);
  }
}
