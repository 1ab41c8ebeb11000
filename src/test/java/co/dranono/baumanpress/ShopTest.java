/*
 * Covers the shop tab of the main activity against the local book server. It checks the cells
 * built from the server's four books, recovery through the reload button after the server was
 * down, and narrowing by typed text. It also checks the filter dialog's defaults and each kind of
 * filter in it. openShop launches to the shop and keeps its list; the other helpers type into the
 * toolbar search, open the filter dialog, find views in it and confirm it, reading the list's
 * count afterwards.
 */
package co.dranono.baumanpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import bookserver.BookServer;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private BooksActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    private void openShop() throws Exception {
        activity = Device.launchToShop();
        list = Device.list(activity, BookShopListFragment.class);
    }

    private String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    @Test
    public void theShopShowsTheServersBooksInCells() throws Exception {
        openShop();
        assertEquals(4, list.getAdapter().getCount());
        // Cells are built with no view to reuse; position 1 is the priced book, and position 0 has
        // no price, so its price text is empty.
        View priced = list.getAdapter().getView(1, null, list);
        assertEquals("Теоретическая механика", text(priced, R.id.title));
        assertEquals("Петров П. П.", text(priced, R.id.authors));
        assertEquals("Учебное пособие", text(priced, R.id.type));
        // The price text must equal the activity's own formatting of 150 and begin with the
        // number.
        assertEquals(BooksActivity.getPriceString(150), text(priced, R.id.price));
        assertTrue(text(priced, R.id.price).startsWith("150"));
        assertEquals("", text(list.getAdapter().getView(0, null, list), R.id.price));
        // The cover is read from a child the list has laid out rather than from a fresh cell,
        // since the image arrives later into that view.
        final ImageView cover = list.getChildAt(0).findViewById(R.id.cover);
        Device.runUntil("a cover", () -> cover.getDrawable() != null);
    }

    @Test
    public void withTheServerDownTheReloadButtonBringsTheListOnceItIsBack() throws Exception {
        // The shop is opened first while the server runs, so the relaunch below, made with it
        // down, is not a first start.
        openShop();
        BookServer.stop();
        try {
            activity = (BooksActivity) Device.launch().get();
            // The list is looked up again on every check rather than kept, since the relaunched
            // activity has its own.
            Device.runUntil("the shop", () -> Device.list(activity, BookShopListFragment.class) != null);
            // The reload button is found through the list's parent view, next to the list.
            final Button reload = ((View) Device.list(activity, BookShopListFragment.class).getParent()).findViewById(R.id.reload);
            Device.runUntil("the reload button", () -> reload.getVisibility() == View.VISIBLE);
            // With the server down the list is expected to get no adapter at all, not an empty
            // one.
            assertEquals(null, Device.list(activity, BookShopListFragment.class).getAdapter());
            BookServer.start();
            reload.performClick();
            Device.runUntil("the books", () -> Device.list(activity, BookShopListFragment.class).getAdapter() != null);
            assertEquals(4, Device.list(activity, BookShopListFragment.class).getAdapter().getCount());
        } finally {
            // start does nothing while the server runs, so this only matters when the test failed
            // while the server was down.
            BookServer.start();
        }
    }

    private void search(String text) {
        // setQuery with submit false only changes the text, so the list must narrow from the text
        // change alone.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(text, false);
    }

    @Test
    public void typedTextNarrowsTheList() throws Exception {
        openShop();
        search("механ");
        // Each change of text narrows the list again, and an empty query brings back all four
        // books.
        assertEquals(2, list.getAdapter().getCount());
        search("иванов");
        assertEquals(1, list.getAdapter().getCount());
        search("");
        assertEquals(4, list.getAdapter().getCount());
    }

    /** Opens the filter dialog and returns the views it shows, in order. */
    private MaterialDialog openFilters() throws Exception {
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The filter item is expected to stay disabled until the filters are ready, so the wait
        // holds until it is enabled.
        Device.runUntil("the filters", () -> toolbar.getMenu().findItem(R.id.filter).isEnabled());
        toolbar.getMenu().performIdentifierAction(R.id.filter, 0);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A matching view is returned without searching inside it; otherwise children are visited
        // depth first, which keeps the dialog's order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static CheckBox checkBox(MaterialDialog dialog, String text) {
        for (CheckBox checkBox : views(dialog.getCustomView(), CheckBox.class)) {
            if (checkBox.getText().toString().equals(text)) {
                return checkBox;
            }
        }
        // A missing checkbox fails the test at once, with its text in the message.
        throw new AssertionError("No checkbox " + text);
    }

    private int confirm(MaterialDialog dialog) {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Reads the count after the positive button has applied the dialog's choices.
        return list.getAdapter().getCount();
    }

    @Test
    public void theFilterDialogShowsTheServersFiltersAndKeepsEveryBookUntouched() throws Exception {
        openShop();
        MaterialDialog dialog = openFilters();
        assertTrue(checkBox(dialog, "Название").isChecked());
        assertTrue(checkBox(dialog, "Аннотация").isChecked());
        Spinner type = views(dialog.getCustomView(), Spinner.class).get(0);
        assertEquals(4, type.getAdapter().getCount());
        // The type spinner holds four entries, and its empty entry is selected by default.
        assertEquals("", type.getSelectedItem());
        assertTrue(!checkBox(dialog, "Физика").isChecked());
        List<NumberPicker> range = views(dialog.getCustomView(), NumberPicker.class);
        // The year pickers start at 2005 and 2020; with every default kept, all four books remain.
        assertEquals(2005, range.get(0).getValue());
        assertEquals(2020, range.get(1).getValue());
        assertEquals(4, confirm(dialog));
    }

    @Test
    public void untickingASearchFieldNarrowsTheTextSearch() throws Exception {
        openShop();
        search("механ");
        MaterialDialog dialog = openFilters();
        // With the title field unticked, the text is searched in the annotation only, so one book
        // still matches.
        checkBox(dialog, "Название").setChecked(false);
        assertEquals(1, confirm(dialog));
        assertEquals("Сборник задач по физике", text(list.getAdapter().getView(0, null, list), R.id.title));
        // The dialog's choice of fields stays in force for later typing; with titles excluded,
        // this text is expected to match no book.
        search("теорет");
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void choosingATypeNarrowsTheList() throws Exception {
        openShop();
        MaterialDialog dialog = openFilters();
        // Choosing entry 3 of the type spinner keeps one book.
        views(dialog.getCustomView(), Spinner.class).get(0).setSelection(3);
        assertEquals(1, confirm(dialog));
    }

    @Test
    public void aMultiplePickerKeepsBooksOfAnyChosenValue() throws Exception {
        openShop();
        MaterialDialog dialog = openFilters();
        // Ticking two values of one picker keeps the books with either value, two here.
        checkBox(dialog, "Математика").setChecked(true);
        checkBox(dialog, "Физика").setChecked(true);
        assertEquals(2, confirm(dialog));
    }

    @Test
    public void narrowingTheRangeNarrowsTheListWithBothBoundsKept() throws Exception {
        openShop();
        MaterialDialog dialog = openFilters();
        List<NumberPicker> range = views(dialog.getCustomView(), NumberPicker.class);
        // The bounds are set reversed, 2015 to 2012. Both years still act as a range that keeps
        // two books, and the reopened dialog shows them in order, 2012 then 2015.
        range.get(0).setValue(2015);
        range.get(1).setValue(2012);
        assertEquals(2, confirm(dialog));

        range = views(openFilters().getCustomView(), NumberPicker.class);
        assertEquals(2012, range.get(0).getValue());
        assertEquals(2015, range.get(1).getValue());
    }
}
