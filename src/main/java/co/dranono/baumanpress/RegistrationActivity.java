/*
 * Registers by e-mail in two steps. The first button asks RegistrationWorker to mail an unlock
 * code, and on success the code field and submit button are made visible. The second button sends
 * the address and the code. The worker answers through the RegistrationListener callbacks on the
 * UI thread. registered stores the authorization string in shared preferences, and failures of
 * either step appear as long toasts.
 */
package co.dranono.baumanpress;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import co.dranono.baumanpress.httpWorkers.RegistrationWorker;
import co.dranono.baumanpress.listeners.RegistrationListener;

/**
 * Registration by e-mail: the server mails an unlock code to the address, and the code brings the
 * key. Ends with RESULT_OK once the key is stored.
 */
public class RegistrationActivity extends AppCompatActivity implements RegistrationListener {
    private EditText emailText;
    private EditText codeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        emailText = findViewById(R.id.email);
        codeText = findViewById(R.id.unlock_code);
        findViewById(R.id.request_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is checked here; the worker builds the request address from the raw
                // text.
                RegistrationWorker.requestUnlockCode(RegistrationActivity.this, emailText.getText().toString(), RegistrationActivity.this);
            }
        });
        findViewById(R.id.submit_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The e-mail is read again at submit time, so an address edited after requesting
                // the code is the one sent with it.
                RegistrationWorker.submitUnlockCode(RegistrationActivity.this, emailText.getText().toString(),
                        codeText.getText().toString(), RegistrationActivity.this);
            }
        });
    }

    @Override
    public void registered(String authorization) {
        // apply updates the in-memory preferences at once and writes to disk later, so whoever
        // receives RESULT_OK can read the key immediately.
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preference_name), MODE_PRIVATE);
        sharedPreferences.edit().putString(getString(R.string.sp_authorization_key), authorization).apply();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void failedToRegister(String reason) {
        showMessage(reason);
    }

    @Override
    public void emailSubmitSuccessful() {
        // The second step is shown only after the server accepted the address.
        codeText.setVisibility(View.VISIBLE);
        findViewById(R.id.submit_code).setVisibility(View.VISIBLE);
        showMessage("Код отправлен на " + emailText.getText());
    }

    @Override
    public void emailSubmitUnsuccessful(String reason) {
        showMessage(reason);
    }

    @Override
    public void unlockCodeUnsuccessful(String reason) {
        showMessage(reason);
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
