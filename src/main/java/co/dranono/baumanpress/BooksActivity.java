/*
 * Hosts the two-page book library (shop list and the user's own books), makes sure the app holds
 * an authorization key before showing them, and drives a book from selection through purchase to
 * download. Without a stored key, onCreate starts registration, and the pager is built only after
 * registered() or a RESULT_OK from RegistrationActivity. A chosen shop book returns through
 * onActivityResult and is either bought through BookPurchaseHelper or passed straight to
 * bookBought. bookBought starts the registration service, and the receiver, on its success
 * broadcast, starts the page download. The receiver is registered in onCreate and released in
 * onDestroy.
 */
package co.dranono.baumanpress;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import co.dranono.baumanpress.helpers.BookPurchaseHelper;
import co.dranono.baumanpress.httpWorkers.BookPageDownloadIntentService;
import co.dranono.baumanpress.httpWorkers.BookPurchaseRegistrationIntentService;
import co.dranono.baumanpress.httpWorkers.RegistrationWorker;
import co.dranono.baumanpress.listeners.RegistrationListener;
import co.dranono.baumanpress.models.BookListing;

import com.splunk.mint.Mint;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class BooksActivity extends AppCompatActivity implements BookShopListFragment.OnBookShopFragmentInteractionListener, MyBooksFragment.OnMyBooksInteractionListener, RegistrationListener, BookPurchaseHelper.BookPurchaseHelperListener {
    /**
     * Extra key shared by this activity, BookCardActivity's caller side, ReaderActivity and
     * DrawerFragment to pass a serialized BookListing.
     */
    public static final String BOOK_EXTRA = "book";
    /**
     * Broadcast sent by bookBought so that other components learn a purchase registration has
     * begun; it carries the book under BOOK_EXTRA.
     */
    public static final String START_REGISTERING_PURCHASE_ACTION = "co.dranono.baumanpress.start_registering_purchase_action";
    /**
     * Request codes that let onActivityResult tell a RegistrationActivity result (90) from a
     * BookCardActivity result (91).
     */
    private static final int registrationIntentId = 90;
    private static final int cardActivityIntentId = 91;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    BookPurchaseHelper bookPurchaseHelper;
    /**
     * Read from a string resource in onCreate; when false, no BookPurchaseHelper is created and
     * every book goes straight to bookBought.
     */
    private boolean paid;
    private MyReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Colored status bar
            Window window = getWindow();
            // setStatusBarColor takes effect only when the window draws system bar backgrounds and
            // the status bar is not translucent, so both flags are set before the colour.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.primary_dark));
        }
        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

        String applicationId = BuildConfig.APPLICATION_ID;
        paid = getString(R.string.paid).equals("true");
        // True only for the application id ending in ".student"; with the BuildConfig shown it is
        // false, so a missing key leads to registerPaidApplication rather than
        // RegistrationActivity.
        Boolean baumanreg = applicationId.equals("co.dranono.baumanpress.student");

        IntentFilter filter = new IntentFilter();
        filter.addAction(BookPurchaseRegistrationIntentService.SUCCESSFUL_REGISTRATION_ACTION);
        filter.addAction(BookPurchaseRegistrationIntentService.UNSUCCESSFUL_REGISTRATION_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new MyReceiver();
        // Registered before the authorization branch so that onDestroy's unregisterReceiver always
        // has a matching registration, whichever branch runs.
        registerReceiver(receiver, filter);
        setContentView(R.layout.activity_books);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Книги");
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preference_name), MODE_PRIVATE);
        // Until a key exists, loadCompletely has not run, so mViewPager and bookPurchaseHelper
        // stay null and bookBought must not be reached.
        if( !sharedPreferences.contains(getString(R.string.sp_authorization_key))) {
            if (!baumanreg) {
                registerPaidApplication();
            }else {
                Intent registrationIntent = new Intent(this, RegistrationActivity.class);
                startActivityForResult(registrationIntent, registrationIntentId);
            }
        }else{
            loadCompletely();
        }

    }

    /**
     * Builds the pager and, for paid builds, the purchase helper; called from onCreate,
     * registered() and a successful registration result, once authorization is in place.
     */
    public void loadCompletely() {

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        if (paid) {
            bookPurchaseHelper = new BookPurchaseHelper(this, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        // The helper exists only if paid is true and loadCompletely has run, so both are checked
        // before releasing it.
        if (paid && bookPurchaseHelper != null) {
            bookPurchaseHelper.onDestroy();
        }
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void bookListItemSelected(BookListing bookListing) {
            Intent descendantIntent = new Intent(this, BookCardActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putSerializable(BOOK_EXTRA, bookListing);
            descendantIntent.putExtras(mBundle);
            startActivityForResult(descendantIntent, cardActivityIntentId);
    }

    @Override
    public void onFragmentInteraction(String id) {

    }

    @Override
    public void bookChosen(BookListing book) {
        Intent readerIntent = new Intent(this, ReaderActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable(BOOK_EXTRA, book);
        readerIntent.putExtras(mBundle);
        startActivity(readerIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The purchase helper first gets a chance to consume billing results; the request code
        // checks below run either way.
        if (bookPurchaseHelper!= null && bookPurchaseHelper.mIabHelper.handleActivityResult(requestCode,
                resultCode, data)) {

        }
        if (requestCode == cardActivityIntentId) {
            if (resultCode == RESULT_OK) {
                BookListing bookListing = (BookListing) data.getSerializableExtra(BookCardActivity.EXTRA_BOOK);
                // A paid build with a price above zero goes through in-app purchase; for example a
                // price of 0, or any price in an unpaid build, skips billing and registers the
                // book at once.
                if (paid && bookListing.price > 0) {
                    bookPurchaseHelper.buyBook(bookListing);
                } else {
                    bookBought(bookListing);
                }
            }
        } else if (requestCode == registrationIntentId) {
            if (resultCode == RESULT_OK) {
                loadCompletely();
            }
        }

    }

    @Override
    public void bookBought(BookListing bookListing) {
        // Starts server-side registration of the purchase, then switches the pager to position 1,
        // the MyBooksFragment page, and announces the start by broadcast; requires mViewPager to
        // be set.
        BookPurchaseRegistrationIntentService.startBookRegistrationAction(this, bookListing);
        mViewPager.setCurrentItem(1);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(START_REGISTERING_PURCHASE_ACTION);
        broadcastIntent.putExtra(BOOK_EXTRA, bookListing);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Called by MyReceiver on a successful registration broadcast: clears loadingBook on the
     * fragment that getItem(1) returns, then starts downloading the book's pages.
     */
    protected void bookPurchaseRegistered(BookListing bookListing) {
        if (mSectionsPagerAdapter != null && mSectionsPagerAdapter.getItem(1) != null)
            ((MyBooksFragment) mSectionsPagerAdapter.getItem(1)).loadingBook = null;
        BookPageDownloadIntentService.loadBookPagesAction(this, bookListing);
    }

    public void registerPaidApplication() {

        // This activity is passed as the listener, so the worker reports back through registered
        // or failedToRegister.
        RegistrationWorker.registerPaidApplication(this, this);

    }

    @Override
    public void registered(String authorization){
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preference_name), MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();
        // apply() updates the in-memory preferences at once, so a later contains check in onCreate
        // sees the key even before the disk write ends.
        sharedPreferenceEditor.putString(getString(R.string.sp_authorization_key), authorization);
        sharedPreferenceEditor.apply();
        loadCompletely();
    }

    @Override
    public void failedToRegister(String message){
        // Offers a retry, which calls registerPaidApplication again and can bring this dialog back
        // on another failure, or an exit that finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle("Нет связи с сервером")
                .setMessage("Попробовать еще раз?")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        registerPaidApplication();
                    }
                })
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void emailSubmitSuccessful() {
        //Заглушка
    }

    @Override
    public void emailSubmitUnsuccessful(String message) {
        //Заглушка

    }

    @Override
    public void unlockCodeUnsuccessful(String message) {
        //Заглушка

    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 and 1 map to the shop and the user's books; any other position yields
            // null, which getCount's limit of 2 keeps from being asked for.
            Fragment fragment = null;
            switch (position) {
                case 0: {
                    fragment = BookShopListFragment.newInstance();
                    break;
                }
                case 1:
                    fragment = MyBooksFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the default locale; positions outside 0 and 1 give a
            // null title.
            Locale l = Locale.getDefault();
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.title_section1).toUpperCase(l);
                    break;
                case 1:
                    title = getString(R.string.title_section2).toUpperCase(l);
                    break;
            }
            return title;
        }
    }

    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the successful action leads to further work; an unsuccessful registration
            // broadcast matches the filter but takes no action here.
            if (intent.getAction().equals(BookPurchaseRegistrationIntentService.SUCCESSFUL_REGISTRATION_ACTION)){
                BookListing bookListing = (BookListing) intent.getSerializableExtra(BookPurchaseRegistrationIntentService.EXTRA_PARAM_BOOK);
                bookPurchaseRegistered(bookListing);
            }else{
              if (intent.getAction().equals(BookPurchaseRegistrationIntentService.UNSUCCESSFUL_REGISTRATION_ACTION)){

              }
            }
        }
    }

    /**
     * Formats a whole-rouble price with Russian locale rules and the RUB currency; with fraction
     * digits capped at 0, a price of 1500 prints with the locale's grouping and rouble sign and no
     * kopecks.
     */
    public static String getPriceString(int price){
        NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("ru"));
        Currency currency = Currency.getInstance("RUB");
        nf.setCurrency(currency);
        nf.setMaximumFractionDigits(0);
        return nf.format(price);
    }
}
