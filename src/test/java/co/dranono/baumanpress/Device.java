package co.dranono.baumanpress;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import co.dranono.baumanpress.helpers.BookFileManager;
import co.dranono.baumanpress.models.BookDbHelper;
import co.dranono.baumanpress.models.BookListing;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import bookserver.BookServer;

/**
 * Plays the device's part under Robolectric, and nothing more: the device's id, the book server on
 * this machine, the launcher starting the app, the main looper's posted work and the services that
 * the app started.
 */
public final class Device {
    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the device has before the app's screens open: its id and the book server. */
    public static void setUp() throws Exception {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-under-test");
        BookServer.start();
    }

    public static SharedPreferences preferences() {
        return app().getSharedPreferences(app().getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
    }

    public static boolean hasAuthorization() {
        return preferences().contains(app().getString(R.string.sp_authorization_key));
    }

    public static String authorization() {
        return preferences().getString(app().getString(R.string.sp_authorization_key), "");
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launch).setup();
    }

    /** Launches the app and waits until the shop lists the server's books. */
    public static BooksActivity launchToShop() throws Exception {
        final BooksActivity activity = (BooksActivity) launch().get();
        runUntil("the shop's books", () -> {
            ListView shop = list(activity, BookShopListFragment.class);
            return shop != null && shop.getAdapter() != null;
        });
        return activity;
    }

    /** The list of the tab that the given fragment shows, or null before the tabs are built. */
    public static ListView list(FragmentActivity activity, Class<? extends Fragment> tab) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment) && fragment.getView() != null) {
                return fragment.getView().findViewById(android.R.id.list);
            }
        }
        return null;
    }

    /** Taps the shop's cell at this position: the book's card opens, for a result. */
    public static BookCardActivity openCard(BooksActivity activity, int position) {
        ListView shop = list(activity, BookShopListFragment.class);
        shop.performItemClick(shop.getAdapter().getView(position, null, shop), position, position);
        return Robolectric.buildActivity(BookCardActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** Taps the card's buy or add button and hands its result back to the shop. */
    public static void buyOrAdd(BooksActivity activity, BookCardActivity card) {
        card.findViewById(R.id.purchase).performClick();
        shadowOf(activity).receiveResult(card.getIntent(), shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
    }

    /** Adds the free book at this position of the shop and waits until all its pages are on disk. */
    public static BookListing addBook(BooksActivity activity, int position) throws Exception {
        buyOrAdd(activity, openCard(activity, position));
        final BookListing book = (BookListing) list(activity, BookShopListFragment.class).getAdapter().getItem(position);
        runUntil("the book's pages", () -> new BookDbHelper(app()).getBookWithId(book.bookId) != null
                && new BookFileManager(app()).bookFullyDownloaded(book));
        return book;
    }

    /** Runs posted work and started services until the condition holds, or fails after 20 s. */
    public static void runUntil(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The clock runs as the device's would, so delayed work falls due too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            runStartedServices();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }
}
