/*
 * Offers the page to every app that accepts a plain-text ACTION_SEND. canShare stores the resolved
 * activities for an in-range page with an extended data source. getIntents fills each with a
 * subject and text built from caller-settable formats, plus the shared image when one exists. The
 * formats use the same placeholders and limits as the email service.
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

public class GenericSharing extends DocumentSharingBase implements DocumentSharingDelegate
{
	public GenericSharing(PagedDocControl pageControl)
	{
		this.pageControl = pageControl;
		subjectFormat = "%title%";
		textFormat = "%content%";
	}

	///////////////////////////////////////////////

	public boolean canShare()
	{
		DocumentDataSource dataSource = pageControl.dataSource();
		int pageNumber = pageControl.pageNumber();
		// Outside the page range, or with a non-extended data source, the stored list keeps its
		// previous value, so a fresh instance reports false.
		if (pageNumber < dataSource.numberOfPages())
		{
			if (dataSource instanceof DocumentExtendedDataSource)
				resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain");
		}
		
		return (resolvedPackages != null && resolvedPackages.size() > 0);
	}

	public List<Intent> getIntents()
	{
		List<Intent> intents = new ArrayList<Intent> ();
		// Precondition: canShare returned true; the extras are added to the stored intents
		// themselves, not to copies made here.
		for (Intent i : resolvedPackages)
		{
			String packageName = i.getPackage();
			String className = i.getComponent().getClassName();
			// This one package and activity pair is skipped, so it never reaches the chooser.
			if (packageName.equals("com.twidroid") && className.equals("com.twidroid.activity.PluginShareFacebook"))
				continue;	// Omit TwiDroid's Facebook plugin

			i.putExtra(Intent.EXTRA_SUBJECT, subject());
			i.putExtra(Intent.EXTRA_TEXT, text());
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

		s = stringReplaceWithSizeLimit(s, "title", StringUtils.stringWithNormalisedWhitespace(getPageTitle(pageControl)), 0);
		s = s.replace("%url%", getExternalURL(pageControl));
		
		return s;
	}
	
	///////////////////////////////////////////////

	public void setTextFormat(String str)
	{
		textFormat = str;
	}
	
	public String textFormat()
	{
		return textFormat;
	}
	
	private String text()
	{
		String s = textFormat;
		
		String title = StringUtils.stringWithNormalisedWhitespace(getPageTitle(pageControl));
		String summary = getPageSummary(pageControl);
		String url = getExternalURL(pageControl);
		// The summary is capped at 1024 and the content at 2048 characters unless the format gives
		// :N. Example: '%summary:100%' keeps the first 100 characters of the summary.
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
	private String textFormat;
}
