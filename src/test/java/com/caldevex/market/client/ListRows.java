/*
 * Collects the shown text of one view in each data row of a ListView by asking the list's own
 * adapter to build every row, so tests read what the adapter would render.
 */
package com.caldevex.market.client;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads a list as the user sees it: each row's text, rows built by the list's own adapter. */
public final class ListRows {

	private ListRows() {
	}

	/** The text of the view textId in every row, header and footer rows left out. */
	public static List<String> texts(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		if (list.getAdapter() == null) {
			return texts;
		}
		// Adapter positions put headers first and footers last, so data rows run from the header
		// count up to the count minus footers. For example, 1 header, 27 positions and no footers
		// give rows 1 to 26.
		int end = list.getAdapter().getCount() - list.getFooterViewsCount();
		for (int i = list.getHeaderViewsCount(); i < end; i++) {
			// Each row is built fresh with no convertView; the cast requires textId to name a
			// TextView in every row.
			TextView tv = (TextView) list.getAdapter().getView(i, null, list).findViewById(textId);
			texts.add(tv.getText().toString());
		}
		return texts;
	}
}
