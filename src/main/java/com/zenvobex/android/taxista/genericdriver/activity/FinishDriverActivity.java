/*
 * Logs the driver out at the server as soon as it is created. The result and the error callbacks
 * share goToLogin, so the local session is always cleared and the login screen is opened. The flag
 * is cleared before super.onCreate, so a system re-creation does not send it to the splash screen.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;

import com.zenvobex.android.taxista.genericdriver.R;

import me.android.tools.reflect.Async;

/**
 * Ends the driver's session: logs out at the server, clears the stored session whatever it
 * answers, and goes to the login screen.
 */
public class FinishDriverActivity extends DriverFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GO_TO_SPLASH_ON_RESTART = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		dS.logout(new Async.Observer<Void>() {
			@Override
			public void onResult(Void result) {
				goToLogin();
			}

			@Override
			public void onError(Throwable error) {
				goToLogin();
			}
		});
	}

	private void goToLogin() {
		// The session is cleared before the login screen opens, so LoginActivity starts with no
		// stored credentials.
		dS.clearSession();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
