/*
 * Recent-query suggestion provider that stores only query text (DATABASE_MODE_QUERIES) under
 * AUTHORITY, which must match the manifest's provider authority.
 */
package com.zalratra.android.utility;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.zalratra.android.utility.SearchSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
