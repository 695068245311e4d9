/*
 * Mutable pair of float width and height, compared by value.
 */
package com.altero.pugpig.ui;

///
/// @class Size
///
/// Holds the dimensions of a rectangle.
///
public class Size {

  public float width;

  public float height;

  public Size(Size size) {
    width = size.width;
    height = size.height;
  }

  public Size(int w, int h) {
    width = w;
    height = h;
  }

  public Size(float w, float h) {
    width = w;
    height = h;
  }


  @Override
  public int hashCode()
  {
    // Zero is hashed explicitly so that 0f and -0f, which equals treats as the same, also give the
    // same hash.
    int hash = (width != 0 ? Float.floatToIntBits(width) : 0);
    hash = 31 * hash + (height != 0 ? Float.floatToIntBits(height) : 0);
    return hash;
  }

  @Override
  public boolean equals(Object that) {
    if (that == this) {
      return true;
    }

    if (that instanceof Size) {
      Size thatSize = (Size)that;

      return (width != thatSize.width || height != thatSize.height) ? false : true;
    }

    return false;
  }

}
