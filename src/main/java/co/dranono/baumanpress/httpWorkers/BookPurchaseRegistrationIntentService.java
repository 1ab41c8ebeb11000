/*
 * Registers a book purchase with the server on the IntentService worker thread and reports the
 * outcome by broadcast. startBookRegistrationAction packs the BookListing into an intent, and
 * onHandleIntent unpacks it for handleActionRegisterPurchase. That method calls the purchase URL
 * and accepts a JSON "status" of "success" or "ignored". On acceptance it loads the book's pref
 * file and stores the book in the local database if it is not there yet. Either
 * SUCCESSFUL_REGISTRATION_ACTION or UNSUCCESSFUL_REGISTRATION_ACTION is then broadcast, carrying
 * the same BookListing.
 */
package co.dranono.baumanpress.httpWorkers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.dranono.baumanpress.helpers.BookLoadHelper;
import co.dranono.baumanpress.helpers.UrlHelper;
import co.dranono.baumanpress.models.BookDbHelper;
import co.dranono.baumanpress.models.BookListing;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class BookPurchaseRegistrationIntentService extends IntentService {
    private static final String ACTION_REGISTER_PURCHASE = "co.dranono.baumanpress.httpWorkers.action.RegisterPurchase";

    public static final String EXTRA_PARAM_BOOK = "co.dranono.baumanpress.httpWorkers.extra.BOOKLISTING";
    /**
     * Receivers filter on these two actions, and both carry the book under EXTRA_PARAM_BOOK.
     */
    public static final String UNSUCCESSFUL_REGISTRATION_ACTION = "co.dranono.baumanpress.httpWorkers.RegistrationFailed";
    public static final String SUCCESSFUL_REGISTRATION_ACTION = "co.dranono.baumanpress.httpWorkers.RegistrationSucceeded";

    /**
     * Starts this service to register the purchase of the given book. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startBookRegistrationAction(Context context, BookListing book) {
        Intent intent = new Intent(context, BookPurchaseRegistrationIntentService.class);
        intent.setAction(ACTION_REGISTER_PURCHASE);
        // The BookListing travels as a Serializable extra, which onHandleIntent reads back with
        // getSerializableExtra.
        intent.putExtra(EXTRA_PARAM_BOOK, book);
        context.startService(intent);
    }

    public BookPurchaseRegistrationIntentService() {
        super("BookPurchaseRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_REGISTER_PURCHASE.equals(action)) {
                final BookListing book = (BookListing) intent.getSerializableExtra(EXTRA_PARAM_BOOK);
                handleActionRegisterPurchase(book);
            }
        }
    }

    private void handleActionRegisterPurchase(BookListing bookListing) {
        String purchaseRegistrationUrl = UrlHelper.getPurchaseUrl(bookListing, this);
        String responseStr;
        // Stays false unless a parsable response has an accepted status. An IOException, a
        // JSONException or any other status value all end in registrationFailed.
        Boolean registrationStatus = false;
        try {
            responseStr = BookLoadHelper.getStringFromApi(purchaseRegistrationUrl, this);
            try {
                JSONObject jsonObject = new JSONObject(responseStr);
                String status = jsonObject.getString("status");
                // Only these two exact, case-sensitive values are accepted.
                if(status.equals("success") || status.equals("ignored")){
                    Log.d("BaumanPress", status);
                    registrationStatus =  true;
                }
            } catch (JSONException e){
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        if(registrationStatus) {
            try {
                // The success broadcast is sent only after the pref file loads. An IOException
                // here broadcasts failure even though the server accepted the purchase.
                BookLoadHelper.loadPrefFile(bookListing, this);
                BookDbHelper helper = new BookDbHelper(this);
                // Checking by bookId first keeps a repeated registration from submitting the same
                // book twice.
                if (helper.getBookWithId(bookListing.bookId) == null) {
                    helper.submitBook(bookListing);
                }
                this.registrationSucceeded(bookListing);
            } catch (IOException e) {
                registrationFailed(bookListing);
            }
        } else {
            registrationFailed(bookListing);
        }

    }

    private void registrationSucceeded(BookListing bookListing){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(SUCCESSFUL_REGISTRATION_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PARAM_BOOK, bookListing);

        sendBroadcast(broadcastIntent);
    }

    private void registrationFailed(BookListing bookListing){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(UNSUCCESSFUL_REGISTRATION_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PARAM_BOOK, bookListing);

        sendBroadcast(broadcastIntent);
    }
}
