/*
 * Fetches the book list in the background with the stored authorization key, then parses it on the
 * UI thread and reports to a BookListLoadListener. doInBackground returns the raw response body,
 * or an exception message on failure. onPostExecute reads an "items" array from that string and
 * calls booksLoaded with one BookListing per element. If parsing fails, it calls bookLoadFailed
 * with the raw string.
 */
package co.dranono.baumanpress.httpWorkers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import co.dranono.baumanpress.R;
import co.dranono.baumanpress.helpers.UrlHelper;
import co.dranono.baumanpress.listeners.BookListLoadListener;
import co.dranono.baumanpress.models.BookListing;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListGetter extends AsyncTask<String, String, String> {
	Context ctx;
	BookListLoadListener listener;

	public BookListGetter(Context ctx, BookListLoadListener listener){
		this.ctx = ctx;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... args) {
		//Grab the authorization key from shared preferences
		SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
		// With no stored key, the literal "none" is sent as the Authorization header.
		String authCode = sharedPref.getString(ctx.getString(R.string.sp_authorization_key), "none");


		// Making HTTP request
		String payload = "";
		String url = UrlHelper.getBookListUrl(ctx);
		try {
			StringBuilder builder=new StringBuilder();
			URL apiEndpoint = new URL(url);

			HttpURLConnection urlConnection = (HttpURLConnection) apiEndpoint.openConnection();
			urlConnection.addRequestProperty("Authorization", authCode);

			InputStream in = new BufferedInputStream(urlConnection.getInputStream());

			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;

			// readLine strips line terminators, so the lines are joined with no separators between
			// them.
			while((line=reader.readLine()) != null){
				builder.append(line);
			}
			reader.close();
			urlConnection.disconnect();

			payload = builder.toString();
		}  catch (Exception e) {
			System.out.println(e.getMessage());
			// On any failure the exception message, or "null" for an exception without one, becomes
			// the result. onPostExecute then cannot parse it and passes it to bookLoadFailed.
			return String.valueOf(e.getMessage());
		}

		return payload;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			// A body that is not a JSON object, or that has no "items" array, throws JSONException
			// here, so the raw result goes to bookLoadFailed.
			JSONArray jsonBooks = new JSONObject(result).getJSONArray("items");
			BookListing[] books = new BookListing[jsonBooks.length()];

			for(int i = 0; i < jsonBooks.length(); i++){
				books[i] = new BookListing(jsonBooks.getJSONObject(i));
			}
			listener.booksLoaded(books);
		} catch (JSONException e){
			e.printStackTrace();
			listener.bookLoadFailed(result);
		}
	}



}
