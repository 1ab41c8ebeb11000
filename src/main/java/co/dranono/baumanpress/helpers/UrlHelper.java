/*
 * Builds server URLs by joining a base URL and a path with "/". Most endpoints use the base_url
 * string resource. Book files and previews use the listing's own base_url and fall back to the
 * resource when it is unset. Email values are URI-encoded; every other query value is appended as
 * it is.
 */
package co.dranono.baumanpress.helpers;

import android.content.Context;
import android.net.Uri;

import co.dranono.baumanpress.R;
import co.dranono.baumanpress.models.BookListing;

public class UrlHelper {

    public static final String tocPath = "files/assets/mobile/properties.js";
    public static final String pageRootPath = "files/assets/mobile/pages/";

    /**
     * Null, an empty string or the literal text "null" all fall back to the resource. Base "B"
     * with path "book/list" gives "B/book/list"; a base ending in "/" gives a double slash.
     */
    public static String getUrlWithPath(String baseUrl, String path, Context ctx) {
        String returnStr;
        if(baseUrl == null || baseUrl.equals("") || baseUrl.equals("null")) {
            returnStr = ctx.getString(R.string.base_url);
        } else {
            returnStr = baseUrl;
        }
        returnStr += "/" + path;
        return returnStr;
    }

    public static String getRegisterDeviceUrl(String deviceId, Context ctx) {
        String finalUrl = getUrlWithPath(null,"bind/manage", ctx);

        finalUrl += "?deviceId=" + deviceId;
        return finalUrl;
    }

    public static String getRequestUnlockCodeUrl(String deviceId, String email, Context ctx) {
        String finalUrl = getUrlWithPath(null,"bindemail/manage", ctx);
        // Only the email is encoded; deviceId must already be URL-safe.
        finalUrl += "?deviceId=" + deviceId + "&email=" + Uri.encode(email);
        return finalUrl;
    }

    public static String getSubmitUnlockCodeUrl(String email, String unlock_code, Context ctx) {
        String finalUrl = getUrlWithPath(null,"checkemail/manage", ctx);
        // The unlock code is appended unencoded.
        finalUrl += "?email=" + Uri.encode(email)
                + "&code=" + unlock_code;
        return finalUrl;
    }

    public static String getBookListUrl(Context ctx) {
        return getUrlWithPath(null,"book/list", ctx);
    }

    public static String getFiltersUrl(Context ctx) {
        return getUrlWithPath(null,"filter", ctx);
    }


    public static String getPurchaseUrl(BookListing bookListing, Context ctx) {
        String finalUrl = getUrlWithPath(null,"purchase/manage", ctx);
        finalUrl += "?id=" + bookListing.bookId
                + "&amount=" + bookListing.price;
        return finalUrl;
    }

    /**
     * Returns an empty string for a null listing; uses "pget/" where getFileUrl uses "get/".
     */
    public static String getPreviewUrl(BookListing bookListing, String path, Context ctx) {
        String returnStr = "";
        if (bookListing != null) {
            String finalPath = "pget/" + bookListing.bookId + "/" + path;
            returnStr = getUrlWithPath(bookListing.base_url, finalPath, ctx);
        }
        return returnStr;
    }

    public static String getFileUrl(BookListing bookListing, String path, Context ctx) {
        // Book 42 with tocPath gives <base>/get/42/files/assets/mobile/properties.js.
        String finalPath = "get/" + bookListing.bookId + "/" + path;
        return getUrlWithPath(bookListing.base_url, finalPath, ctx);
    }

    public static String getStatisticUrl(BookListing bookListing, String status, Context ctx) {
        // The query string travels inside the path, giving <base>/stat/manage?id=42&mode=<status>.
        String finalPath = "stat/manage?id=" + bookListing.bookId + "&mode=" + status;
        return getUrlWithPath(null, finalPath, ctx);
    }

    public static String getCoverUrl(BookListing bookListing, Context ctx) {
        String returnStr = "";
        if(bookListing.cover_url != null) {
            // Drops the first character of cover_url, so "/covers/1.jpg" becomes
            // <base>/covers/1.jpg. cover_url must be non-empty, and the listing's own base_url is
            // never used here.
            String finalPath = bookListing.cover_url.substring(1);
            returnStr = getUrlWithPath(null, finalPath, ctx);
        }
        return returnStr;
    }




    /**
     * A name such as page0001_i2.jpg for book 42 gives
     * <base>/get/42/files/assets/mobile/pages/page0001_i2.jpg.
     */
    public static String getPageUrl(BookListing bookListing, String pageFileName, Context ctx) {
        return getFileUrl(bookListing, pageRootPath + pageFileName, ctx);
    }

}
