/*
 * Axis-aligned rectangle held as a mutable origin Point and Size, with value equality over both, a
 * hash built from the four float fields, an inclusive overlap test and a package-level helper that
 * shrinks a rectangle evenly on every side.
 */
package com.altero.pugpig.ui;

public class Rect {
    public Point origin;
    public Size size;

    public Rect() {
        origin = new Point(0, 0);
        size = new Size(0, 0);
    }

    /**
     * Builds new Point and Size objects rather than sharing other's, so reassigning fields on the
     * copy's origin or size leaves other unchanged.
     */
    public Rect(Rect other) {
        origin = new Point(other.origin.x, other.origin.y);
        size = new Size(other.size);
    }

    public Rect(int x, int y, int width, int height) {
        origin = new Point(x, y);
        size = new Size(width, height);
    }

    public Rect(float x, float y, float width, float height) {
        origin = new Point(x, y);
        size = new Size(width, height);
    }

    @Override
    public int hashCode() {
        // Zero fields hash as 0 instead of their bit pattern, so 0.0F and -0.0F (which compare
        // equal with !=) give the same hash; the four parts are combined with multiplier 31.
        return (((origin.x != 0.0F ? Float.floatToIntBits(origin.x) : 0) * 31
                + (origin.y != 0.0F ? Float.floatToIntBits(origin.y) : 0)) * 31
                + (size.width != 0.0F ? Float.floatToIntBits(size.width) : 0)) * 31
                + (size.height != 0.0F ? Float.floatToIntBits(size.height) : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if ( obj instanceof Rect ) {
            Rect rect = (Rect)obj;
            return origin.equals(rect.origin) && size.equals(rect.size);
        }
        return false;
    }

    /**
     * Example: (0,0,10,10) and (10,5,4,4) intersect because 10 <= 0 + 10, although they share only
     * an edge.
     */
    public boolean intersects(Rect other) {
        // Overlap on both axes; touching edges count as intersecting
        return other.origin.x <= origin.x + size.width && origin.x <= other.origin.x + other.size.width
                && other.origin.y <= origin.y + size.height && origin.y <= other.origin.y + other.size.height;
    }

    /**
     * Moves the origin in by dx, dy and shrinks each dimension by twice that, e.g. (0,0,100,50)
     * with dx 10, dy 5 gives (10,5,80,40); negative values grow the rectangle, and nothing stops
     * the size from going negative.
     */
    static Rect inset(Rect rect, float dx, float dy) {
        return new Rect(rect.origin.x + dx, rect.origin.y + dy, rect.size.width - 2*dx, rect.size.height - 2*dy);
    }
}
