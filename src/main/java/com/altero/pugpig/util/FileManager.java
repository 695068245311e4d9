/*
 * File-system helpers on paths and URLs: existence checks, recursive delete, copy, move, directory
 * listing, timestamps and directory creation. Paths under the asset prefix are listed and opened
 * through the app's asset manager; other paths go through java.io.File. Most failures come back as
 * false, null or an empty list rather than as exceptions.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class FileManager {

	/**
	 * Stripping this prefix gives the asset-relative name, so "/android_asset/img/a.png" becomes
	 * "img/a.png".
	 */
	private static final String assetPath = "/android_asset/";

	public static boolean fileExistsAtPath(String path) {
		return new File(path).exists();
	}
	
	public static boolean isFileAtPath(String path) {
		File file = new File(path);
		return file.exists() && file.isFile();
	}

	public static boolean isDirectoryAtPath(String path) {
		File file = new File(path);
		return file.exists() && file.isDirectory();
	}
	
	/**
	 * Delegates to the recursive File overload below.
	 */
	public static boolean removeItemAtPath(String path) {
		File file = new File(path);
		return removeItemAtPath(file);
	}

	/**
	 * Only file URLs are handled; others are ignored, and the delete result is discarded.
	 */
	public static void removeItemAtURL(URL url) {
		String protocol = url.getProtocol();
		if (protocol.equals("file")) {
			removeItemAtPath(url.getPath());
		}
	}

	/**
	 * For a missing file, lastModified is 0, which gives the epoch date.
	 */
	public static Date modificationDateOfItemAtPath(String path) {
		File file = new File(path);
		return new Date(file.lastModified());
	}

	public static void setModificationDateOfItemAtPath(String path, Date modificationDate) {
		File file = new File(path);
		file.setLastModified(modificationDate.getTime());
	}

	/**
	 * Returns 0 for a missing file.
	 */
	public static long fileSize(String path) {
		File file = new File(path);
		return file.length();
	}

	/**
	 * Creates or truncates the destination, then copies through FileChannel.transferTo.
	 */
	public static boolean copyItemAtPath(String srcPath, String dstPath) {
		try {
			FileInputStream in = new FileInputStream(new File(srcPath));
		    FileOutputStream out = new FileOutputStream(new File(dstPath));
		    FileChannel inChannel = in.getChannel();
		    FileChannel outChannel = out.getChannel();
		    try {
		        inChannel.transferTo(0, inChannel.size(), outChannel);
		    }
		    finally {
		        outChannel.close();
		        inChannel.close();
		    }
		}
		catch (IOException e) {
			return false;
		}
		return true;
	}

	public static boolean moveItemAtPath(String srcPath, String dstPath) {
		File srcFile = new File(srcPath);
		File dstFile = new File(dstPath);
		// File.renameTo may fail, for example across file systems, and then returns false without
		// copying.
		return srcFile.renameTo(dstFile);
	}

	/**
	 * Two file URLs take the channel copy. Otherwise the source may be an asset or any URL that
	 * openStream supports, but the destination must be a file URL.
	 */
	public static boolean copyItemAtURL(URL srcURL, URL dstURL) {
		if (srcURL.getProtocol().equals("file") && dstURL.getProtocol().equals("file")) {
			return copyItemAtPath(srcURL.getPath(), dstURL.getPath());
		}
		try {
			InputStream input = inputStreamWithURL(srcURL);
			OutputStream output = outputStreamWithURL(dstURL);
			if (input == null || output == null) {
				// One side could not be opened
				if (input != null) input.close();
				if (output != null) output.close();
				return false;
			}
			try {
				// read returns -1 at end of stream, and only the n bytes actually read are
				// written.
				byte[] buffer = new byte[16384];
				for (;;) {
					int n = input.read(buffer, 0, buffer.length);
					if (n == -1) {
						break;
					}
					output.write(buffer, 0, n);
				}
			}
			finally {
				output.close();
				input.close();
			}
		}
		catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns bare entry names, not full paths. A missing directory or a failed asset listing
	 * gives an empty list.
	 */
	public static ArrayList<String> contentsOfDirectoryAtPath(String path) {
		String[] array = null;
		if (isAssetPath(path)) {
			try {
				array = Application.assets().list(stripAssetPath(path));
			}
			catch (IOException e) {
			}
		}
		else {
			File dir = new File(path);
			array = dir.list();
		}
		return array != null ? new ArrayList<String>(Arrays.asList(array)) : new ArrayList<String>();
	}

	public static ArrayList<URL> contentsOfDirectoryAtURL(URL url) {
		// A non-file URL gives null, unlike the empty list returned for a missing directory.
		if (!url.getProtocol().equals("file")) {
			return null;
		}
		ArrayList<URL> urls = new ArrayList<URL>();
		ArrayList<String> array = contentsOfDirectoryAtPath(url.getPath());
		for (String path : array) {
			// Each URL is built from the name joined to the directory path.
			urls.add(URLUtils.fileURLWithPath(new File(url.getPath(), path).getPath()));
		}
		return urls;
	}

	public static String cachesDirectoryPath() {
		try {
			// Returns the canonical path of the app's files directory, or null if it can't be
			// resolved.
			return Application.filesDir().getCanonicalPath();
		}
		catch (IOException e) {
		}
		return null;
	}

	public static boolean createDirectoryAtPath(String path, boolean createIntermediates) {
		File dir = new File(path);
		// An existing directory counts as success. A regular file at the path makes mkdir fail, so
		// false is returned.
		if (dir.exists() && dir.isDirectory()) {
			return true;
		}
		return createIntermediates ? dir.mkdirs() : dir.mkdir();
	}

	static InputStream inputStreamWithURL(URL url) {
		try {
			final String protocol = url.getProtocol();
			if (protocol.equals("file")) {
				// Asset paths go to the asset manager; other file URLs and all other protocols use
				// URL.openStream. Any failure gives null.
				if (url.getPath().startsWith(assetPath)) {
					return Application.assets().open(url.getPath().substring(assetPath.length()));
				}
			}
			return url.openStream();
		}
		catch (RuntimeException e) {
		}
		catch (IOException e) {
		}
		return null;
	}

	static OutputStream outputStreamWithURL(URL url) {
		try {
			final String protocol = url.getProtocol();
			if (protocol.equals("file")) {
				// Only file URLs get a stream, buffered at 8192 bytes; every other protocol gives
				// null.
				return new BufferedOutputStream(new FileOutputStream(url.getPath()), 8192);
			}
		}
		catch (IOException e) {
		}
		return null;
	}

	private static boolean removeItemAtPath(File file) {
		// Children are deleted depth-first, since File.delete fails on a non-empty directory. The
		// first failure stops the walk and leaves the rest in place. listFiles returns null on an
		// I/O error, and the directory delete is then attempted directly.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					if (!removeItemAtPath(f)) {
						return false;
					}
				}
			}
		}
		return file.delete();
	}

	private static boolean isAssetPath(String path) {
		return path.startsWith(assetPath);
	}

	private static String stripAssetPath(String path) {
		return path.substring(assetPath.length());
	}

	public static String bundlePath() {
		// Gives callers the asset prefix, so paths they build take the asset branches above.
		return assetPath;
	}

}
