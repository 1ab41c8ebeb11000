package co.dranono.baumanpress.httpWorkers;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import co.dranono.baumanpress.BooksActivity;
import co.dranono.baumanpress.R;
import co.dranono.baumanpress.ReaderActivity;
import co.dranono.baumanpress.helpers.BookFileManager;
import co.dranono.baumanpress.helpers.BookLoadHelper;
import co.dranono.baumanpress.helpers.UrlHelper;
import co.dranono.baumanpress.models.BookDbHelper;
import co.dranono.baumanpress.models.BookListing;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class BookPageDownloadIntentService extends IntentService {

    public NotificationManager mNotificationManager;
    /**
     * Pages of the current book not yet saved. It is set per book and decremented from pool
     * threads as each page finishes.
     */
    public int remainingPages;
    private ThreadPoolExecutor mPool;

    private static final String ACTION_LOAD_BOOK_PAGES = "co.dranono.baumanpress.httpWorkers.action.LOAD_BOOK_PAGES";
    private static final String ACTION_STARTUP_PAGE_CHECK = "co.dranono.baumanpress.httpWorkers.action.STARTUP_PAGE_CHECK";
    /**
     * Broadcast after each saved page. It carries the book id, the page number and the remaining
     * count.
     */
    public static final String ACTION_LOADED_PAGE_OF_BOOK = "co.dranono.baumanpress.httpWorkers.action.LOADED_PAGE_OF_BOOK";

    public static final String EXTRA_BOOK = "co.dranono.baumanpress.httpWorkers.extra.BOOK";
    public static final String EXTRA_PAGE = "co.dranono.baumanpress.httpWorkers.extra.PAGE";
    public static final String EXTRA_REMAINING = "co.dranono.baumanpress.httpWorkers.extra.REMAINING";


    /**
     * Starts this service to download all pages of the given book. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void loadBookPagesAction(Context context, BookListing bookListing) {
        Intent intent = new Intent(context, BookPageDownloadIntentService.class);
        intent.setAction(ACTION_LOAD_BOOK_PAGES);
        intent.putExtra(EXTRA_BOOK, bookListing);
        context.startService(intent);
    }

    /**
     * Queues a check that restarts downloads for every stored book whose pages are not all on
     * disk.
     */
    public static void startupCheckBookPagesAction(Context context) {
        Intent intent = new Intent(context, BookPageDownloadIntentService.class);
        intent.setAction(ACTION_STARTUP_PAGE_CHECK);
        context.startService(intent);
    }

    public BookPageDownloadIntentService() {
        super("BookPageDownloadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // An intent with any other action is ignored.
            if (ACTION_LOAD_BOOK_PAGES.equals(action)) {
                final BookListing book = (BookListing) intent.getSerializableExtra(EXTRA_BOOK);
                handleActionLoadBookPages(book);
            }
            if (ACTION_STARTUP_PAGE_CHECK.equals(action)) {
                handleActionStartupBookCheck();
            }
        }
    }

    private void handleActionLoadBookPages(final BookListing bookListing) {
        // Handle book loading: Regular download managing service plus notifications
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // bookId is cast to int for the notification id, so each book keeps one notification that
        // later updates replace. Ids that differ only above the low 32 bits would share one.
        int notifyID = (int) bookListing.bookId;
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this)
                .setContentTitle("Скачивается книга")
                .setContentText(bookListing.title)
                .setSmallIcon(R.mipmap.ic_launcher);
        mNotifyBuilder.setProgress(bookListing.pages, 0, false);
        mNotificationManager.notify(notifyID, mNotifyBuilder.build());

        remainingPages = bookListing.pages;



        // One pool thread per available processor, with a new pool created for each book and shut
        // down once its pages are done.
        int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
        mPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(NUMBER_OF_CORES);

        // Pages are numbered from 1 to pages inclusive.
        for(int i = 1; i <= bookListing.pages; i++){
            BookFileManager fileManager = new BookFileManager(this);

            String fileName = fileManager.getPageFileName(bookListing, i, fileManager.getPagesObject(bookListing));
            String urlFile = UrlHelper.getPageUrl(bookListing, fileName, this);
            Thread t = new HandleBookPageThread(fileName, urlFile, this.getBaseContext(), bookListing, i);
            t.setPriority(Thread.MAX_PRIORITY);
            // Submitted as a Runnable, so the pool calls run() on its own threads.
            mPool.submit(t);
        }
        // The next queued intent begins only once this book's pages are done, so remainingPages
        // counts one book at a time.
        mPool.shutdown();
        try {
            mPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Pages that failed are fetched again by the next start's page check.
        if (remainingPages > 0) {
            mNotificationManager.notify(notifyID, new NotificationCompat.Builder(this)
                    .setContentTitle("Книга скачана не полностью")
                    .setContentText(bookListing.title)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build());
        }
    }

    private void handleActionStartupBookCheck() {
        BookFileManager fileManager = new BookFileManager(this);
        BookDbHelper helper = new BookDbHelper(this);
        BookListing[] myBooks = helper.getAllBooks();
        if(myBooks != null){
            for(int i = 0; i < myBooks.length; i++){
                // Only books with missing pages are requeued. Each becomes a separate intent that
                // runs after this check finishes.
                if(!fileManager.bookFullyDownloaded(myBooks[i])){
                    loadBookPagesAction(this, myBooks[i]);
                }
            }
        }
    }

    /**
     * Called from pool threads once a page file is saved. It updates the notification and
     * broadcasts progress.
     */
    private synchronized void loadedPageOfBook(BookListing bookListing, int page){
        remainingPages--;
        int notifyID = (int) bookListing.bookId;
        // On the last page the notification turns into a finished one that opens ReaderActivity
        // with this book under BOOK_EXTRA.
        if(remainingPages == 0){
            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle("Книга Скачана")
                    .setContentText(bookListing.title)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setProgress(0, 0, false);
            Intent resultIntent = new Intent(this, ReaderActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putSerializable(BooksActivity.BOOK_EXTRA, bookListing);
            resultIntent.putExtras(mBundle);
            // The notification id is the request code, so each book keeps its own PendingIntent.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            this,
                            notifyID,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mNotifyBuilder.setContentIntent(resultPendingIntent);

            mNotificationManager.notify(notifyID, mNotifyBuilder.build());
        } else {
            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle("Скачивается книга")
                    .setContentText(bookListing.title)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setProgress(bookListing.pages, (bookListing.pages - remainingPages), false);
            mNotificationManager.notify(notifyID, mNotifyBuilder.build());
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_LOADED_PAGE_OF_BOOK);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the book id, not the BookListing.
        broadcastIntent.putExtra(EXTRA_BOOK, bookListing.bookId);
        broadcastIntent.putExtra(EXTRA_PAGE, page);
        broadcastIntent.putExtra(EXTRA_REMAINING, remainingPages);

        sendBroadcast(broadcastIntent);
    }

    public class HandleBookPageThread extends Thread {

        String fileName;
        String urlFile;
        Context ctx;
        BookListing bookListing;
        int pagenum;

        public HandleBookPageThread(String filename, String urlfile, Context ctx, BookListing bookListing, int pagenum){
            this.fileName = filename;
            this.urlFile = urlfile;
            this.ctx = ctx;
            this.bookListing = bookListing;
            this.pagenum = pagenum;
        }

        @Override
        public void run() {
            BookFileManager fileManager = new BookFileManager(ctx);
            try {
                BufferedInputStream in = BookLoadHelper.getImageFromApi(urlFile, ctx);
                boolean saved = fileManager.saveRawPageFile(in, fileName, bookListing);
                in.close();
                // A page counts only after its file is saved. On IOException or a failed save it
                // is not subtracted from remainingPages and no broadcast is sent.
                if (saved) {
                    loadedPageOfBook(bookListing, pagenum);
                }
            } catch (IOException e) {

            }
        }
    }

}
