/*
 * Checks the app's first start against the local book server. With the server up, the launch
 * registers the device and shows two tabs. With it down, a retry dialog appears: its positive
 * button registers once the server is back, and its negative button finishes the activity. Two
 * tests stop the server, so the @After method starts it again for whatever test runs next;
 * BookServer.start does nothing when the server already runs.
 */
package co.dranono.baumanpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import bookserver.BookServer;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    @After
    public void serverUp() throws Exception {
        BookServer.start();
    }

    @Test
    public void firstStartRegistersTheDeviceAndOpensBothTabs() throws Exception {
        BooksActivity activity = (BooksActivity) Device.launch().get();
        final ViewPager pager = activity.findViewById(R.id.pager);
        // An adapter on the pager is taken as the sign that the tabs are built, so the assertions
        // below read it only after that.
        Device.runUntil("the tabs", () -> pager.getAdapter() != null);

        // A non-empty stored key is what marks the device as registered.
        assertTrue(Device.authorization().length() > 0);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("МАГАЗИН", pager.getAdapter().getPageTitle(0));
        assertEquals("МОИ КНИГИ", pager.getAdapter().getPageTitle(1));
    }

    @Test
    public void withoutTheServerTheRetryDialogShowsAndItsRetryRegisters() throws Exception {
        BookServer.stop();
        BooksActivity activity = (BooksActivity) Device.launch().get();
        Device.runUntil("the retry dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Нет связи с сервером",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // While the server is down no key gets stored, so the later check shows the retry is what
        // registered.
        assertFalse(Device.hasAuthorization());

        // The server is started before the tap so that the retried registration can reach it.
        BookServer.start();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final ViewPager pager = activity.findViewById(R.id.pager);
        Device.runUntil("the tabs", () -> pager.getAdapter() != null);
        assertTrue(Device.hasAuthorization());
    }

    @Test
    public void theRetryDialogsExitClosesTheApp() throws Exception {
        BookServer.stop();
        BooksActivity activity = (BooksActivity) Device.launch().get();
        Device.runUntil("the retry dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // isFinishing turns true once finish has been called on the activity; no key is stored on
        // this path.
        Device.runUntil("the app to close", activity::isFinishing);
        assertFalse(Device.hasAuthorization());
    }
}
