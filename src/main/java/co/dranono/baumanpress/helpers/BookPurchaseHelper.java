/*
 * Wraps the in-app billing helper to buy books and report finished purchases to a listener. The
 * constructor starts billing setup asynchronously; its outcome is kept in setUpSuccessful and
 * broadcast with one of two actions so other components can react. buyBook adds the book to
 * processingBooks before launching the purchase flow. processPurchase matches the returned
 * purchase back to that list by SKU to learn which book was bought. ctx must be an Activity, since
 * buyBook casts it.
 */
package co.dranono.baumanpress.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import co.dranono.baumanpress.R;
import co.dranono.baumanpress.models.BookListing;
import co.dranono.iab.util.IabHelper;
import co.dranono.iab.util.IabResult;
import co.dranono.iab.util.Purchase;

import java.util.ArrayList;

public class BookPurchaseHelper {

    /**
     * Sent with CATEGORY_DEFAULT once setup finishes; receivers must filter on these exact action
     * strings.
     */
    public static final String IAP_SETUP_SUCCESSFUL_ACTION = "co.dranono.baumanpress.helpers.IapRegistrationSucceeded";
    public static final String IAP_SETUP_UNSUCCESSFUL_ACTION = "co.dranono.baumanpress.helpers.IapRegistrationFailed";

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    public IabHelper mIabHelper;
    public boolean setUpSuccessful;
    public Context ctx;
    public BookPurchaseHelperListener listener;
    /**
     * Books whose purchase flow has started but not been resolved; processPurchase removes the
     * entry it matches.
     */
    private ArrayList<BookListing> processingBooks;

    public BookPurchaseHelper(Context ctx, BookPurchaseHelperListener listener) {
        this.ctx = ctx;
        this.listener = listener;
        processingBooks = new ArrayList<>();
        setUpIab();
    }

    public void setUpIab() {
        String base64EncodedPublicKey = ctx.getString(R.string.iab_key);

        mIabHelper = new IabHelper(ctx, base64EncodedPublicKey);

        mIabHelper.enableDebugLogging(true, "In-App-Billing");
        // Runs asynchronously, so setUpSuccessful is false until the callback fires.
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    setUpSuccessful = false;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(IAP_SETUP_UNSUCCESSFUL_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    ctx.sendBroadcast(broadcastIntent);
                    Log.d("co.android.baumanPress", "Problem setting up In-app Billing: " + result);
                } else {
                    setUpSuccessful = true;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(IAP_SETUP_SUCCESSFUL_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    ctx.sendBroadcast(broadcastIntent);
                    Log.d("co.android.baumanPress", "Set up billing! " + result);
                }
            }
        });

        // Created here so every purchase flow routes its result to processPurchase.
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                processPurchase(result, purchase);
            }
        };
    }

    public void onDestroy() {
        if (mIabHelper != null) {
            mIabHelper.dispose();
        }
        // After this, buyBook must not be called, because mIabHelper is null.
        mIabHelper = null;
    }

    public void buyBook(BookListing bookListing) {
        processingBooks.add(bookListing);
        String sku = getSKUForBook(bookListing);
        // The book id, cast to int, is passed as the request code, and the SKU is passed twice, as
        // product and as extra data.
        mIabHelper.launchPurchaseFlow((Activity)ctx, sku, (int)bookListing.bookId, mPurchaseFinishedListener, sku);
    }

    public void processPurchase(IabResult result, Purchase purchase) {
        Log.d("co.dranono.baumanpress.shop",result.getMessage());
        Toast toast;
        BookListing bookListing = null;
        // Without a returned purchase, the result can be tied to a book only when exactly one
        // purchase is pending. With two or more pending, none is removed and the error toast is
        // shown.
        if(purchase == null) {
            Log.d("co.dranono.baumanpress.shop","No book in return");
            if(processingBooks.size() == 1) {
                bookListing = processingBooks.get(0);
                processingBooks.remove(0);
            }
        } else {
            String sku = purchase.getSku();
            for (int i = 0; i < processingBooks.size(); i++) {
                if (getSKUForBook(processingBooks.get(i)).equals(sku)) {
                    bookListing = processingBooks.get(i);
                    processingBooks.remove(i);
                }
            }
        }
        if (bookListing != null) {
            // In the billing API, 0 is success and 3 is billing unavailable, which is shown as
            // "book not yet available". Any other code shows a general purchase error.
            if (result.getResponse() == 0 || result.getResponse() == 7) { //7 is item already owned, which also counts as success
                listener.bookBought(bookListing);
            } else if (result.getResponse() == 3) {
                toast = Toast.makeText(ctx, "Книга пока недоступна", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                toast = Toast.makeText(ctx, "Произошла ошибка при покупке", Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            toast = Toast.makeText(ctx, "Произошла ошибка при покупке", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public String getSKUForBook(BookListing bookListing) {

        String appProductPrefix = ctx.getString(R.string.productPrefix);
        // The %d conversion needs an integral bookId. With prefix "abc" and book 42 this gives
        // "co.librarian.abc.42", which processPurchase compares against purchase.getSku().
        String sku = String.format("co.librarian.%s.%d", appProductPrefix, bookListing.bookId );
        return sku;
    }

    /**
     * Called only when the response is 0 or 7 and the book was matched.
     */
    public interface BookPurchaseHelperListener {
        public void bookBought(BookListing bookListing);
    }
}
