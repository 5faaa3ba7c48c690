package org.garnomex.c.tiles;

import java.util.ArrayList;

import org.garnomex.c.jack.ItemFactory;
import org.garnomex.c.jack.Jack;
import org.garnomex.c.jack.UImageIF;
import org.garnomex.c.uGraphics.UColorRaster;

/**
 * Renders one textured prototype image per tile type and orientation and reuses it for all
 * matching tiles.
 */
public class Theme {

  /**
   * protoTiles and protoTilesImgs are parallel: the image at index i belongs to the tile at index
   * i.
   */
  final ArrayList<Tile> protoTiles = new ArrayList<Tile>();

  final ArrayList<UImageIF> protoTilesImgs = new ArrayList<UImageIF>();

  UImageIF textureTypeA;
  UImageIF textureTypeB;
  UImageIF textureTypeC;

  int colorsCnt;

  /**
   * The scale in pixels per unit tile edge length. It is reduced, if the texture is too small for a
   * tile of this scale.
   */
  int borderPics;

  /**
   * The transparent border of the Tiles so that there is a gap between them. In pixels.
   */
  int transparentBorder = 3;

  /**
   * Theme with one texture per tile type.
   * 
   * @param texturePathTypeA
   *          resource path of the texture for the type A tile.
   * @param texturePathTypeB
   *          resource path of the texture for the type B tile.
   * @param texturePathTypeC
   *          resource path of the texture used for part of the type A tiles.
   * @param borderPics
   *          the scale in pixels per unit tile edge length.
   * @param colorsCnt
   *          the count of colors; above 2 the type C texture is used as well.
   */
  public Theme(String texturePathTypeA, String texturePathTypeB, String texturePathTypeC,
      int borderPics, int colorsCnt) {

    textureTypeA = (UImageIF) ItemFactory.getInstance().getNewItem(
        Jack.bundle("caller", this, "resourcePath", texturePathTypeA), Jack.GuiItem.IMAGE);
    textureTypeA.loadImage(null);
    textureTypeB = (UImageIF) ItemFactory.getInstance().getNewItem(
        Jack.bundle("caller", this, "resourcePath", texturePathTypeB), Jack.GuiItem.IMAGE);
    textureTypeB.loadImage(null);

    textureTypeC = (UImageIF) ItemFactory.getInstance().getNewItem(
        Jack.bundle("caller", this, "resourcePath", texturePathTypeC), Jack.GuiItem.IMAGE);
    textureTypeC.loadImage(null);

    this.colorsCnt = colorsCnt;
    this.borderPics = borderPics;
  }

