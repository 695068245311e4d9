package com.altero.pugpig.ui;

import com.altero.pugpig.imagestore.DocumentImageStore;

public interface PagedDocControlNavigator extends Control {

	/**
	 * The data source here is an image store.
	 */
	void setDataSource(DocumentImageStore aImageStore);
	DocumentImageStore dataSource();

	void setPageOrientation(int orientation);
	int pageOrientation();
	void setFractionalPageNumber(float aNumber);
	float fractionalPageNumber();
	void setPageNumber(int aNumber);
	int pageNumber();
	void setNumberOfPages(int aNumber);
	int numberOfPages();
	/**
	 * status is 0 when a new image is available for the page; orientation selects which
	 * orientation the image is for.
	 */
	void newImageForPageNumber(int aNumber, int status, int orientation);

}
