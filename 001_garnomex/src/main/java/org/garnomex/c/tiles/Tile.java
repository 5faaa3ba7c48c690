/*
 * Models one rhombus with unit edges, with its four corner junctions ordered counterclockwise from
 * the origin. The inner angles alternate angle0 and angle1, which add up to pi for both types. The
 * constructor sets these angles and calls spinTo. spinTo walks around the outline, places each
 * next corner one unit further on, joins each real corner into its Junction, and then finds which
 * corners are the left, top, right and bottom ones. x0, y0, x1, y1 and longestExtension derive
 * from those corners and give the size of the prototype images built in Theme.
 */
package org.garnomex.c.tiles;

import org.garnomex.c.jack.UImageIF;

public class Tile {

  final static double EPS = 1.0E-10;

  final double angle0;
  final double angle1;
  final int index;
  final boolean isTypeA;
  final Junction[] tileJunctions = new Junction[4];
  private final double[] tilePhis = new double[4]; // angle of tiles
  private final double[] tileThetas = new double[4]; // angular extend of tiles
  private Junction left;
  private Junction top;
  private Junction right;
  private Junction bottom;
  private double lePhi; // phi for computation of "left". In range +/-pi

  Tile(Junction origin, boolean isTypeA, boolean isProtoTile, double phi) {
    // The number of engine tiles before this one is added.
    index = origin.engine.tiles.size();
    tileJunctions[0] = origin;
    this.isTypeA = isTypeA;
    if (isTypeA)
      angle0 = origin.engine.alpha;
    else
      angle0 = origin.engine.piM2alpha;
    if (isTypeA)
      angle1 = origin.engine.piMalpha;
    else
      angle1 = origin.engine.twoAlpha;
    tileThetas[0] = angle0;
    tileThetas[1] = angle1;
    tileThetas[2] = angle0;
    tileThetas[3] = angle1;
    spinTo(phi, isProtoTile);
  }

  Junction left() {
    return left;
  }

  Junction top() {
    return top;
  }

  Junction right() {
    return right;
  }

  Junction bottom() {
    return bottom;
  }

  Engine getEngine() {
    return tileJunctions[0].engine;
  }

  double phiJunction0() {
    return tilePhis[0];
  }

  /**
   * The long diagonal of a unit rhombus is 2cos(half the smaller angle). Example: a smallest angle
   * of pi/3 gives 2cos(pi/6), about 1.73.
   */
  double longestExtension() {
    return (angle0 < angle1) ? (2.0 * Math.cos(angle0 / 2.0)) : (2.0 * Math.cos(angle1 / 2.0));
  }

  /**
   * The bounding box leaves out the corner that cannot be extreme in each direction: right for x0,
   * bottom for y0, left for x1 and top for y1.
   */
  double x0() {
    return (left.x < top.x && left.x < bottom.x) ? left.x
        : ((top.x < bottom.x) ? top.x : bottom.x);
  }

  double y0() {
    return (top.y > left.y && top.y > right.y) ? top.y
        : ((left.y > right.y) ? left.y : right.y);
  }

  double x1() {
    return (right.x > top.x && right.x > bottom.x) ? right.x : ((top.x > bottom.x) ? top.x : bottom.x);
  }

  double y1() {
    return (bottom.y < left.y && bottom.y < right.y) ? bottom.y
        : ((left.y < right.y) ? left.y : right.y);
  }

  UImageIF getImage(Theme theme) {
    return theme.getTileImage(this);
  }

  double tilePhi(int indexJ) {
    return tilePhis[indexJ];
  }

  double tileTheta(int indexJ) {
    return tileThetas[indexJ];
  }

  void spinTo(double phi, boolean isProtoTile) {
    tilePhis[0] = phi;
    for (int a = 0; a < 4; a++) {
      double xc = tileJunctions[a].x + Math.cos(tilePhis[a]);
      double yc = tileJunctions[a].y + Math.sin(tilePhis[a]);
      // The corner is joined before the next corner is placed, so its Junction sees this tile at
      // tilePhis[a].
      if (!isProtoTile)
        tileJunctions[a].joinTileToJunction(this, a);
      if (a < 3) {
        if (isProtoTile)
          tileJunctions[a + 1] = new Junction(xc, yc, getEngine());
        else
          tileJunctions[a + 1] = tileJunctions[a].engine.insertJunctionAt(xc, yc);
        // Each corner's phi is its edge direction: phi1 = phi0 + angle0, phi2 = phi0 + pi, phi3 =
        // phi0 + pi + angle0. For example, with phi0 = 0 the edge from corner 2 points back along
        // -x.
        tilePhis[a + 1] = tilePhis[a] + (a == 1 ? (Math.PI - angle0) : angle0);
      }
    }
    // Only one 2pi is subtracted, so this maps into (-pi, pi] only when phi starts in that range.
    for (int i = 0; i < 4; i++) {
      if (tilePhis[i] > Math.PI)
        tilePhis[i] = tilePhis[i] - Junction.TWO_PI;
    }
    // lePhi is the bisector of the origin corner, which points along the diagonal toward corner 2.
    lePhi = tilePhis[0] + angle0 / 2.0;
    if (lePhi > Math.PI)
      lePhi -= Junction.TWO_PI;
    findTopRightBottomLeft();
  }

  void findTopRightBottomLeft() {
    double angle0half = angle0 / 2.0;
    // Example: lePhi = pi/2 points straight up, so corner 0 is the bottom and corner 2 the top.
    // Corner 1, lying clockwise of the bisector, is the right corner.
    if (lePhi <= Math.PI - angle0half && lePhi >= angle0half) {
      left = tileJunctions[3];
      top = tileJunctions[2];
      right = tileJunctions[1];
      bottom = tileJunctions[0];
    } else if (lePhi <= angle0half && lePhi >= -angle0half) {
      left = tileJunctions[0];
      top = tileJunctions[3];
      right = tileJunctions[2];
      bottom = tileJunctions[1];
    } else if (lePhi >= -Math.PI + angle0half && lePhi <= -angle0half) {
      left = tileJunctions[1];
      top = tileJunctions[0];
      right = tileJunctions[3];
      bottom = tileJunctions[2];
    } else {
      left = tileJunctions[2];
      top = tileJunctions[1];
      right = tileJunctions[0];
      bottom = tileJunctions[3];
    }
  }

  @Override
  public String toString() {
    return "org.garnomex.c.tiles.Tile@" + this.hashCode() + " ["
        + Math.round(tileJunctions[0].x * 100.0) / 100.0 + ","
        + Math.round(tileJunctions[0].y * 100.0) / 100.0 + "] - "
        + (isTypeA ? " type A, phi: " : "type B, phi: ")
        + Math.round(tilePhis[0] * 1800.0 / Math.PI) / 10.0;
  }

}
