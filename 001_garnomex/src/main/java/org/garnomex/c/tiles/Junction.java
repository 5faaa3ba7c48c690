/*
 * Holds one vertex of the rhombus tiling: its position, its polar form (r, phi), and the angular
 * gap that is still open around it. That gap, the sweep, runs counterclockwise from sweepStart and
 * starts as the full circle. Each Tile built with a corner here calls joinTileToJunction, which
 * narrows the sweep and records the tile type on each side of the gap. addNextTile chooses tiles
 * from the remaining sweep, the tile counters and the state of neighbouring junctions, and creates
 * them with createTileAtBorder0 or createTileAtBorder1. lowerThan orders junctions by radius, then
 * angle, then completion.
 */
package org.garnomex.c.tiles;

/**
 * A junction point of the tiles plus routines to join a new tile to it.
 */
public class Junction {

  static final double TWO_PI = 2.0 * Math.PI;
  final double x;
  final double y;
  final double r;
  final double phi;
  /**
   * Start of the open gap in radians; each time it is advanced it is wrapped into [-pi, pi).
   */
  double sweepStart;
  /**
   * Remaining open angle. The exact value TWO_PI marks a junction without tiles, and a value below
   * 1e-10 counts as closed.
   */
  double sweep;

  /**
   * Set by the tile that last moved sweepStart or sweepEnd; the first tile sets both sides.
   */
  boolean startBorderIsTypeA;
  boolean endBorderIsTypeA;
  int sweepStartIndex;
  int sweepEndIndex;
  /**
   * Both counters grow in joinTileToJunction; addNextTile uses them to tell apart gaps of the same
   * size.
   */
  int tilesAdded = 0;
  int aTilesAdded = 0;
  Engine engine;

  Junction(double x, double y, Engine engine) {
    this.x = x;
    this.y = y;
    this.engine = engine;
    r = Math.sqrt(x * x + y * y);
    // atan2 returns -pi for a negative y of -0.0, so points on the negative x axis are forced to
    // pi; phi then lies in (-pi, pi].
    if (x < 0.0 && Math.abs(y) < 1.0E-10)
      phi = Math.PI;
    else
      phi = Math.atan2(y, x);
    sweep = TWO_PI;
    sweepStart = 0.0;
  }

  /**
   * Relative closeness: the summed coordinate differences over the query's magnitude (at least 1)
   * must stay below 1e-10. For example, at (100, 0) the coordinates may differ by up to about 1e-8.
   */
  boolean equals(double x, double y) {
    return (Math.abs(this.x - x) + Math.abs(this.y - y))
        / Math.max(1.0, Math.abs(x) + Math.abs(y)) < 1.0E-10;
  }

  /**
   * Smaller radius wins. At equal radius (within 1e-10) the smaller phi wins. At equal radius and
   * phi, a closed junction ranks below an open one.
   */
  boolean lowerThan(Junction other) {
    boolean equalR = Math.abs(r - other.r) < 1.0E-10;
    boolean lowerThanR = !equalR && r < other.r;
    boolean equalPhi = Math.abs(phi - other.phi) < 1.0E-10;
    // Angles pi and -pi name the same direction, so a difference of 2pi also counts as equal.
    equalPhi = equalPhi || Math.abs(Math.abs(phi - other.phi) - TWO_PI) < 1.0E-10;
    boolean lowerThanPhi = !equalPhi && phi < other.phi;
    boolean lowerThanSweep = sweep < 1.0E-10 && other.sweep >= 1.0E-10;
    return lowerThanR || equalR && lowerThanPhi || equalR && equalPhi && lowerThanSweep;
  }

  void joinTileToJunction(Tile tile, int indexJ) {
    // reduce the sweep by this tiles theta.
    boolean isFirst = sweep == TWO_PI;
    boolean isSweepStart = Math.abs(tile.tilePhi(indexJ) - sweepStart) < 1.0E-10;
    // Tile phis are wrapped separately, so a match may show up as a difference of 2pi.
    isSweepStart = isSweepStart
        || Math.abs(TWO_PI - Math.abs(tile.tilePhi(indexJ) - sweepStart)) < 1.0E-10;
    // The tile lies at the start of the gap, so the start moves past it. Example: a tile phi of
    // 3pi/4 with a theta of pi/2 gives 5pi/4, which wraps to -3pi/4.
    if (isFirst || isSweepStart) {
      sweepStart = tile.tilePhi(indexJ) + tile.tileTheta(indexJ);
      if (sweepStart >= Math.PI)
        sweepStart -= TWO_PI;
      startBorderIsTypeA = tile.isTypeA;
      sweepStartIndex = indexJ;
    }
    // A tile that does not sit at the start closes the gap from its end. The first tile sets both
    // ends.
    if (isFirst || !isSweepStart) {
      endBorderIsTypeA = tile.isTypeA;
      sweepEndIndex = indexJ;
    }
    sweep -= tile.tileTheta(indexJ);
    tilesAdded++;
    if (tile.isTypeA)
      aTilesAdded++;
  }

