/*
 * Base of the app's Robolectric tests. One MarketServer is shared across tests and restarted only
 * when the catalogue a subclass asks for changes; the JVM proxy properties send HTTP through it.
 * Before each test the request log is emptied and the application's handler thread is idled so its
 * start-up loads finish. After each test the download and image managers are shut down, the
 * handler thread is stopped and the singleton fields are set to null by reflection, so the next
 * test's application creates fresh ones. waitFor and idleHandlerThread are the two ways tests let
 * queued work run.
 */
package com.caldevex.market.client;

import android.app.Activity;
import android.os.HandlerThread;
import android.os.Looper;

import com.caldevex.market.client.download.tasker.DownloadManager;
import com.caldevex.market.client.icon.ImageFetcher;
import com.caldevex.market.client.icon.ImageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import market.MarketServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the market stand-in on the shipped catalogue (or the one a test class names), points the
 * JVM's HTTP proxy at it, and clears the app's singletons after each test, since Robolectric keeps
 * static fields between the tests of one run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MarketTestBase {

	/**
	 * Static, so one server outlives single tests; subclasses read its request log.
	 */
	protected static MarketServer server;
	/**
	 * The catalogue the running server was started with, compared with catalogue() to decide on a
	 * restart.
	 */
	private static String serverCatalogue;

	/** The catalogue this test class needs. */
	protected String catalogue() {
		return "stubs/market/catalogue.txt";
	}

	@Before
	public void startServer() throws Exception {
		// A subclass that overrides catalogue gets its own server on its first test; later tests
		// with the same catalogue reuse that server.
		if (server == null || !catalogue().equals(serverCatalogue)) {
			if (server != null) {
				server.stop();
			}
			server = MarketServer.start(0, new File(catalogue()));
			serverCatalogue = catalogue();
		}
		// Emptied each test so that checks on the request log see only this test's traffic.
		server.getRequests().clear();
		// The proxy is set again every time because a test may point it elsewhere, as
		// SubjectFragmentTest does with a closed port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// wait for the application's background loads
		idleHandlerThread();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	@After
	public void resetSingletons() throws Exception {
		if (DownloadManager.getInstance() != null) {
			DownloadManager.getInstance().shutdown();
		}
		if (ImageManager.getInstance() != null) {
			ImageManager.getInstance().shutdown();
			// image loads still running would meet the cleared singletons: let them end first
			Field fetcher = ImageManager.class.getDeclaredField("mFetcher");
			Field executor = ImageFetcher.class.getDeclaredField("mExecutor");
			fetcher.setAccessible(true);
			executor.setAccessible(true);
			((ExecutorService) executor.get(fetcher.get(ImageManager.getInstance()))).awaitTermination(10, TimeUnit.SECONDS);
			// Runs on the main thread what the finished image loads posted back, before the
			// singletons go.
			shadowOf(Looper.getMainLooper()).idle();
		}
		HandlerThread thread = ((PlayApplication) RuntimeEnvironment.getApplication()).getMainHandlerThread();
		// quitSafely still runs the messages already due, then stops the thread; join waits at
		// most 10 s.
		thread.quitSafely();
		thread.join(10000);
		// Each name must match a static field in the app; a renamed class or field makes forName
		// or getDeclaredField throw and fail every test here.
		clear("com.caldevex.market.client.app.AppManager", "sAppManager");
		clear("com.caldevex.market.client.app.Categorys", "mInstance");
		clear("com.caldevex.market.client.app.UpdateManager", "sInstance");
		clear("com.caldevex.market.client.icon.ImageManager", "sManager");
		clear("com.caldevex.market.client.util.NotifyManager", "sInstance");
		clear("com.caldevex.market.client.download.tasker.DownloadManager", "sDM");
	}

	private static void clear(String className, String field) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs what the application posted to its handler thread. */
	protected static void idleHandlerThread() {
		Looper looper = ((PlayApplication) RuntimeEnvironment.getApplication()).getMainHandlerThread().getLooper();
		shadowOf(looper).idle();
	}

	/** Idles the main looper until the condition holds, for at most 10 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked after every idle and before the deadline test, so it runs at
		// least once. When it is still false after 10 s, assertTrue fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * setup drives the activity through create, start, resume and visible in one call.
	 */
	protected static <T extends Activity> T launch(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}
}
