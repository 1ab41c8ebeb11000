/*
 * Tests the reader on the book that setUp stores, opened by tapping it in my books. It covers
 * paging, jumping through the contents drawer, leaving for the library and reopening at the page
 * read, and showing a page that downloads while the reader is open. The helpers read the page
 * counter, tell whether a page image is shown, and find the clickable view that holds a given
 * text.
 */
package co.dranono.baumanpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.dranono.baumanpress.helpers.BookFileManager;
import co.dranono.baumanpress.httpWorkers.BookPageDownloadIntentService;
import co.dranono.baumanpress.models.BookListing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private BooksActivity activity;
    private BookListing book;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        activity = Device.launchToShop();
        book = Device.addBook(activity, 0);
    }

    /** Taps the book in my books and opens the reader that the tap starts. */
    private ActivityController<ReaderActivity> openReader() {
        ListView myBooks = Device.list(activity, MyBooksFragment.class);
        myBooks.performItemClick(myBooks.getAdapter().getView(0, null, myBooks), 0, 0);
        // Robolectric records the reader's intent rather than starting it, so the reader is built
        // and set up from that intent. The controller is returned so a test can drive the rest of
        // the reader's lifecycle.
        return Robolectric.buildActivity(ReaderActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    private static String pageNumber(ReaderActivity reader) {
        return ((TextView) reader.findViewById(R.id.page_number)).getText().toString();
    }

    private static boolean showsAPage(ImageView page) {
        // Assumes the page view always holds a BitmapDrawable. A page not on disk is expected to
        // show as one without a bitmap; any other drawable, or none, would throw here.
        return ((BitmapDrawable) page.getDrawable()).getBitmap() != null;
    }

    private static View clickable(View root, String text) {
        // Matches the whole text exactly, then climbs from the text to the nearest ancestor with a
        // click listener, since an entry may take taps on a container rather than on the text
        // itself.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            View view = root;
            // The climb has no stop of its own, so the text must sit inside some view with a click
            // listener.
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view;
        }
        // Children are searched depth first in layout order, so the first matching text wins; null
        // means no such text exists anywhere under root.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = clickable(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theReaderShowsThePagesAndTheContentsJumpToAPage() throws Exception {
        ReaderActivity reader = openReader().get();
        assertTrue(showsAPage(reader.findViewById(R.id.page)));
        assertEquals("1 / 4", pageNumber(reader));
        reader.findViewById(R.id.next).performClick();
        assertEquals("2 / 4", pageNumber(reader));

        View drawer = reader.findViewById(R.id.drawer);
        // A section's entry is not in the drawer until its chapter has been tapped, so looking it
        // up first finds nothing.
        assertNull(clickable(drawer, "Примеры"));
        // Tapping a chapter makes its sections findable; the counter stays at 2 / 4 after this
        // tap.
        clickable(drawer, "Глава 2").performClick();
        assertEquals("2 / 4", pageNumber(reader));
        clickable(drawer, "Примеры").performClick();
        assertEquals("4 / 4", pageNumber(reader));
        clickable(drawer, "Глава 1").performClick();
        // The other chapter is opened the same way before its section is tapped, which jumps to 2
        // / 4.
        clickable(drawer, "Основные понятия").performClick();
        assertEquals("2 / 4", pageNumber(reader));
    }

    @Test
    public void backReturnsToTheLibraryAndTheBookOpensAtThePageRead() throws Exception {
        ActivityController<ReaderActivity> controller = openReader();
        ReaderActivity reader = controller.get();
        // showPage(3) is expected to leave the counter at 3 / 4, which is the value checked after
        // reopening.
        reader.showPage(3);
        // The library entry starts the main activity and finishes the reader.
        clickable(reader.findViewById(R.id.drawer), "В библиотеку").performClick();
        Intent library = shadowOf(reader).getNextStartedActivity();
        assertEquals(BooksActivity.class.getName(), library.getComponent().getClassName());
        assertTrue(reader.isFinishing());
        // Under Robolectric, finish() alone does not move the reader's lifecycle on, so the
        // controller takes it through pause, stop and destroy before the book is opened again.
        controller.pause().stop().destroy();

        assertEquals("3 / 4", pageNumber(openReader().get()));
    }

    @Test
    public void pagesThatArriveWhileTheReaderIsOpenAppear() throws Exception {
        BookFileManager files = new BookFileManager(activity);
        // The first page's file is removed, and assertTrue guards that it existed, so the reader
        // opens with nothing to show for page one.
        assertTrue(new File(files.getBookDirName(book) + "/pages/page0001_i2.jpg").delete());
        final ImageView page = openReader().get().findViewById(R.id.page);
        assertFalse(showsAPage(page));

        // Starts the page download for the book while the reader is open; the wait ends once the
        // downloaded page reaches the page view.
        BookPageDownloadIntentService.loadBookPagesAction(activity, book);
        Device.runUntil("the arriving page", () -> showsAPage(page));
    }
}
