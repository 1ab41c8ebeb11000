/*
 * Opens the preview from the card of the shop's book at position 1. It checks that the preview
 * shows the first pages and that paging past them brings a toast instead of a page.
 */
package co.dranono.baumanpress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import co.dranono.baumanpress.util.PreviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    @Test
    public void thePreviewShowsAPricedBooksFirstPagesOnly() throws Exception {
        BookCardActivity card = Device.openCard(Device.launchToShop(), 1);
        card.findViewById(R.id.preview).performClick();
        // Robolectric only records the intent the preview button starts, so the preview activity
        // is built and set up from it by hand.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        final ImageView page = preview.findViewById(R.id.page);
        Device.runUntil("the first page", () -> page.getDrawable() != null);
        // The counter's total of 5 is the book's page count, more than BookServer.PREVIEW_PAGES,
        // which is 2.
        assertEquals("1 / 5", ((TextView) preview.findViewById(R.id.page_number)).getText().toString());

        preview.findViewById(R.id.next).performClick();
        Device.runUntil("the second page", () -> page.getDrawable() != null);
        preview.findViewById(R.id.next).performClick();
        // Page three lies past PREVIEW_PAGES, which BookServer refuses with 403 on its pget path,
        // so a toast is expected instead of a page.
        Device.runUntil("the end of the preview", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Эта страница не входит в предпросмотр", ShadowToast.getTextOfLatestToast());
    }
}
