/*
 * Content provider that exposes files under the app's files/Library directory to other apps as
 * read-only content: Uris, only for extensions listed in its manifest metadata. onCreate sets the
 * static base path, and authority() lazily finds this provider's own declaration to cache its
 * authority and extension whitelist. externalUriForURL and openFile use both to convert between
 * file URLs and content Uris. The static helpers work only after the provider has been created in
 * this process.
 */
package com.altero.pugpig.sharing;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

///////////////////////////////////////////////

public class FileProvider extends ContentProvider
{
	@Override
	public boolean onCreate()
	{
		try
		{
			// Stays null if the canonical path fails, which makes canShareURL reject every URL.
			docBasePath = StringUtils.stringByAppendingPathComponent(getContext().getFilesDir().getCanonicalPath(), "Library");
		}
		catch (IOException e)
		{
		}
		
		return true;
	}
	
	@Override
	public void attachInfo(Context context, ProviderInfo info)
	{
		super.attachInfo(context, info);
		// Refuses to start unless declared non-exported with per-Uri grants, so outside apps reach
		// files only through granted Uris.
		if (info.exported)
			throw new SecurityException("Provider " + info.name + " must not be exported");
		if (!info.grantUriPermissions)
			throw new SecurityException("Provider " + info.name + " must grant uri permissions");
	}
		
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// Translate URI into a file path within our docs directory
		URL url = internalURLForUri(uri);
		
		// Check that this file is on the 'approved' whitelist
		if (!canShareURL(url))
			throw new FileNotFoundException();
		
		String path = url.getPath();
		// Opened read-only whatever mode the caller asked for.
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri)
	{
		return URLConnection.guessContentTypeFromName(uri.toString());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("No external deletes");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("No external updates");
	}
	
	public static Uri externalUriForURL(URL url)
	{
		if (canShareURL(url))
		{
			String path = url.getPath();
			if (!path.startsWith(docBasePath))
				return null;
			// Example: a file at <base>/issue/a.pdf gives relative path /issue/a.pdf and a content
			// Uri for that path under the provider's authority; null is returned unless some
			// activity can view it.
			String relativePath = path.substring(docBasePath.length());
			Uri uri = Uri.parse("content://" + StringUtils.stringByAppendingPathComponent(authority(), relativePath));
			if (canLaunchUri(uri))
				return uri;
		}
		
		return null;
	}

	private static URL internalURLForUri(Uri uri)
	{
		// Inverse of externalUriForURL: the Uri path is joined back onto the base path. Another
		// scheme or authority yields null, which canShareURL then rejects.
		if (uri.getScheme().equals("content") && uri.getHost().equals(authority()))
		{
			String relativePath = uri.getPath();
			String path = StringUtils.stringByAppendingPathComponent(docBasePath, relativePath);
			return URLUtils.fileURLWithPath(path);
		}

		return null;
	}
	
	public static boolean canShareURL(URL url)
	{
		if (url == null || authority() == null || docBasePath == null)
			return false;
		
		String scheme = url.getProtocol();
		if (scheme == null || !scheme.equalsIgnoreCase("file"))
			return false;
		
		String path = url.getPath();
		if (!path.startsWith(docBasePath))
			return false;
		
		// The extension must match a whitelist entry exactly, since the HashSet lookup is
		// case-sensitive.
		String extension = StringUtils.stringPathExtension(path);
		return whitelist().contains(extension);
	}

	private static boolean canLaunchUri(Uri uri)
	{
		// Test that there is an app capable of handling this URI
		String mimeType = URLConnection.guessContentTypeFromName(uri.toString());
		Intent intent = new Intent();
	    intent.setComponent(null);
	    intent.setDataAndType(uri, mimeType);
	    intent.setAction(Intent.ACTION_VIEW);
	    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
		List<ResolveInfo> infos = Application.context().getPackageManager().queryIntentActivities(intent, 0);
		return (infos != null && infos.size() != 0);
	}
	
	private static String authority()
	{
		if (cachedAuthority == null && Application.context() != null)
		{
			// The whitelist is created before the lookup, so whitelist() stops re-entering here.
			// If the lookup returns early, the authority stays null and is retried on the next
			// call.
			cachedWhitelist = new HashSet<String> ();
			
			// First locate our current process name
			ActivityManager am = (ActivityManager)Application.context().getSystemService(Context.ACTIVITY_SERVICE);
			if (am == null)
				return null;
			
			List<RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
			if (procInfos == null)
				return null;
			
			String procName = "";
			// Providers are filtered by process name, found by matching this process's pid; if
			// none matches, an empty name is passed.
			for (RunningAppProcessInfo procInfo : procInfos)
			{
				if (procInfo.pid == Process.myPid())
				{
					procName = procInfo.processName;
					break;
				}
			}
			
			// Get declaration information for content providers in this process
			List<ProviderInfo> providers = Application.context().getPackageManager().queryContentProviders(procName, Process.myUid(), PackageManager.GET_META_DATA);
			if (providers != null && providers.size() > 0)
			{
				for (ProviderInfo provider : providers)
				{
					if (provider.name.equals("com.altero.pugpig.sharing.FileProvider"))
					{
						// Store the authority string
						cachedAuthority = provider.authority;

						// Extract a comma-separated whitelist of allowed file extensions for this provider
						if (provider.metaData != null)
						{
							String exts = provider.metaData.getString("allowedExtensions");
							if (exts != null)
							{
								// Example: a value ' pdf, epub ,,' yields the set {pdf, epub},
								// with blank entries dropped after trimming.
								String[] extList = exts.split(",");
								for (String ext : extList)
								{
									String stripped = StringUtils.stringByTrimmingWhitespaceCharacters(ext);
									if (stripped.length() > 0)
										cachedWhitelist.add(stripped);
								}
							}
						}
						
						break;
					}
				}
			}
		}
			
		return cachedAuthority;
	}
	
	private static Set<String> whitelist()
	{
		// Triggers the lookup that fills the whitelist; it stays null only when no application
		// context exists.
		if (cachedWhitelist == null)
			authority();
		return cachedWhitelist;
	}
	
	///////////////////////////////////////////////
	
	private static String docBasePath;
	private static String cachedAuthority;
	private static Set<String> cachedWhitelist;
}
