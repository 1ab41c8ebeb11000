/*
 * Fetches book data from the server, sending the stored authorization value as a request header,
 * and passes the results to callers or to BookFileManager. getStringFromApi and getImageFromApi
 * both read that value from shared preferences. The string variant reads the whole body and
 * disconnects; the image variant returns the open stream for the caller to read and close.
 * loadPrefFile downloads a book's properties file and stores it only if TocItem accepts it.
 * registerBookPurchase reports whether the server accepted a purchase.
 */
package co.dranono.baumanpress.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import co.dranono.baumanpress.R;
import co.dranono.baumanpress.listeners.BookDownloadListener;
import co.dranono.baumanpress.models.BookListing;
import co.dranono.baumanpress.models.TocItem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class BookLoadHelper {

    private BookDownloadListener mDownloadListener;
    private Context ctx;

    public BookLoadHelper(BookDownloadListener listener, Context ctx) {
        mDownloadListener = listener;
        this.ctx = ctx;
    }

    /**
     * Lines are joined without separators, so newlines in the body are dropped; JSON still parses.
     * HttpURLConnection.getInputStream throws an IOException for error statuses, which propagates
     * to the caller.
     */
    public static String getStringFromApi(String urlStr, Context ctx) throws IOException {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                ctx.getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
        String authCode = sharedPref.getString(ctx.getString(R.string.sp_authorization_key), "none");
        URL url = new URL(urlStr);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // The stored value is sent as is; "none" is sent when no value has been saved yet.
        urlConnection.addRequestProperty("Authorization",authCode);
        BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        urlConnection.disconnect();
        return builder.toString();
    }

    /**
     * The connection is left open; the caller must read the stream to its end and close it, e.g.
     * through BookFileManager.saveRawPageFile.
     */
    public static BufferedInputStream getImageFromApi(String urlStr, Context ctx) throws IOException {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                ctx.getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
        String authCode = sharedPref.getString(ctx.getString(R.string.sp_authorization_key), "none");
        URL url = new URL(urlStr);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.addRequestProperty("Authorization",authCode);

        return new BufferedInputStream(urlConnection.getInputStream());
    }

    /**
     * True for status "success" or "ignored"; false for any other status, a missing "status" key
     * or a non-JSON body. Network errors are not caught and reach the caller as IOException.
     */
    public Boolean registerBookPurchase(BookListing bookListing) throws IOException {
        String purchaseRegistrationUrl = UrlHelper.getPurchaseUrl(bookListing, ctx);

        String responseStr;
        JSONObject jsonObject;
        String status;
        Boolean success;
        responseStr = getStringFromApi(purchaseRegistrationUrl, ctx);
        try {
            jsonObject = new JSONObject(responseStr);
            try {
                status = jsonObject.getString("status");
                if(status.equals("success") || status.equals("ignored")) {
                    Log.d("BaumanPress",status);
                    success = true;
                } else {
                    success = false;
                }
            } catch (JSONException e) {
                success = false;
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public static Boolean loadPrefFile(BookListing bookListing, Context ctx) throws IOException {
        String responseStr;
        Boolean success;
        String tocLoadStr = UrlHelper.getFileUrl(bookListing, UrlHelper.tocPath,ctx);
        responseStr = getStringFromApi(tocLoadStr,ctx);


        // A rejected response is only logged and nothing is written, so any previously saved
        // properties file stays in place. Because getStringFromApi drops newlines, the stored file
        // is a single line.
        if (TocItem.isTocString(responseStr)) {
            BookFileManager bookFileManager = new BookFileManager(ctx);
            bookFileManager.savePreferencesFile(responseStr, bookListing);
            success = true;
        } else {
            Log.e("BaumanPress", responseStr);
            success = false;
        }
        return success;
    }
}
