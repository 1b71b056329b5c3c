package com.caldevex.market.client.icon.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.caldevex.market.client.MarketTestBase;
import com.caldevex.market.client.util.Crypt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ImageDiskCacheTest extends MarketTestBase {

	private static final String URL = "http://localhost/files/icon_blue.png";

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void bitmapSavedByUrlLoadsBackFromImagesDir() {
		ImageDiskCache cache = new ImageDiskCache(context);
		assertNull(cache.load(URL));
		assertTrue(cache.save(URL, Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)));

		assertTrue(new File(context.getDir("images", Context.MODE_PRIVATE), Crypt.md5(URL)).isFile());
		// another instance, as after a restart
		Bitmap bmp = new ImageDiskCache(context).load(URL);
		assertEquals(20, bmp.getWidth());
		assertEquals(10, bmp.getHeight());
		assertNull(cache.load(URL + "?other"));
	}

	@Test
	public void storedStreamReadsBackUntilInvalidated() throws Exception {
		BaseDiskCache cache = new BaseDiskCache(context);
		byte[] data = { 1, 2, 3, 4, 5 };
		assertFalse(cache.exists(URL));
		cache.store(URL, new ByteArrayInputStream(data));

		assertTrue(cache.exists(URL));
		InputStream is = cache.getInputStream(URL);
		byte[] read = new byte[10];
		assertEquals(5, is.read(read));
		is.close();
		assertArrayEquals(data, Arrays.copyOf(read, 5));

		cache.invalidate(URL);
		assertFalse(cache.exists(URL));
		try {
			cache.getInputStream(URL);
			fail();
		} catch (FileNotFoundException expected) {
		}
	}
}
