/*
 * Exercises the my-books tab of the main activity: listing books stored through Device.addBook,
 * opening one in the reader, deleting a selection through the list's action mode, keeping the list
 * across a rebuilt view, and the info dialog. Each test starts from Device.setUp and an activity
 * already launched to the shop, with myBooks holding the tab's list view.
 */
package co.dranono.baumanpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import co.dranono.baumanpress.helpers.BookFileManager;
import co.dranono.baumanpress.httpWorkers.BookPurchaseRegistrationIntentService;
import co.dranono.baumanpress.models.BookDbHelper;
import co.dranono.baumanpress.models.BookListing;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MyBooksTest {
    private BooksActivity activity;
    private ListView myBooks;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        activity = Device.launchToShop();
        myBooks = Device.list(activity, MyBooksFragment.class);
    }

    /**
     * Builds a fresh row with no view to reuse, so titles can be read even for rows that are not
     * laid out.
     */
    private String title(int position) {
        return ((TextView) myBooks.getAdapter().getView(position, null, myBooks).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void myBooksListsTheStoredBooksNewestFirstAndATapOpensTheReader() throws Exception {
        Device.addBook(activity, 0);
        Device.addBook(activity, 3);
        // Rows are expected newest first: the book added second is row 0 and the one added first
        // is row 1.
        assertEquals(2, myBooks.getAdapter().getCount());
        assertEquals("Сборник задач по физике", title(0));
        assertEquals("Основы программирования", title(1));

        // Clicking row 1, the book added first, starts the reader; Robolectric records the intent
        // instead of starting it, and the book in its "book" extra is expected to have bookId 1.
        myBooks.performItemClick(myBooks.getAdapter().getView(1, null, myBooks), 1, 1);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, ((BookListing) reader.getSerializableExtra("book")).bookId);
    }

    @Test
    public void selectingBooksAndDeletingRemovesTheirRowsAndFolders() throws Exception {
        BookListing first = Device.addBook(activity, 0);
        BookListing second = Device.addBook(activity, 3);
        // Checking items on a list in modal multiple-choice mode starts the contextual action mode
        // that carries the delete item.
        myBooks.setItemChecked(0, true);
        myBooks.setItemChecked(1, true);
        // AbsListView has no public getter for its action mode, so its private field is read by
        // reflection; the field name comes from the framework's list code that Robolectric runs.
        Field modeField = AbsListView.class.getDeclaredField("mChoiceActionMode");
        modeField.setAccessible(true);
        ActionMode mode = (ActionMode) modeField.get(myBooks);
        // performIdentifierAction returns true only when an item with that id was found and
        // performed.
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_delete, 0));

        assertEquals(0, myBooks.getAdapter().getCount());
        // With no books left, getAllBooks is expected to give null rather than an empty list.
        assertNull(new BookDbHelper(activity).getAllBooks());
        BookFileManager files = new BookFileManager(activity);
        assertFalse(new File(files.getBookDirName(first)).exists());
        assertFalse(new File(files.getBookDirName(second)).exists());
    }

    @Test
    public void aRegistrationEndingWhileMyBooksHasNoViewIsShownOnceTheViewIsBack() throws Exception {
        Device.addBook(activity, 0);
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment tab = null;
        // The last MyBooksFragment among the activity's fragments is kept; the test expects
        // exactly one.
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment instanceof MyBooksFragment) {
                tab = fragment;
            }
        }
        // Detaching destroys the tab's view but keeps the fragment, so the broadcast below arrives
        // while the fragment has no view.
        fragments.beginTransaction().detach(tab).commitNow();
        // The intent carries CATEGORY_DEFAULT besides the action; an intent filter matches only
        // when it lists every category the intent carries.
        activity.sendBroadcast(new Intent(BookPurchaseRegistrationIntentService.UNSUCCESSFUL_REGISTRATION_ACTION).addCategory(Intent.CATEGORY_DEFAULT));
        // Idling the main looper delivers the queued broadcast before the fragment is attached
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        fragments.beginTransaction().attach(tab).commitNow();
        // The list is looked up anew because attaching built a new view, and the stored book must
        // still be its one row.
        assertEquals(1, Device.list(activity, MyBooksFragment.class).getAdapter().getCount());
    }

    @Test
    public void theInfoDialogShowsTheAppAndItsVersion() throws Exception {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The info item is expected only in the my-books tab's menu, so the wait lets the toolbar
        // menu follow the switch to page 1.
        Device.runUntil("the my-books menu", () -> toolbar.getMenu().findItem(R.id.info) != null);
        toolbar.getMenu().performIdentifierAction(R.id.info, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Информация", dialog.getTitleView().getText().toString());
        // The dialog's custom view is a single TextView whose text must carry the build's version
        // name.
        assertTrue(((TextView) dialog.getCustomView()).getText().toString().contains(BuildConfig.VERSION_NAME));
    }
}
