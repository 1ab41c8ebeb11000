/*
 * Runs one of three registration requests as an AsyncTask. A static factory builds the address
 * with UrlHelper from the device's ANDROID_ID and the user's input, and tags the task with which
 * call it is. doInBackground fetches the response body. onPostExecute parses status, authorization
 * and message, then picks the listener callback that fits the call and its outcome.
 */
package co.dranono.baumanpress.httpWorkers;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import co.dranono.baumanpress.helpers.BookLoadHelper;
import co.dranono.baumanpress.helpers.UrlHelper;
import co.dranono.baumanpress.listeners.RegistrationListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes one registration call in the background, then tells the listener its outcome on the UI
 * thread: the key on success, otherwise the server's message or the failure text.
 */
public class RegistrationWorker extends AsyncTask<String, String, String> {
	/**
	 * Only REGISTER_DEVICE and REQUEST_UNLOCK_CODE are tested by name in onPostExecute, so
	 * SUBMIT_UNLOCK_CODE ends up in the final branch.
	 */
	private static final int REGISTER_DEVICE = 0;
	private static final int REQUEST_UNLOCK_CODE = 1;
	private static final int SUBMIT_UNLOCK_CODE = 2;

	Context ctx;
	RegistrationListener listener;
	int call;

	private RegistrationWorker(Context ctx, RegistrationListener listener, int call) {
		this.ctx = ctx;
		this.listener = listener;
		this.call = call;
	}

	public static void registerPaidApplication(Context ctx, RegistrationListener listener) {
		new RegistrationWorker(ctx, listener, REGISTER_DEVICE).execute(
				UrlHelper.getRegisterDeviceUrl(getDeviceId(ctx), ctx));
	}

	public static void requestUnlockCode(Context ctx, String email, RegistrationListener listener) {
		new RegistrationWorker(ctx, listener, REQUEST_UNLOCK_CODE).execute(
				UrlHelper.getRequestUnlockCodeUrl(getDeviceId(ctx), email, ctx));
	}

	public static void submitUnlockCode(Context ctx, String email, String code, RegistrationListener listener) {
		new RegistrationWorker(ctx, listener, SUBMIT_UNLOCK_CODE).execute(
				UrlHelper.getSubmitUnlockCodeUrl(email, code, ctx));
	}

	/**
	 * Sent with device registration and code requests, but not with code submission.
	 */
	private static String getDeviceId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			return BookLoadHelper.getStringFromApi(urls[0], ctx);
		} catch (IOException e) {
			// As in BookListGetter, the failure text becomes the result and fails to parse below.
			return e.toString();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// These defaults stand when parsing fails: no success, no key, and the raw response or
		// exception text as the message.
		boolean success = false;
		String message = result;
		String key = null;
		try {
			JSONObject json = new JSONObject(result);
			// A missing status throws before the key and message are read, so the message stays
			// the raw text.
			success = json.getString("status").equals("success");
			key = json.optString("authorization", null);
			message = json.optString("message", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Example: a code submission answered with {"status":"success"} but no authorization has a
		// null key, so it skips registered and ends in unlockCodeUnsuccessful with the raw
		// response as the message.
		if (call == REQUEST_UNLOCK_CODE) {
			if (success) {
				listener.emailSubmitSuccessful();
			} else {
				listener.emailSubmitUnsuccessful(message);
			}
		} else if (success && key != null) {
			listener.registered(key);
		} else if (call == REGISTER_DEVICE) {
			listener.failedToRegister(message);
		} else {
			listener.unlockCodeUnsuccessful(message);
		}
	}
}
