/*
 * Checks ImageMemCache's bound with room for two: saving a URL it already holds replaces the
 * drawable in place and evicts nothing, and a third distinct URL then evicts a.
 */
package com.caldevex.market.client.icon.cache;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.caldevex.market.client.MarketTestBase;

import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class ImageMemCacheTest extends MarketTestBase {

	@Test
	public void keepsAtMostSizeEntriesDroppingTheFirstSaved() {
		ImageMemCache cache = new ImageMemCache(2);
		Drawable a = new ColorDrawable(1);
		Drawable a2 = new ColorDrawable(2);
		Drawable b = new ColorDrawable(3);
		Drawable c = new ColorDrawable(4);
		cache.save("http://localhost/a.png", a);
		cache.save("http://localhost/b.png", b);
		// saving a kept URL again replaces its drawable and drops nothing
		cache.save("http://localhost/a.png", a2);
		assertSame(a2, cache.load("http://localhost/a.png"));
		assertSame(b, cache.load("http://localhost/b.png"));

		// a goes although it was saved again after b, so eviction follows first insertion, not the
		// latest save.
		cache.save("http://localhost/c.png", c);
		assertNull(cache.load("http://localhost/a.png"));
		assertSame(b, cache.load("http://localhost/b.png"));
		assertSame(c, cache.load("http://localhost/c.png"));
	}
}
