/*
 * Starts the book page download service's startup check once per process launch, using the
 * application context rather than an activity.
 */
package co.dranono.baumanpress;

import android.app.Application;

import co.dranono.baumanpress.httpWorkers.BookPageDownloadIntentService;

public class BookApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        BookPageDownloadIntentService.
                startupCheckBookPagesAction(getApplicationContext());
    }
}
