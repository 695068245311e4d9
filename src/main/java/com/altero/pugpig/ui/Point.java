/*
 * A mutable two-dimensional float point with value equality, used for view centres and scroll
 * offsets.
 */
package com.altero.pugpig.ui;

public class Point {
	
    public float x;

    public float y;

    public Point() {
        x = 0;
        y = 0;
    }

    public Point(Point from) {
        this.x = from.x;
        this.y = from.y;
    }
   
	public Point(int x2, int y2) {
		x = x2;
		y = y2;
	}
	
	public Point(float x2, float y2) {
		x = x2;
		y = y2;
	}
	
	@Override
	public int hashCode() {
		int accumulator = 0;
		// Coordinates equal to zero, including -0.0f, which compares equal to +0.0f, hash as 0.
		// This matches equals, which treats the two zeros as the same value.
		accumulator = 31 * accumulator + (x != +0.0f ? Float.floatToIntBits(x) : 0);
		accumulator = 31 * accumulator + (y != +0.0f ? Float.floatToIntBits(y) : 0);
		
		return accumulator;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if (obj == this) {
			return true;
		}
		
		if (obj instanceof Point) {
			Point p = (Point)obj;
			return (x == p.x) && (y == p.y);
		}
		
		return false;
	}
	
}
