/*
 * Keeps rectangles in insertion order and answers whether any of them overlaps a given rectangle,
 * plus its extent on each axis. Every bound starts from 0, so the extent always includes the
 * origin and an empty region reports 0 for all four.
 */
package com.altero.pugpig.ui;

import java.util.ArrayList;

public class Region {
    private final ArrayList<Rect> region = new ArrayList<>();

    /**
     * Does no setup and returns this, so it can be chained after construction.
     */
    public Region init() {
        return this;
    }

    public void addRect(Rect rect) {
        region.add(rect);
    }

    /**
     * Returns on the first overlapping rectangle; an empty region gives false.
     */
    public boolean intersectsWithRect(Rect rect) {
        for (Rect r : region) {
            if (r.intersects(rect)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starting at 0 means rectangles lying only at x = 5..15 still give 0, not 5; getMaxX and the
     * Y bounds work the same way.
     */
    public float getMinX() {
        float minX = 0;
        for (Rect r : region) {
            minX = Math.min(minX, r.origin.x);
        }
        return minX;
    }

    public float getMaxX() {
        float maxX = 0;
        for (Rect r : region) {
            maxX = Math.max(maxX, r.origin.x + r.size.width);
        }
        return maxX;
    }

    public float getMinY() {
        float minY = 0;
        for (Rect r : region) {
            minY = Math.min(minY, r.origin.y);
        }
        return minY;
    }

    public float getMaxY() {
        float maxY = 0;
        for (Rect r : region) {
            maxY = Math.max(maxY, r.origin.y + r.size.height);
        }
        return maxY;
    }
}
