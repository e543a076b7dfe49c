package com.raltalix.appmanager;

import com.facebook.react.bridge.ReadableMap;

/**
 * The "filter" param of getApps. A missing map or key keeps the default: games shown, any category.
 */
public class AppManagerFilters {
    boolean filterShowGames = true;
    String filterCategory = null;

    static AppManagerFilters createFromReadableMap(ReadableMap filterMap) {
        AppManagerFilters filters = new AppManagerFilters();
        if (filterMap != null) {
            if (AppManagerModule.isValidParam(filterMap, "showGames"))
                filters.filterShowGames = filterMap.getBoolean("showGames");
            if (AppManagerModule.isValidParam(filterMap, "category"))
                filters.filterCategory = filterMap.getString("category");
        }
        return filters;
    }
}
