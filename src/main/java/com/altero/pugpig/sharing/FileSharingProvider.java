/*
 * Exposes a single cached image to other apps through a content URI. The static helpers give the
 * app the file path to write and the URI to share. The provider side answers openFile and getType
 * only for that exact URI; queries return null and writes throw. Path, URI and matching all come
 * from the one authority cached in a static field, so they always agree.
 */
package com.altero.pugpig.sharing;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.altero.pugpig.app.Application;

import java.io.File;
import java.io.FileNotFoundException;

///////////////////////////////////////////////

/**
 * Serves the one shared image file that share intents attach (content://<authority>/shared_image.png).
 * The authority is read from this provider's own manifest entry; without one there is no shared
 * file and no image is attached.
 */
public class FileSharingProvider extends ContentProvider
{
	private static final String SHARED_FILE_NAME = "shared_image.png";
	private static final String SHARED_FOLDER = "sharing";
	
	@Override
	public boolean onCreate()
	{
		return true;
	}

	/**
	 * Only the shared file is served, read-only.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// Any other URI, such as one with another file name or authority, is reported as not
		// found.
		if (!isSharedFileUri(uri))
			throw new FileNotFoundException();
		String path = getSharedFilePath();
		if (path == null)
			throw new FileNotFoundException();
		// Opened read-only, whatever mode the caller asked for.
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * The file keeps one name, but a copied product image may be a JPEG, so the type is read from
	 * the image itself.
	 */
	@Override
	public String getType(Uri uri)
	{
		if (!isSharedFileUri(uri))
			return null;
		String path = getSharedFilePath();
		if (path != null)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// inJustDecodeBounds reads only the header, so the type is found without decoding
			// pixels; outMimeType stays null when the file is missing or is not an image.
			BitmapFactory.decodeFile(path, options);
			if (options.outMimeType != null)
				return options.outMimeType;
		}
		// This PNG fallback covers a missing or unreadable file.
		return "image/png";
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

	///////////////////////////////////////////////

	/**
	 * The path the shared image is written to (its folder is created), or null when the provider is
	 * not declared.
	 */
	public static String getSharedFilePath()
	{
		Context context = Application.context();
		// Checked before the cache folder is touched, so nothing is created when the provider is
		// undeclared.
		if (context == null || authority() == null)
			return null;
		File folder = new File(context.getCacheDir(), SHARED_FOLDER);
		// If mkdirs fails there is no usable folder, so null is returned instead of a path that
		// cannot be written.
		if (!folder.isDirectory() && !folder.mkdirs())
			return null;
		return new File(folder, SHARED_FILE_NAME).getAbsolutePath();
	}

	/**
	 * The content URI of the shared file, or null when the provider is not declared.
	 */
	public static Uri getSharedFileUri()
	{
		String authority = authority();
		if (authority == null)
			return null;
		return new Uri.Builder().scheme("content").authority(authority).appendPath(SHARED_FILE_NAME).build();
	}

	///////////////////////////////////////////////

	private static boolean isSharedFileUri(Uri uri)
	{
		String authority = authority();
		// getPath includes the leading slash, hence the prefix; a query string does not affect
		// this match.
		return authority != null && "content".equals(uri.getScheme()) && authority.equals(uri.getAuthority())
				&& ("/" + SHARED_FILE_NAME).equals(uri.getPath());
	}

	/**
	 * The first authority of this provider's manifest entry, looked up once.
	 */
	private static String authority()
	{
		// Tried again on each call while the value is still null, for example before the context
		// exists or after a failed lookup.
		if (cachedAuthority == null && Application.context() != null)
		{
			Context context = Application.context();
			try
			{
				ProviderInfo info = context.getPackageManager().getProviderInfo(new ComponentName(context, FileSharingProvider.class), 0);
				// The authority attribute may list several authorities separated by semicolons;
				// only the first is kept.
				if (info != null && info.authority != null)
					cachedAuthority = info.authority.split(";")[0];
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
		}
		return cachedAuthority;
	}

	/**
	 * Shared by all calls and instances; it is set at most once and never cleared.
	 */
	private static String cachedAuthority;
}
