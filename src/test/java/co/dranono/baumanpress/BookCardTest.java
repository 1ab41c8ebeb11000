/*
 * Robolectric tests of the shop's book card and of what adding or buying a book sets off: the
 * stored row, the my-books tab, page files on disk, download notifications and re-downloading at
 * the next start. Each test starts from Device.setUp and launchToShop, so the local BookServer is
 * running and the shop list is filled. The positions given to openCard and addBook index that
 * list. Waits go through Device.runUntil, which advances the main looper and runs the services the
 * app started.
 */
package co.dranono.baumanpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.dranono.baumanpress.helpers.BookFileManager;
import co.dranono.baumanpress.httpWorkers.BookPageDownloadIntentService;
import co.dranono.baumanpress.models.BookDbHelper;
import co.dranono.baumanpress.models.BookListing;
import co.dranono.iab.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import bookserver.BookServer;

import org.json.JSONObject;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BookCardTest {
    private BooksActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        activity = Device.launchToShop();
    }

    private static int visibility(BookCardActivity card, int id) {
        return card.findViewById(id).getVisibility();
    }

    @Test
    public void theCardShowsTheBookAndTheButtonsForPricedFreeAndOwnedBooks() throws Exception {
        // Position 2 is a priced book not yet owned, so its card offers a preview but no reading.
        BookCardActivity priced = Device.openCard(activity, 2);
        assertEquals("Высшая математика", ((TextView) priced.findViewById(R.id.title)).getText().toString());
        assertEquals("isbn: 978-5-7038-0003-5", ((TextView) priced.findViewById(R.id.isbn)).getText().toString());
        assertEquals("год: 2018", ((TextView) priced.findViewById(R.id.year)).getText().toString());
        assertEquals(BooksActivity.getPriceString(300), ((Button) priced.findViewById(R.id.purchase)).getText().toString());
        assertEquals(View.VISIBLE, visibility(priced, R.id.preview));
        assertEquals(View.GONE, visibility(priced, R.id.read));

        BookCardActivity free = Device.openCard(activity, 0);
        assertEquals("Добавить", ((Button) free.findViewById(R.id.purchase)).getText().toString());
        assertEquals(View.GONE, visibility(free, R.id.preview));

        // Storing the free book at position 0 changes what a newly opened card for it shows; the
        // reader is started with the book under the extra "book".
        Device.addBook(activity, 0);
        BookCardActivity owned = Device.openCard(activity, 0);
        assertEquals(View.GONE, visibility(owned, R.id.purchase));
        assertEquals(View.GONE, visibility(owned, R.id.preview));
        assertEquals(View.VISIBLE, visibility(owned, R.id.read));
        owned.findViewById(R.id.read).performClick();
        Intent reader = shadowOf(owned).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, ((BookListing) reader.getSerializableExtra("book")).bookId);
    }

    @Test
    public void buyingAPricedBookUnpaidShowsTheFailureAndAddsNothing() throws Exception {
        // Billing answers unpaid by default, so the purchase fails. No download service starts,
        // and the database stays empty, where getAllBooks gives null rather than an empty list.
        Device.buyOrAdd(activity, Device.openCard(activity, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Произошла ошибка при покупке", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Device.app()).getNextStartedService());
        assertNull(new BookDbHelper(activity).getAllBooks());
    }

    @Test
    public void aPricedBookThatBillingPaidForIsAdded() throws Exception {
        // The switch makes billing answer paid; finally resets it so later tests see the unpaid
        // default again.
        IabHelper.setAnswersPaidForTests(true);
        try {
            Device.buyOrAdd(activity, Device.openCard(activity, 1));
            Device.runUntil("the bought book", () -> new BookDbHelper(activity).getBookWithId(2) != null);
        } finally {
            IabHelper.setAnswersPaidForTests(false);
        }
    }

    @Test
    public void addingAFreeBookStoresItListsItAndDownloadsItsPagesEncrypted() throws Exception {
        // Adding the free book at position 3 moves the pager to tab 1. There a loading cell shows
        // the title until the real listing replaces it.
        Device.buyOrAdd(activity, Device.openCard(activity, 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        View myBooks = (View) Device.list(activity, MyBooksFragment.class).getParent();
        View loading = myBooks.findViewById(R.id.temp_book_listing);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("Сборник задач по физике", ((TextView) loading.findViewById(R.id.title)).getText().toString());

        // A listing with only its id and page count is enough for bookFullyDownloaded and
        // getBookPage here.
        final BookListing book = new BookListing();
        book.bookId = 4;
        book.pages = 3;
        final BookFileManager files = new BookFileManager(activity);
        Device.runUntil("the pages", () -> files.bookFullyDownloaded(book));
        Device.runUntil("the listing", () -> loading.getVisibility() == View.GONE);
        assertEquals(1, Device.list(activity, MyBooksFragment.class).getAdapter().getCount());
        assertEquals(3, new BookDbHelper(activity).getBookWithId(4).pages);

        Bitmap page = files.getBookPage(book, 2);
        assertEquals(120, page.getWidth());
        // As ISO-8859-1 strings each byte maps to one char, so equal strings would mean identical
        // bytes; the difference shows the page is not stored as served, while getBookPage above
        // still decodes it.
        byte[] onDisk = Files.readAllBytes(new File(files.getBookDirName(book) + "/pages/page0002_i2.jpg").toPath());
        byte[] served = Files.readAllBytes(new File("stubs/data/books/4/pages/page0002_i2.jpg").toPath());
        assertFalse(new String(onDisk, "ISO-8859-1").equals(new String(served, "ISO-8859-1")));

        final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the book's id, 4; waiting for a content intent waits
        // for the one that opens the reader.
        Device.runUntil("the finished notification", () -> shadowOf(notifications).getNotification(4) != null
                && shadowOf(notifications).getNotification(4).contentIntent != null);
        Notification done = shadowOf(notifications).getNotification(4);
        assertEquals("Книга Скачана", shadowOf(done).getContentTitle().toString());
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(ReaderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(4, ((BookListing) open.getSerializableExtra("book")).bookId);
    }

    @Test
    public void aPurchaseTheServerRefusesStoresNothingAndEndsTheLoadingCell() throws Exception {
        BookListing book = (BookListing) Device.list(activity, BookShopListFragment.class).getAdapter().getItem(1);
        // The shop's own listing is altered and passed straight to bookBought, bypassing the card
        // and billing. The refusal must end the loading cell and leave neither a row nor a book
        // directory.
        book.price = 1;
        activity.bookBought(book);
        shadowOf(Looper.getMainLooper()).idle();
        final View loading = ((View) Device.list(activity, MyBooksFragment.class).getParent()).findViewById(R.id.temp_book_listing);
        assertEquals(View.VISIBLE, loading.getVisibility());
        Device.runUntil("the refusal", () -> loading.getVisibility() == View.GONE);
        assertNull(new BookDbHelper(activity).getAllBooks());
        assertFalse(new File(new BookFileManager(activity).getBookDirName(book)).exists());
    }

    @Test
    public void pageFileNamesFollowTheBooksPageFormats() throws Exception {
        BookFileManager files = new BookFileManager(activity);
        // Each page takes its zoomFormat from its own entry when one exists, else from defaults,
        // and its number is padded to four digits. Example: page 2 has its own png, page 12 falls
        // back to jpg.
        JSONObject pages = new JSONObject("{\"defaults\":{\"zoomFormat\":\"jpg\"},\"2\":{\"zoomFormat\":\"png\"}}");
        BookListing book = new BookListing();
        assertEquals("page0001_i2.jpg", files.getPageFileName(book, 1, pages));
        assertEquals("page0002_i2.png", files.getPageFileName(book, 2, pages));
        assertEquals("page0012_i2.jpg", files.getPageFileName(book, 12, pages));
        assertEquals("page1234_i2.png", files.getPageFileName(book, 1234, new JSONObject("{\"defaults\":{\"zoomFormat\":\"png\"}}")));
    }

    @Test
    public void aBookWithPagesMissingDownloadsAgainAtTheNextStart() throws Exception {
        final BookListing book = Device.addBook(activity, 0);
        final BookFileManager files = new BookFileManager(activity);
        // One page file is deleted, then the application's onCreate is called again to stand for
        // the next start, which must fetch that page back.
        assertTrue(new File(files.getBookDirName(book) + "/pages/page0003_i2.jpg").delete());
        assertFalse(files.bookFullyDownloaded(book));

        Device.app().onCreate();
        Device.runUntil("the missing page", () -> files.bookFullyDownloaded(book));
        assertNotNull(files.getBookPage(book, 3));
    }

    /**
     * Title of the notification posted under this id, or null when none is showing.
     */
    private static String notificationTitle(Context context, int id) {
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return notification == null ? null : shadowOf(notification).getContentTitle().toString();
    }

    @Test
    public void twoBooksQueuedOnTheRunningDownloadServiceBothFinish() throws Exception {
        BookListing first = Device.addBook(activity, 0);
        BookListing second = Device.addBook(activity, 3);
        Device.runUntil("the second book's notification", () -> "Книга Скачана".equals(notificationTitle(activity, 4)));
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        BookPageDownloadIntentService.loadBookPagesAction(activity, first);
        BookPageDownloadIntentService.loadBookPagesAction(activity, second);
        // One service instance receives both start commands, with start ids 1 and 2, and each book
        // must still reach the finished title.
        BookPageDownloadIntentService service = Robolectric.buildService(BookPageDownloadIntentService.class).create().get();
        service.onStartCommand(shadowOf(Device.app()).getNextStartedService(), 0, 1);
        service.onStartCommand(shadowOf(Device.app()).getNextStartedService(), 0, 2);
        Device.runUntil("both finished notifications", () -> "Книга Скачана".equals(notificationTitle(activity, 1))
                && "Книга Скачана".equals(notificationTitle(activity, 4)));
    }

    @Test
    public void aDownloadWhosePagesFailEndsItsNotificationAsIncomplete() throws Exception {
        BookListing book = Device.addBook(activity, 0);
        assertTrue(new File(new BookFileManager(activity).getBookDirName(book) + "/pages/page0003_i2.jpg").delete());
        // With the server stopped, the restart's fetch of the missing page fails; finally restarts
        // the server for the other tests.
        BookServer.stop();
        try {
            Device.app().onCreate();
            Device.runUntil("the incomplete notification", () -> "Книга скачана не полностью".equals(notificationTitle(activity, 1)));
        } finally {
            BookServer.start();
        }
    }
}
