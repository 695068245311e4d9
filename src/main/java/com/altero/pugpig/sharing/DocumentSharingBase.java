/*
 * Shared helpers for the sharing services. They turn installed activities that accept a send
 * action into labelled intents, and read a page's title, summary and external URL from the page
 * control's data source. They also produce at most one image file per share session for attaching.
 * The image state and both attach options are static, so every service and every ShareManager
 * share them, and resetCachedImage must run before a new session or the previous image Uri is
 * reused.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

///////////////////////////////////////////////

class DocumentSharingBase
{
	protected DocumentSharingBase()
	{
	}
	
	///////////////////////////////////////////////
	
	static String attachLinkRelation;
	static boolean attachSnapshot = true;
	private static boolean hasCachedImageUri;
	private static Uri cachedImageUri;

	///////////////////////////////////////////////
	
	protected static Intent createIntent(String action, String mimeType, ResolveInfo info)
	{
		// Builds a LabeledIntent so the chooser shows the target app's own label and icon, taken
		// from its package. Each comes from the activity when it sets one (non-zero) and otherwise
		// from the resolve info.
		Intent intent = new Intent(action);
		intent.setType(mimeType);
		intent.setPackage(info.activityInfo.applicationInfo.packageName);
		intent.setClassName(intent.getPackage(), info.activityInfo.name);
		return new LabeledIntent(intent, intent.getPackage(), info.activityInfo.labelRes != 0 ? info.activityInfo.labelRes : info.labelRes, info.activityInfo.icon != 0 ? info.activityInfo.icon : info.icon);
	}
	
	protected static List<Intent> buildPackageList(String action, String mimeType, String ... packageNames)
	{
		List<Intent> intents = new ArrayList<Intent> ();
		
		// With no package names, every activity handling the action and type is queried; for
		// ACTION_SENDTO the mailto: data limits matches to email handlers. Otherwise one query
		// runs per named package, in the order given. The list is empty, not null, when nothing
		// resolves.
		if (packageNames.length == 0)
		{
			Intent intent = new Intent(action);
			intent.setType(mimeType);
			if (Intent.ACTION_SENDTO.equals(action))
				intent.setData(Uri.parse("mailto:"));
			List<ResolveInfo> infos = Application.context().getPackageManager().queryIntentActivities(intent, 0);
			if (infos != null)
			{
				for (ResolveInfo info : infos)
					intents.add(createIntent(action, mimeType, info));
			}
		}
		else
		{
			for (String packageName : packageNames)
			{
				Intent intent = new Intent(action);
				intent.setPackage(packageName);
				intent.setType(mimeType);
				List<ResolveInfo> infos = Application.context().getPackageManager().queryIntentActivities(intent, 0);
				if (infos != null)
				{
					for (ResolveInfo info : infos)
						intents.add(createIntent(action, mimeType, info));
				}
			}
		}
		
		return intents;
	}
	
	protected static String currentImageVariant(PagedDocControl pageControl)
	{
		return Integer.toString(pageControl.orientationForSize(new Size(pageControl.getWidth(), pageControl.getHeight())));
	}
	
	protected static String getExternalURL(PagedDocControl pageControl)
	{
		DocumentDataSource dataSource = pageControl.dataSource();
		// A non-extended data source has no per-page metadata, so this and the two getters below
		// return an empty string, as they do for a null value, letting callers substitute without
		// null checks.
		if (!(dataSource instanceof DocumentExtendedDataSource))
			return "";
		URL url = ((DocumentExtendedDataSource)dataSource).externalURLForPageNumber(pageControl.pageNumber());
		return (url != null ? url.toString() : "");
	}
	
	protected static String getPageTitle(PagedDocControl pageControl)
	{
		DocumentDataSource dataSource = pageControl.dataSource();
		if (!(dataSource instanceof DocumentExtendedDataSource))
			return "";
		String str = ((DocumentExtendedDataSource)dataSource).titleForPageNumber(pageControl.pageNumber());
		return (str != null ? str : "");
	}
	
	protected static String getPageSummary(PagedDocControl pageControl)
	{
		DocumentDataSource dataSource = pageControl.dataSource();
		if (!(dataSource instanceof DocumentExtendedDataSource))
			return "";
		String str = ((DocumentExtendedDataSource)dataSource).summaryForPageNumber(pageControl.pageNumber());
		return (str != null ? str : "");		
	}
	
	static void resetCachedImage()
	{
		hasCachedImageUri = false;
		cachedImageUri = null;
		String path = FileSharingProvider.getSharedFilePath();
		if (path != null)
			FileManager.removeItemAtPath(path);
	}
	
	protected static Uri sharedImageUri(PagedDocControl pageControl)
	{
		// The flag is set before any work, so a failed attempt leaves a null Uri that is returned
		// until resetCachedImage clears it; the two calls per intent in the subclasses therefore
		// render and write the file once.
		if (hasCachedImageUri)
			return cachedImageUri;

		hasCachedImageUri = true;
		
		String path = FileSharingProvider.getSharedFilePath();
		if (path != null)
		{
			Bitmap bitmap = null;
			// A link relation, when set, takes precedence over the snapshot option; only a file:
			// URL is read, and other schemes give no image.
			if (attachLinkRelation != null)
			{
				if (pageControl.dataSource() instanceof DocumentExtendedDataSource)
				{
					URL url = ((DocumentExtendedDataSource)pageControl.dataSource()).linkForPageNumber(pageControl.pageNumber(), attachLinkRelation);
					if (url != null && url.getProtocol().equals("file"))
					{
						byte[] data = DataUtils.dataWithContentsOfURL(url);
						if (data != null)
							bitmap = BitmapUtils.decodeByteArray(data);
					}
				}
			}
			else if (attachSnapshot)
			{
				int variant = pageControl.orientationForSize(new Size(pageControl.getWidth(), pageControl.getHeight()));
				if (pageControl.paneManager().hasSnapshotsForPageNumber(pageControl.pageNumber(), variant))
					bitmap = pageControl.imageStore().imageForPageNumber(pageControl.pageNumber(), currentImageVariant(pageControl));
			}
	
			// The Uri is cached only after the PNG is written to the shared path, so a missing
			// bitmap or a failed write leaves it null.
			if (bitmap != null && BitmapUtils.writeToFile(bitmap, path, Bitmap.CompressFormat.PNG, 100))
				cachedImageUri = FileSharingProvider.getSharedFileUri();
		}
		
		return cachedImageUri;
	}
	
	///////////////////////////////////////////////
	
	protected static String stringReplaceWithSizeLimit(String input, String keyword, String replacement, int defaultLimit)
	{
		// Matches %keyword% or %keyword:N% with up to five digits. Example: with replacement
		// 'Hello world', '%title:5%' becomes 'Hello'; '%title:%' has group ':' of length 1, so it
		// falls back to defaultLimit, and a defaultLimit of 0 or less means no truncation.
		Pattern p = Pattern.compile("%" + keyword + "(:\\d{0,5}+)?%");
		Matcher m = p.matcher(input);
		StringBuffer sb = new StringBuffer();
		
		while (m.find())
		{
			int limit = -1;
			
			String group = m.group(1);
			if (group != null && group.length() > 1)
			{
				try { limit = Integer.parseInt(group.substring(1)); }
				catch(NumberFormatException e) {}
			}

			if (limit == -1 && defaultLimit > 0)
				limit = defaultLimit;
			
			String substitution = replacement;
			if (limit != -1)
			{
				// A limit longer than the text is clamped to its length, so substring never runs
				// past the end.
				if (limit > substitution.length())
					limit = substitution.length();
				substitution = substitution.substring(0, limit);
			}

			// Escape any $ or \ in replacement string.
			// Otherwise m.appendReplacement may throw IllegalArgumentException or have other odd behaviour
			substitution = substitution.replace("\\", "\\\\").replace("$", "\\$");

			m.appendReplacement(sb, substitution);
		}
		
		m.appendTail(sb);
		return sb.toString();
	}
}
