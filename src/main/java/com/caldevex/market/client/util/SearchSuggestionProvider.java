/*
 * Supplies recent search queries as suggestions. AUTHORITY and MODE must match the provider's
 * manifest declaration and any SearchRecentSuggestions that saves the queries.
 */
package com.caldevex.market.client.util;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    
    public final static String AUTHORITY = "com.caldevex.market.client.util.SuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

}
