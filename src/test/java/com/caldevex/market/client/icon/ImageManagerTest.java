/*
 * Drives the app detail page under Robolectric against the test server and checks how ImageManager
 * fills the icon and snapshot views. Each view first shows the memory cache's default drawable and
 * then the decoded picture. That picture is held in memory and also written to the disk cache as a
 * file named by the MD5 of its URL. A failed download leaves the default in place and caches
 * nothing, while a bitmap already on disk is shown although the server lacks the file.
 * stepToContent and waitLoaded drive the main looper by hand, so the default checks run before any
 * image callback and the final checks run after all of them.
 */
package com.caldevex.market.client.icon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.caldevex.market.client.MarketTestBase;
import com.caldevex.market.client.R;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.ui.AppDetailActivity;
import com.caldevex.market.client.util.Crypt;
import com.caldevex.market.client.widget.MyImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Icons and snapshots over HTTP, through the memory and disk caches. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // a 404 body must not decode into a picture
public class ImageManagerTest extends MarketTestBase {

	@Override
	protected String catalogue() {
		// The tests below rely on this catalogue listing app 1002 with icon_green.png and two
		// snapshots, and app 1003 whose icon URL names missing.png.
		return "src/test/resources/market/images.txt";
	}

	@Test
	public void detailPageImagesLoadIntoBothCaches() throws Exception {
		// Only created here, not set up, so stepToContent alone decides how far the main looper
		// runs before the default-drawable checks.
		AppDetailActivity activity = detail("1002").create().get();
		MyImageView icon = (MyImageView) activity.findViewById(R.id.soft_icon);
		ViewGroup shots = (ViewGroup) activity.findViewById(R.id.snapshot_container);
		stepToContent(activity);
		ImageManager im = ImageManager.getInstance();
		// the default icon shows until the images arrive
		assertSame(im.memCache().getDefaultDrawable(), icon.getDrawable());
		assertSame(im.memCache().getDefaultDrawable(), ((MyImageView) shots.getChildAt(0)).getDrawable());
		// Only now may the image callbacks run; everything below sees the loaded pictures.
		waitLoaded(activity);

		String iconUrl = url("icon_green.png");
		// assertSame proves the view shows the very drawable held in the memory cache, not a
		// second decode of the same URL.
		assertSame(im.memCache().load(iconUrl), icon.getDrawable());
		assertSame(im.memCache().load(url("shot_2.png")), ((MyImageView) shots.getChildAt(1)).getDrawable());
		// The disk cache hands back a bitmap at its served size, 48 pixels wide for this icon.
		assertEquals(48, im.diskCache().load(iconUrl).getWidth());
		// Disk entries are files in the app's private images directory, named by Crypt.md5 of the
		// full URL with its port, so the key changes if the URL form does.
		assertTrue(new File(activity.getDir("images", Context.MODE_PRIVATE), Crypt.md5(url("shot_1.png"))).isFile());
	}

	@Test
	public void failedImageShowsDefaultIconAndIsNotCached() throws Exception {
		// setup() runs the whole lifecycle at once, since no default-drawable check has to come
		// first here.
		AppDetailActivity activity = detail("1003").setup().get();
		MyImageView icon = (MyImageView) activity.findViewById(R.id.soft_icon);
		waitLoaded(activity);

		ImageManager im = ImageManager.getInstance();
		assertSame(im.memCache().getDefaultDrawable(), icon.getDrawable());
		// The failed URL leaves no entry in either cache, in memory or on disk.
		assertNull(im.memCache().load(url("missing.png")));
		assertFalse(im.diskCache().exists(url("missing.png")));
	}

	@Test
	public void iconKeptOnDiskShowsWithoutTheServerFile() throws Exception {
		Bitmap bmp = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		// Saved before the page opens, under the very URL the page will ask for.
		assertTrue(ImageManager.getInstance().diskCache().save(url("missing.png"), bmp));
		AppDetailActivity activity = detail("1003").setup().get();
		MyImageView icon = (MyImageView) activity.findViewById(R.id.soft_icon);
		waitLoaded(activity);

		assertNotSame(ImageManager.getInstance().memCache().getDefaultDrawable(), icon.getDrawable());
		// A width of 30 ties the shown drawable to the bitmap saved above rather than to anything
		// the server sent.
		assertEquals(30, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
	}

	private static String url(String file) {
		// The port is read from the running server, so these strings equal the URLs the page
		// requests and can serve as cache keys.
		return "http://localhost:" + server.getPort() + "/files/" + file;
	}

	/** The detail page as a list row opens it. */
	private static ActivityController<AppDetailActivity> detail(String id) {
		// The AppInfo carries only the id; the page fetches the rest from the server.
		AppInfo info = new AppInfo();
		info.app_id = id;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class)
				.putExtra("appInfo", info).putExtra("from", 0);
		return Robolectric.buildActivity(AppDetailActivity.class, intent);
	}

	/**
	 * Runs the main looper's tasks one at a time until the page shows its content, so no image
	 * callback posted after that has run yet.
	 */
	private static void stepToContent(AppDetailActivity activity) throws Exception {
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.va_center_area);
		// A ten-second limit makes a page that never loads fail the test instead of hanging it.
		long end = System.currentTimeMillis() + 10000;
		// Child 2 of the flipper is the content page; the detail tests wait on 1 for the retry
		// page and 3 for not-found.
		while (flipper.getDisplayedChild() != 2) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// An idle looper means the work is still on background threads, so a short sleep lets
			// them post their results instead of spinning.
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				// One task at a time, so the loop stops right after the task that shows the
				// content, before any later image callback.
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	/** Waits until the page shows its content and the loads of its icon and snapshots have called them back. */
	private static void waitLoaded(final AppDetailActivity activity) throws Exception {
		waitFor(() -> {
			if (((ViewFlipper) activity.findViewById(R.id.va_center_area)).getDisplayedChild() != 2) {
				return false;
			}
			// mListeners is private and read by reflection; a view still keyed in it has a load
			// that has not called back.
			Field f = ImageManager.class.getDeclaredField("mListeners");
			f.setAccessible(true);
			Map<?, ?> listeners = (Map<?, ?>) f.get(ImageManager.getInstance());
			ViewGroup shots = (ViewGroup) activity.findViewById(R.id.snapshot_container);
			for (int i = 0; i < shots.getChildCount(); i++) {
				if (listeners.containsKey(shots.getChildAt(i))) {
					return false;
				}
			}
			// The icon is checked last; an empty snapshot container passes the loop trivially.
			return !listeners.containsKey(activity.findViewById(R.id.soft_icon));
		});
		// the last callback may have posted after that idle
		shadowOf(Looper.getMainLooper()).idle();
	}
}
