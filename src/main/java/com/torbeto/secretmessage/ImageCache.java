/*
 * Fetches bitmaps by URL and keeps decoded copies as PNG files in the app's cache directory, named
 * by a hash of the URL. getImage tries the file cache first and falls back to downloading, and a
 * download also writes the cache file. For Facebook URLs it sends a HEAD request at most once a
 * minute and compares the Content-Length with the stored one, skipping the cache when the size has
 * changed. setupImageCacheWithContext must run before getImage, because it sets the directory and
 * both preference stores.
 */
package com.torbeto.secretmessage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

/**
 * 
 * Class to handle all Bitmap images. 
 * Check in cache already, if not, then get from Web
 * 
 *
 */
public class ImageCache {
	
	final static long CACHE_SIZE = 1024*1024; // 1 MB cache size

	private File cacheDir;
	
	/* Shared Preferences, holds id to LastChecked for Image */
	private SharedPreferences lastCheckedPrefs;
	/**
	 * Maps a cache filename to the last Content-Length returned by a HEAD request for that URL.
	 */
	private SharedPreferences contentSizePrefs;

	private static ImageCache instance = null;
	
	/**
	 * The first call creates the shared instance, which has no directory or preferences until
	 * setupImageCacheWithContext runs.
	 */
	public static ImageCache instance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		
		return instance;
	}
	
	
	public void setupImageCacheWithContext(Context ctx) {
		// External cache storage is preferred; internal cache storage is used when
		// getExternalCacheDir returns null.
		cacheDir = ctx.getExternalCacheDir();
		if (cacheDir == null) {
			cacheDir = ctx.getCacheDir();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		
		contentSizePrefs = ctx.getSharedPreferences("Content-Size", Context.MODE_PRIVATE);
		
		lastCheckedPrefs = ctx.getSharedPreferences("Date-Checked", Context.MODE_PRIVATE);

	}

	public Bitmap getImage(String url) {
		
		/* Use HTTPS for Facebook graph URLs. */
		if (url.contains("http://graph.facebook")) {
			url = url.replace("http://graph.facebook", "https://graph.facebook");
		}
		
		/* Facebook images are rechecked on the server at most once a minute */
		boolean useCache = true;
		// Keyed by the URL after the https rewrite. A URL never checked reads 0, so its first
		// request always passes the test below. Example: checked at 100000 ms, a request at 150000
		// gives 90000 > 100000, false, so no HEAD; at 170000 it gives 110000 > 100000 and it
		// rechecks.
		long lastChecked = lastCheckedPrefs.getLong(url, 0);
		long currentTime = new Date().getTime();
		if (url.contains("facebook")) {
			if (currentTime - (1 * 60 * 1000) > lastChecked) {
				// The check time is stored whether or not the HEAD request succeeded.
				useCache = !isNewFacebookPicture(url);
				Util.log("Use Cache? : " + url + " - " + ((useCache) ? "YES" : "NO"));
				SharedPreferences.Editor lastCheckedEditor = lastCheckedPrefs.edit();
				lastCheckedEditor.putLong(url, currentTime);
				lastCheckedEditor.commit();
			} else {
				Util.log("No need to check " + url);
			}
			
		}
		
		Bitmap bm = null;
		if (useCache) {
			bm = getFromCache(url);
		}
		// A cache miss or an unreadable cache file gives null here, which falls through to the
		// network; null is returned if that fails as well.
		if (bm == null) {
			bm = getFromUrl(url);
		}

		return bm;
	}
	
	private Bitmap getFromCache(String url) {
		
		String filename = filenameFromUrl(url);
		File file = new File(cacheDir, filename);
		FileInputStream fis = null;
		Bitmap bm = null;
		try {
			try {
				fis = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}
			bm = BitmapFactory.decodeStream(fis);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bm;
	}
	
	private String filenameFromUrl(String url) {
		return Util.hashString(url);
	}

	private Bitmap getFromUrl(String url) {
		Bitmap bm = null;
		
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// An undecodable body gives null here, and nothing is cached.
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
			// Only a decoded bitmap is cached. It is re-encoded as PNG at quality 100, not saved
			// as the original bytes.
			if (bm == null) return bm;
			
			String filename = filenameFromUrl(url);
			File file = new File(cacheDir, filename);
			FileOutputStream fOut = new FileOutputStream(file);
	        bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	        fOut.flush();
	        fOut.close();
		} catch (IOException e) {
			Util.log("Error getting the image from server", e);
		} catch (Exception e) {
			Util.log("Error getting the image from server", e);
		}
		
		return bm;
	}
	
	/**
	 * Getting a Facebook picture, checking if it is 
	 * new, by looking at the HTTP Header response. 
	 * 
	 * @param url
	 * @return Boolean, if new picture, true, return true
	 */
	private boolean isNewFacebookPicture(String url) {
		// Starts as true, so with no preference store, no Content-Length header or any exception,
		// the picture counts as new and is downloaded again.
		boolean ret = true;
		String filename = this.filenameFromUrl(url);
		
		if (contentSizePrefs != null) {
			/* Make the request for the HTTP Header */
			try {
				URL aURL = new URL(url);
				int contentLength = 0;
				HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
				conn.setRequestMethod("HEAD");
				conn.setDoOutput(false);
				conn.setUseCaches(true);
				conn.connect();
				String contentLengthStr = conn.getHeaderField("Content-Length");
				if (contentLengthStr != null) {
					 contentLength = Integer.parseInt(contentLengthStr); 
					 // A filename seen for the first time reads 0, so any nonzero length counts as
					 // new. The new length is stored before comparing. Example: stored 5120 and a
					 // header of 5120 give false, so the cache is used.
					 int currentLength = contentSizePrefs.getInt(filename, 0);
					 SharedPreferences.Editor contentLengthEditor = contentSizePrefs.edit();
					 contentLengthEditor.putInt(filename, contentLength);
					 contentLengthEditor.commit();
					 
					 ret = contentLength != currentLength;
				} 
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		

		return ret;
	}

}
