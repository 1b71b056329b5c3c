/*
 * Runs the real app once against MarketServer, using the catalogue named by the market.catalogue
 * property, for a person to look at; it asserts nothing. The server is started on a free port and
 * the JVM's HTTP traffic is routed to it. MainActivity is then launched, the test waits up to 20 s
 * for the home list to get rows and idles two more seconds for icons. Each row's name, size and op
 * tip is printed, and the window is drawn to a PNG. The server is stopped in finally even when a
 * step throws.
 */
package com.caldevex.market.client;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldevex.market.client.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import market.MarketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part only. It starts the market server stand-in, points the JVM's
 * HTTP proxy at it, launches the launcher activity, waits for the home list, prints its rows and
 * saves a screenshot to target/market-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketStart {

	@Test
	public void start() throws Exception {
		String catalogue = System.getProperty("market.catalogue", "stubs/market/catalogue.txt");
		// Port 0 lets the system pick a free port, which getPort then reports for the proxy
		// setting.
		MarketServer server = MarketServer.start(0, new File(catalogue));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity activity = controller.get();
			ListView list = (ListView) activity.findViewById(R.id.lv_soft);
			long end = System.currentTimeMillis() + 20000;
			// Positions beyond the header count mean the first page has arrived. If the 20 s run
			// out, the loop just ends, and the printout shows zero rows.
			while (list.getAdapter().getCount() <= list.getHeaderViewsCount() && System.currentTimeMillis() < end) {
				Thread.sleep(100);
				// The sleep gives the background load real time; the idle then runs what it posted
				// back to the main thread.
				shadowOf(Looper.getMainLooper()).idle();
			}
			// let the icons arrive
			for (int i = 0; i < 20; i++) {
				// Twenty rounds of 100 ms give roughly two seconds more of the same sleep-and-idle
				// cycle.
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("首页 rows: " + (list.getAdapter().getCount() - list.getHeaderViewsCount()));
			for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				System.out.println("  " + ((TextView) row.findViewById(R.id.soft_name)).getText()
						+ "  " + ((TextView) row.findViewById(R.id.tv_size)).getText()
						+ "  " + ((TextView) row.findViewById(R.id.tv_op_tips)).getText());
			}
			View decor = activity.getWindow().getDecorView();
			// The NATIVE graphics mode on the class is what lets drawing into this bitmap produce
			// real pixels; the target folder must already exist, or FileOutputStream throws.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new android.graphics.Canvas(bitmap));
			File out = new File("target/market-start.png");
			FileOutputStream fos = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			System.out.println("screenshot: " + out.getAbsolutePath());
		} finally {
			server.stop();
		}
	}
}
