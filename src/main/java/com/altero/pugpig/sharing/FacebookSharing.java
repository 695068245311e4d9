/*
 * Offers the page's external URL as plain text to the two listed packages. canShare resolves them
 * only for an in-range page with an extended data source. getIntents then adds the URL, and the
 * shared image when available, to each stored intent.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import java.util.ArrayList;
import java.util.List;

///////////////////////////////////////////////

public class FacebookSharing extends DocumentSharingBase implements DocumentSharingDelegate
{
	public FacebookSharing(PagedDocControl pageControl)
	{
		this.pageControl = pageControl;
	}

	///////////////////////////////////////////////

	public boolean canShare()
	{
		DocumentDataSource dataSource = pageControl.dataSource();
		int pageNumber = pageControl.pageNumber();
		if (pageNumber < dataSource.numberOfPages())
		{
			// If neither package is installed, the list is empty and canShare returns false.
			if (dataSource instanceof DocumentExtendedDataSource)
				resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain",
					"com.facebook.katana",		// Official Facebook app
					"com.amazon.kindle.facebook"	// Facebook app on Amazon Kindle
				);
		}
		
		return (resolvedPackages != null && resolvedPackages.size() > 0);
	}

	public List<Intent> getIntents()
	{
		List<Intent> intents = new ArrayList<Intent> ();
		// Requires canShare to have run, since resolvedPackages stays null until then.
		for (Intent i : resolvedPackages)
		{
			i.putExtra(Intent.EXTRA_TEXT, getExternalURL(pageControl));
			if (sharedImageUri(pageControl) != null)
				i.putExtra(Intent.EXTRA_STREAM, sharedImageUri(pageControl));
			intents.add(i);
		}
		return intents;
	}

	///////////////////////////////////////////////
	
	private PagedDocControl pageControl;
	private List<Intent> resolvedPackages;
}