  /**
   * Create a tile with its origin at this junction, starting at the sweep start.
   * 
   * @param isTypeA
   *          true: type A tile, false: type B tile.
   */
  Tile createTileAtBorder0(boolean isTypeA) {
    // The Tile constructor joins the tile to this junction at sweepStart, which moves sweepStart
    // on by the tile's angle0. Repeated calls therefore place tiles side by side counterclockwise.
    Tile toAdd = new Tile(this, isTypeA, false, sweepStart);
    engine.tiles.add(toAdd);
    return toAdd;
  }

  /**
   * Create a tile which touches this junction at the sweep start, but has its origin at the
   * neighbouring junction reached by turning from the sweep start by the tiles second angle.
   * 
   * @param isTypeA
   *          true: type A tile, false: type B tile.
   */
  Tile createTileAtBorder1(boolean isTypeA) {
    // The same second angle that Tile assigns to this type.
    double angle1;
    if (isTypeA)
      angle1 = engine.piMalpha;
    else
      angle1 = engine.twoAlpha;
    // The neighbour lies one edge length away, at the direction sweepStart + angle1.
    double spin = sweepStart + angle1;
    double tOriginX = x + Math.cos(spin);
    double tOriginY = y + Math.sin(spin);
    Junction toAddOrigin = engine.insertJunctionAt(tOriginX, tOriginY);
    // The tile's edge runs from that neighbour back to here. Its corner here then starts at spin +
    // pi + angle0 = sweepStart + pi + angle0 + angle1 = sweepStart + 2pi, which joinTileToJunction
    // accepts as sweepStart.
    spin += Math.PI;
    if (spin > Math.PI)
      spin -= TWO_PI;
    Tile toAdd = new Tile(toAddOrigin, isTypeA, false, spin);
    engine.tiles.add(toAdd);
    return toAdd;
  }

