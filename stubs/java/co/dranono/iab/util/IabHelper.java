package co.dranono.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the store's in-app billing service, which cannot be had here. Set-up succeeds, and
 * every purchase answers unpaid: a failed result and no Purchase. Only a test's own call to
 * {@link #setAnswersPaidForTests} makes it answer paid, with a Purchase for the asked SKU.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static boolean answersPaid;

    private boolean debugLogging;
    private String debugTag = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public static void setAnswersPaidForTests(boolean paid) {
        answersPaid = paid;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLogging = enable;
        debugTag = tag;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (debugLogging) {
            Log.d(debugTag, "Purchase asked for " + sku);
        }
        if (answersPaid) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing is not available"), null);
        }
    }

    /**
     * The purchase flow answers at once and starts no activity, so no result is ever this
     * helper's own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
