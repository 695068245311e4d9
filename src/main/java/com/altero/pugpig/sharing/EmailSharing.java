/*
 * Offers the page to email apps. canShare looks up activities that handle a mailto: ACTION_SENDTO
 * and stores them. getIntents then fills each one with a subject and body built from
 * caller-settable formats, plus the shared page image when one exists. canShare must run first,
 * because getIntents iterates the list it stores.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

///////////////////////////////////////////////

public class EmailSharing extends DocumentSharingBase implements DocumentSharingDelegate
{
	public EmailSharing(PagedDocControl pageControl)
	{
		this.pageControl = pageControl;
		subjectFormat = "%title%";
		bodyFormat = "%content%";
	}

	///////////////////////////////////////////////

	public boolean canShare()
	{
		DocumentDataSource dataSource = pageControl.dataSource();
		int pageNumber = pageControl.pageNumber();
		// Outside the page range, or with a non-extended data source, the stored list is left as
		// it was, so a fresh instance reports false.
		if (pageNumber < dataSource.numberOfPages())
		{
			if (dataSource instanceof DocumentExtendedDataSource)
				resolvedPackages = buildPackageList(Intent.ACTION_SENDTO, null);
		}
		
		return (resolvedPackages != null && resolvedPackages.size() > 0);
	}

	public List<Intent> getIntents()
	{
		List<Intent> intents = new ArrayList<Intent> ();
		for (Intent i : resolvedPackages)
		{
			i.putExtra(Intent.EXTRA_SUBJECT, subject());
			i.putExtra(Intent.EXTRA_TEXT, body());
			if (sharedImageUri(pageControl) != null)
				i.putExtra(Intent.EXTRA_STREAM, sharedImageUri(pageControl));
			intents.add(i);
		}
		return intents;
	}
	
	///////////////////////////////////////////////
	
	public void setSubjectFormat(String str)
	{
		subjectFormat = str;
	}
	
	public String subjectFormat()
	{
		return subjectFormat;
	}
	
	private String subject()
	{
		String s = subjectFormat;

		// The subject title is whitespace-normalised and not truncated; %url% is a plain
		// replacement that takes no size suffix.
		s = stringReplaceWithSizeLimit(s, "title", StringUtils.stringWithNormalisedWhitespace(getPageTitle(pageControl)), 0);
		s = s.replace("%url%", getExternalURL(pageControl));
		
		return s;
	}
	
	///////////////////////////////////////////////

	public void setBodyFormat(String str)
	{
		bodyFormat = str;
	}
	
	public String bodyFormat()
	{
		return bodyFormat;
	}
	
	private String body()
	{
		String s = bodyFormat;
		
		String title = StringUtils.stringWithNormalisedWhitespace(getPageTitle(pageControl));
		String summary = getPageSummary(pageControl);
		String url = getExternalURL(pageControl);
		// Page content is the page URL's HTML converted to plain text, and an unreadable page
		// gives an empty string. The summary defaults to 1024 characters and the content to 2048,
		// unless the format gives its own :N limit.
		String body = StringUtils.stringWithContentsOfURL(pageControl.dataSource().urlForPageNumber(pageControl.pageNumber()));
		if (body == null)
			body = "";
		else
			body = StringUtils.htmlToPlainText(body);
		
		s = stringReplaceWithSizeLimit(s, "title", title, 0);
		s = s.replace("%url%", url);
		s = stringReplaceWithSizeLimit(s, "summary", summary, 1024);
		s = stringReplaceWithSizeLimit(s, "content", body, 2048);
		
		return s;
	}

	///////////////////////////////////////////////
	
	private PagedDocControl pageControl;
	private List<Intent> resolvedPackages;

	private String subjectFormat;
	private String bodyFormat;
}
