/*
 * Starts the search result screen with ACTION_SEARCH intents and checks the names listed and the
 * request sent, whose key is percent-encoded GB2312. The query is also stored as a recent
 * suggestion, read back through SearchSuggestionProvider's query URI as the search box would read
 * it. The second test delivers a new search to the open screen through newIntent and expects only
 * the new results.
 */
package com.caldevex.market.client.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.caldevex.market.client.ListRows;
import com.caldevex.market.client.MarketTestBase;
import com.caldevex.market.client.R;
import com.caldevex.market.client.util.SearchSuggestionProvider;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchResultActivityTest extends MarketTestBase {

	@Test
	public void searchIntentSendsGb2312KeyShowsResultsAndSavesSuggestion() throws Exception {
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "播放器");
		SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.lv_control);
		waitFor(() -> !ListRows.texts(list, R.id.soft_name).isEmpty());
		assertEquals(Arrays.asList("极速播放器"), ListRows.texts(list, R.id.soft_name));
		// The exact query string is compared, so a change of encoding, parameter order or page
		// size fails here.
		assertTrue(server.getRequests().contains("command=search&key=%B2%A5%B7%C5%C6%F7&pageno=1&pagesize=20"));

		// Typing only the first character must offer the whole earlier query.
		waitFor(() -> "播放器".equals(suggestion("播")));
	}

	@Test
	public void newSearchOnOpenScreenShowsOnlyItsResults() throws Exception {
		ActivityController<SearchResultActivity> controller = Robolectric.buildActivity(SearchResultActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "播放器")).setup();
		final ListView list = (ListView) controller.get().findViewById(R.id.lv_control);
		waitFor(() -> !ListRows.texts(list, R.id.soft_name).isEmpty());
		// the screen is singleTop: a search from it comes back as a new intent
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "音乐"));
		waitFor(() -> ListRows.texts(list, R.id.soft_name).contains("听听音乐"));
		// Comparing for equality rather than contains shows that the first search's rows were
		// dropped.
		assertEquals(Arrays.asList("听听音乐"), ListRows.texts(list, R.id.soft_name));
	}

	/** The newest recent query offered for what is typed, as the search box asks for it. */
	private static String suggestion(String typed) {
		Uri uri = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		// The provider gets the selection " ?" with the typed text as its argument. The answer is
		// the first row's query column, or null when no row matches.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, " ?", new String[] { typed }, null);
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)) : null;
		} finally {
			// Closing in finally releases the cursor even when getColumnIndexOrThrow throws.
			c.close();
		}
	}
}
