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
	 * side selects which side of the page the image is for.
	 */
	void newImageForPageNumber(int aNumber, int orientation, int side);

}
