/*
 * Checks that ImageCache.getImage decodes a picture from a file URL, keeps a PNG copy in the app's
 * external cache directory named by Util.hashString of the URL, and still returns the picture once
 * the source file is deleted.
 */
package com.torbeto.secretmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** ImageCache: a downloaded image is kept as a PNG in the cache directory, named by its URL's hash. */
public class ImageCacheTest extends AppTestBase {

	@Test
	public void downloadedImageIsServedFromTheCacheFile() throws Exception {
		File source = File.createTempFile("picture", ".jpg");
		// A 20 by 10 bitmap written as JPEG, so a PNG header in the cache shows the image was
		// encoded again and not copied as is.
		Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(source)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		String url = source.toURI().toURL().toString();

		// The width of 20 shows the decoded image is the one just written.
		assertEquals(20, ImageCache.instance().getImage(url).getWidth());
		Context app = RuntimeEnvironment.getApplication();
		File cached = new File(app.getExternalCacheDir(), Util.hashString(url));
		byte[] header = new byte[4];
		try (FileInputStream in = new FileInputStream(cached)) {
			assertEquals(4, in.read(header));
		}
		// These four bytes open every PNG file.
		assertEquals("\u0089PNG", new String(header, "ISO-8859-1"));

		// With the source gone, a non-null image can only come from the cache file.
		assertTrue(source.delete());
		assertNotNull(ImageCache.instance().getImage(url));
	}
}
