/*
 * Builds a Picasso image loader that downloads through an OkHttp client. The client has a disk
 * cache in the app cache directory and an interceptor that adds the stored authorization key to
 * every request. Load failures are printed, and Picasso logging is turned on.
 */
package co.dranono.baumanpress.httpWorkers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import co.dranono.baumanpress.R;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class BookImageHttpDownloader {

	public static Picasso getImageLoader(final Context ctx){
        Picasso.Builder builder = new Picasso.Builder(ctx);
        OkHttpClient picassoClient = new OkHttpClient();
        // The cache size limit is Integer.MAX_VALUE bytes, about 2 GB.
        Cache cache = new Cache(ctx.getCacheDir(), Integer.MAX_VALUE);
        picassoClient.setCache(cache);
        picassoClient.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The key is read from shared preferences on each request rather than once, so a
                // key saved after the loader is built is still sent.
                SharedPreferences sharedPref = ctx.getSharedPreferences(
                        ctx.getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
                String authkey = sharedPref.getString(ctx.getString(R.string.sp_authorization_key), "");
                Request newRequest = chain.request().newBuilder()
                        .addHeader("Authorization", authkey)
                        .build();
                return chain.proceed(newRequest);
            }
        });
        builder.downloader(new OkHttpDownloader(picassoClient));
        builder.listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                e.printStackTrace();
            }
        });
        builder.loggingEnabled(true);
        return builder.build();
    }


}