  /**
   * Builds a detached copy of the tile at the origin. isProtoTile keeps its corners out of the
   * engine's junction set. The texture inside its outline is then copied into a new image.
   */
  UImageIF newProtoTile(Tile tile) {

    // create the tiles geometry
    Tile toAdd = new Tile(new Junction(0.0, 0.0, tile.getEngine()), tile.isTypeA, true,
        tile.phiJunction0());
    protoTiles.add(protoTiles.size(), toAdd);
    // type A tiles with an odd count of angle0 steps in their orientation use texture C
    int cntPhis = (int) Math.round((Math.PI + tile.phiJunction0()) / tile.angle0);
    boolean textureIsC = colorsCnt > 2 && tile.isTypeA && cntPhis - cntPhis / 2 * 2 > 0;

    // pick the right texture and prepare the proto image
    UImageIF texture = tile.isTypeA ? (textureIsC ? textureTypeC : textureTypeA) : textureTypeB;
    int yCenter = texture.getHeight() / 2;
    int xCenter = texture.getWidth() / 2;
    // borderPics is lowered so the tile's longest extension fits within half the shorter texture
    // side. The lowered value stays for all later prototypes, and earlier prototypes are dropped so
    // they are rebuilt at the lowered scale.
    boolean landscape = yCenter < xCenter;
    double le = toAdd.longestExtension();
    int maxBorderPics = (int) (landscape ? yCenter / le : xCenter / le);
    if (maxBorderPics < borderPics) {
      borderPics = maxBorderPics;
      protoTiles.subList(0, protoTiles.size() - 1).clear();
      protoTilesImgs.clear();
    }
    int ptw = (int) (borderPics * (toAdd.x1() - toAdd.x0()));
    // Image height runs from the top (y0) down to the bottom (y1), since y grows upwards in tile
    // coordinates.
    int pth = (int) (borderPics * (toAdd.y0() - toAdd.y1()));
    UImageIF protoImg = texture.getInstance(new byte[0]);
    protoImg.putRaster(new UColorRaster(ptw, pth));
    protoImg.fillImage(0x00000000);

    // Find the start and scale parameters to fill the new image. We move
    // relative to the middle of the texture
    Junction left = toAdd.left();
    Junction top = toAdd.top();
    Junction right = toAdd.right();
    Junction bottom = toAdd.bottom();
    int px0 = xCenter + (int) (toAdd.x0() * borderPics);
    // Texture rows grow downwards, so the tile's y is subtracted from the texture centre.
    int py0 = yCenter - (int) (toAdd.y0() * borderPics);
    // dym is tile units per pixel row. Each dx is the x change per row along one edge, with 1.0
    // used for a horizontal edge to avoid dividing by zero.
    double dym = (top.y - bottom.y) / pth;
    double dxtl = Math.abs(top.y - left.y) < Tile.EPS ? 1.0
        : ((top.x - left.x) / ((top.y - left.y) / dym));
    double dxbl = Math.abs(left.y - bottom.y) < Tile.EPS ? 1.0
        : ((left.x - bottom.x) / ((left.y - bottom.y) / dym));
    double dxtr = Math.abs(top.y - right.y) < Tile.EPS ? 1.0
        : ((top.x - right.x) / ((top.y - right.y) / dym));
    double dxbr = Math.abs(right.y - bottom.y) < Tile.EPS ? 1.0
        : ((right.x - bottom.x) / ((right.y - bottom.y) / dym));

    // copy the texture within the tile outline into the proto picture.
    int pyl = (int) ((toAdd.y0() - left.y) * borderPics);
    int pyr = (int) ((toAdd.y0() - right.y) * borderPics);
    double leftX = left.x - toAdd.x0();
    double rightX = right.x - toAdd.x0();
    // Rows and columns within transparentBorder of the outline stay transparent, leaving a gap
    // between neighbouring tiles.
    for (int py = transparentBorder; py < pth - transparentBorder; py++) {
      // Rows above the left corner follow the top-left edge; rows below it follow the bottom-left
      // edge.
      int pxl = py < pyl ? ((int) ((leftX + (pyl - py) * dxtl) * borderPics))
          : ((int) ((leftX + (pyl - py) * dxbl) * borderPics));
      int pxr = py < pyr ? ((int) ((rightX + (pyr - py) * dxtr) * borderPics))
          : ((int) ((rightX + (pyr - py) * dxbr) * borderPics));
      pxl += transparentBorder;
      pxr -= transparentBorder;
      for (int px = 0; px < ptw; px++) {
        if (px > pxl && px < pxr) {
          protoImg.setPixel(px, py, texture.getPixel(px0 + px, py0 + py));
        }
      }
    }

    protoTilesImgs.add(protoTilesImgs.size(), protoImg);
    return protoImg;
  }

  /**
   * Matches on type and exact phi equality, so orientations that differ only by rounding get
   * separate images.
   */
  public UImageIF getTileImage(Tile tile) {
    int t = 0;
    for (Tile pt : protoTiles) {
      if (pt.isTypeA == tile.isTypeA && pt.phiJunction0() == tile.phiJunction0())
        return protoTilesImgs.get(t);
      t++;
    }
    return newProtoTile(tile);
  }

}
