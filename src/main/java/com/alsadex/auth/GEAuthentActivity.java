/*
 * Fills the login form's hints from intent extras and, on the button's click, signs in on a
 * background AsyncTask for the event in the key_event_id extra. The task hands back either the
 * JsonNode answer or the RuntimeException it caught, and onPostExecute tells them apart by type on
 * the main thread: an answer stores the credentials and both tokens through LeadsAuthHelper before
 * finishing, while an exception's message goes to the error view.
 */
package com.alsadex.auth;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.alsadex.R;
import com.alsadex.modules.basic.GEBaseActivity;
import com.alsadex.requesters.v4.V4ServiceWrapper;

/**
 * The login screen of the leads account: signs in against the backend, makes the account current
 * for the event and returns RESULT_OK. A refused login shows the backend's message and stays.
 */
public class GEAuthentActivity extends GEBaseActivity implements View.OnClickListener {

    private EditText mLogin;
    private EditText mPassword;
    private TextView mError;

    @Override
    protected void internalOnCreate(Bundle savedInstanceState) {
        super.internalOnCreate(savedInstanceState);
        setContentView(R.layout.auth_login_activity);
        mLogin = (EditText) findViewById(R.id.edittext_auth_login);
        mPassword = (EditText) findViewById(R.id.edittext_auth_password);
        mError = (TextView) findViewById(R.id.textview_auth_error);
        mLogin.setHint(getIntent().getStringExtra("extra_auth_hintlogin"));
        mPassword.setHint(getIntent().getStringExtra("extra_auth_hintpassword"));
        findViewById(R.id.button_auth_login).setOnClickListener(this);
    }

    @Override
    public long getEventID() {
        // Without the extra, the base activity's event id is used.
        return getIntent().getLongExtra("key_event_id", super.getEventID());
    }

    @Override
    public void onClick(View v) {
        // Texts are read on the main thread before the task starts, because views must not be
        // touched from doInBackground.
        final String login = mLogin.getText().toString();
        final String password = mPassword.getText().toString();
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return new V4ServiceWrapper(getEventID()).signIn(login, password, null, null);
                } catch (RuntimeException e) {
                    // Returning the exception instead of throwing lets onPostExecute show its
                    // message on the main thread.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof JsonNode) {
                    JsonNode answer = (JsonNode) result;
                    // A missing token field is stored as an empty string, since path(...).asText()
                    // does not return null.
                    LeadsAuthHelper.setCurrentAccount(GEAuthentActivity.this, login, password,
                            answer.path("access_token").asText(), answer.path("refresh_token").asText(), getEventID());
                    setResult(RESULT_OK);
                    finish();
                } else {
                    mError.setText(((RuntimeException) result).getMessage());
                }
            }
        }.execute();
    }
}
