package com.altero.pugpig.ui;

// Flags supplied to refreshPageNumber or refreshAllPagesWithOptions

public class PagedDocRefreshOptions {

	/**
	 * Bit flags; zero stands for all three.
	 */
	public static final int Content = 1;
	public static final int ImageStore = 1 << 1;
	public static final int Width = 1 << 2;

}
