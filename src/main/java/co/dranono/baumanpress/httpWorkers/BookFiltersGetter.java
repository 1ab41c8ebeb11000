package co.dranono.baumanpress.httpWorkers;

import android.content.Context;
import android.os.AsyncTask;

import co.dranono.baumanpress.helpers.BookLoadHelper;
import co.dranono.baumanpress.helpers.UrlHelper;
import co.dranono.baumanpress.listeners.FiltersListLoadListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the filter definitions in the background, then hands the "items" array or the raw
 * failure text to the listener on the UI thread.
 */
public class BookFiltersGetter extends AsyncTask<String, String, String> {
	Context ctx;
	FiltersListLoadListener listener;

	public BookFiltersGetter(Context ctx, FiltersListLoadListener listener) {
		this.ctx = ctx;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... args) {
		try {
			return BookLoadHelper.getStringFromApi(UrlHelper.getFiltersUrl(ctx), ctx);
		} catch (Exception e) {
			return e.toString();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			JSONArray filters = new JSONObject(result).getJSONArray("items");
			listener.filtersLoaded(filters);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.filtersLoadFailed(result);
		}
	}
}
