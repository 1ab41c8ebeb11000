/*
 * Callback that delivers raw filter definitions as a JSONArray, or an error message.
 */
package co.dranono.baumanpress.listeners;

import org.json.JSONArray;

public interface FiltersListLoadListener {
    void filtersLoaded(JSONArray filters);
    void filtersLoadFailed(String errorMessage);
}