  void addNextTile() {

    // the neighbouring junctions at the sweep start, at the sweep end and the one ahead of that
    double phiReturn = sweepStart;
    // The neighbour along the start edge of the gap.
    Junction jReturn = engine.insertJunctionAt(x + Math.cos(phiReturn), y + Math.sin(phiReturn));
    double phiAhead = sweepStart + sweep;
    // The neighbour along the end edge of the gap, at sweepStart + sweep.
    Junction jAhead = engine.insertJunctionAt(x + Math.cos(phiAhead), y + Math.sin(phiAhead));
    // One step further: the neighbour at the end of jAhead's own gap.
    double phiAhead2 = jAhead.sweepStart + jAhead.sweep;
    Junction jAhead2 = engine.insertJunctionAt(jAhead.x + Math.cos(phiAhead2),
        jAhead.y + Math.sin(phiAhead2));

    // fill the remaining sweep depending on its angle, the fold count and the mode
    if (Math.abs(sweep - engine.alpha * 3.0) < 1.0E-10) {

      createTileAtBorder0(true);
      createTileAtBorder0(true);
      createTileAtBorder0(true);

    } else if (Math.abs(sweep - engine.twoAlpha) < 1.0E-10) {

      if (engine.foldCount == 5 && engine.mode < 2) {
        if (startBorderIsTypeA && endBorderIsTypeA) {
          createTileAtBorder1(false);
        } else if (engine.mode == 0 || startBorderIsTypeA != endBorderIsTypeA) {
          createTileAtBorder0(true);
          createTileAtBorder0(true);
        } else {
          createTileAtBorder0(false);
          createTileAtBorder0(true);
          createTileAtBorder0(false);
        }

      } else if (engine.foldCount == 5 && engine.mode == 2) {
        // With fold count 5 in mode 2, the number of tiles already here selects the pattern.
        if (tilesAdded == 2) {
          if (startBorderIsTypeA != endBorderIsTypeA) {
            if (Math.abs(jAhead.sweep - Math.PI) < 1.0E-10 || (Math.abs(jAhead.sweep - engine.piMalpha) < 1.0E-10
                && (jAhead.tilesAdded == 3 || jAhead.tilesAdded == 5))
                || (Math.abs(TWO_PI - jAhead2.sweep - engine.twoAlpha) < 1.0E-10
                    && jAhead.tilesAdded == 2)) {
              createTileAtBorder1(false);
            } else {
              createTileAtBorder0(true);
              createTileAtBorder0(true);
            }
          } else {
            if (jAhead.startBorderIsTypeA == jAhead.endBorderIsTypeA || jAhead.sweep >= Math.PI) {
              createTileAtBorder1(false);
            } else {
              createTileAtBorder0(false);
              createTileAtBorder0(true);
              createTileAtBorder0(false);
            }
          }
        } else if (tilesAdded == 3) {
          if (aTilesAdded == 3) {
            if (Math.abs(jAhead.sweep - engine.twoAlpha) < 1.0E-10) {
              createTileAtBorder1(false);
            } else {
              createTileAtBorder0(true);
              createTileAtBorder0(true);
            }
          } else {
            // mixed
            if (sweepStartIndex == 0 || sweepStartIndex == 2) {
              createTileAtBorder0(false);
              createTileAtBorder1(true);
            } else {
              createTileAtBorder1(true);
              createTileAtBorder0(false);
            }
          }
        } else if (tilesAdded == 4) {
          if (endBorderIsTypeA) {
            createTileAtBorder0(true);
            createTileAtBorder0(false);
            createTileAtBorder0(false);
          } else {
            createTileAtBorder0(false);
            createTileAtBorder0(true);
            createTileAtBorder0(false);
          }
        }

      } else {
        if (engine.mode == 0) {

          createTileAtBorder1(false);

        } else if (engine.mode == 1) {
          if (startBorderIsTypeA != endBorderIsTypeA) {
            createTileAtBorder0(true);
            createTileAtBorder0(true);
          } else {
            createTileAtBorder1(false);
          }
        } else {
          if (startBorderIsTypeA) {
            createTileAtBorder1(false);
          } else {
            createTileAtBorder0(true);
            createTileAtBorder0(true);
          }
        }
      }

    } else if (Math.abs(sweep - engine.alpha) < 1.0E-10) {

      if (engine.foldCount == 5 && engine.mode == 2) {
        if (aTilesAdded == 4) {
          if (jAhead2.tilesAdded == 2) {
            createTileAtBorder0(false);
            createTileAtBorder0(false);
          } else {
            createTileAtBorder0(true);
          }
        } else {
          createTileAtBorder0(true);
        }
      } else {
        createTileAtBorder0(true);
      }

    } else if (Math.abs(sweep - engine.piM2alpha) < 1.0E-10) {

      createTileAtBorder0(false);

    } else if (Math.abs(sweep - engine.piMalpha) < 1.0E-10) {

      if (engine.foldCount == 5 && engine.mode == 2) {
        // The first createTileAtBorder0 below overwrites startBorderIsTypeA. The copy keeps the
        // original type for the second call, which matters in the branch that starts with the
        // opposite type.
        boolean startBorderIsTypeAcache = startBorderIsTypeA;
        if (tilesAdded == 5) {
          createTileAtBorder0(startBorderIsTypeAcache);
          createTileAtBorder0(!startBorderIsTypeAcache);
        } else if (tilesAdded == 3 && aTilesAdded == 2) {
          createTileAtBorder0(!startBorderIsTypeAcache);
          createTileAtBorder0(startBorderIsTypeAcache);
        } else if (tilesAdded == 4 && aTilesAdded == 3) {
          createTileAtBorder0(startBorderIsTypeAcache);
          createTileAtBorder0(!startBorderIsTypeAcache);
        } else {
          createTileAtBorder1(true);
        }
      } else {
        createTileAtBorder1(true);
      }

    } else if (Math.abs(sweep - Math.PI) < 1.0E-10) {

      if (engine.foldCount == 5 && engine.mode == 2) {
        createTileAtBorder0(false);
        createTileAtBorder0(false);
        createTileAtBorder0(true);
        createTileAtBorder0(false);
      } else if (engine.foldCount == 5 && engine.mode == 1) {
        if (Math.abs(jAhead.sweep - engine.alpha) < 1.0E-10
            || Math.abs(jReturn.sweep - engine.twoAlpha) < 1.0E-10) {
          createTileAtBorder0(true);
          createTileAtBorder1(true);
        } else {
          createTileAtBorder1(true);
          createTileAtBorder0(true);
        }
      } else {
        createTileAtBorder0(true);
        createTileAtBorder0(false);
        createTileAtBorder0(true);
      }

    } else {
      // A sweep that matches none of the listed angles gets one type A tile per call.
      createTileAtBorder0(true);
    }

  }

  @Override
  public String toString() {
    // Coordinates are rounded to two decimals and angles to tenths of a degree (radians * 1800 /
    // pi, rounded, / 10). The gap is shown as start and end angle, or as "completed" when it is
    // closed.
    return "org.garnomex.c.tiles.Junction@" + this.hashCode() + " [" + Math.round(x * 100.0) / 100.0
        + "," + Math.round(y * 100.0) / 100.0 + " : " + Math.round(r * 100.0) / 100.0 + ","
        + Math.round(phi * 1800.0 / Math.PI) / 10.0 + "] - sweep:"
        + Math.round(sweepStart * 1800.0 / Math.PI) / 10.0 + "\u00b0 - "
        + (Math.abs(sweep) < 1.0E-10 ? "completed"
            : (Math.round((sweep + sweepStart) * 1800.0 / Math.PI) / 10.0 + "\u00b0"));
  }

}
