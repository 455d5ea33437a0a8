/*
 * Reads the email, password and company fields, logs in through the service proxy while a spinner
 * shows, and opens MainActivity on success. On failure it stays on this screen and shows one of
 * two messages, depending on the error.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.service.DriverProtocol;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.ivory.Exceptions;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

/**
 * Logs the driver in with email, password and company, then opens the main screen.
 */
public class LoginActivity extends DriverFragmentActivity {

	@Inject.Content
	public EditText email;

	@Inject.Content
	public EditText password;

	@Inject.Content
	public EditText company;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate, so a restored login screen is not redirected to the
		// splash screen.
		GO_TO_SPLASH_ON_RESTART = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume, so socket messages reach this screen whenever it is in
		// front.
		DriverMessageHandler.instance().setActivity(this);
	}

	@Inject.Listener
	public void login_OnClick(View view) {
		// Email and company are trimmed, but the password is sent exactly as typed.
		Credentials credentials = new Credentials(email.getText().toString().trim(),
				password.getText().toString(), company.getText().toString().trim());
		showSpinner();
		dS.login(credentials, new Async.Observer<DriverProtocol.SessionIDResponse>() {
			@Override
			public void onResult(DriverProtocol.SessionIDResponse session) {
				hideSpinner();
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				// Finishing here keeps back from returning to the login screen.
				finish();
			}

			@Override
			public void onError(Throwable error) {
				hideSpinner();
				// A refused login stays here and says why.
				boolean refused = error instanceof Exceptions.ResponseStatusException
						&& ((Exceptions.ResponseStatusException) error).status == 104;
				// Only a ResponseStatusException with status 104 shows login_failed; every other
				// error shows connection_error.
				showInfo(getString(refused ? R.string.login_failed : R.string.connection_error));
			}
		});
	}
}
