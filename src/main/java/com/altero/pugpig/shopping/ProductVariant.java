/*
 * Holds one wishlist entry: a product ID plus an optional variant as its identity, and display
 * fields copied from the product JSON.
 */
package com.altero.pugpig.shopping;

class ProductVariant {
	public String productID;
	public String variant;

	public String title;
	public String	subtitle;
	public String	description;
	public String	link;
	public String	variantDescription;
	public String	price;
	public String	stock;
	public String	image;

	private int hashCode = 0;

	public ProductVariant() {
	}

	public ProductVariant(String productID, String variant) {
		this.productID = productID;
		this.variant = variant;
	}

	@Override
	public String toString()
	{
		// Also the hash source; for example, ("p1", null) gives "p1 ()".
		return String.format("%s (%s)", productID, variant == null ? "" : variant);
	}

	private boolean equals(String productID, String variant)
	{
		// Equal only with a non-null matching productID and either equal variants or both null; a
		// "" variant and a null variant are not equal.
		return (this.productID != null && this.productID.equals(productID) &&
				(this.variant != null && this.variant.equals(variant) || (this.variant == null && variant == null)));
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof ProductVariant) {
			return equals(((ProductVariant) o).productID, ((ProductVariant) o).variant);
		} else {
			return super.equals(o);
		}
	}

	@Override
	public int hashCode()
	{
		// Computed lazily from toString and cached; a hash that happens to be 0 is simply
		// recomputed on each call.
		if (hashCode == 0) {
			hashCode = toString().hashCode();
		}
		return hashCode;
	}
}
