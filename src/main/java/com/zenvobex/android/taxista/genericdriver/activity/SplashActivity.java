/*
 * Shows the splash screen for one second after each resume, then sends the driver on. If
 * DriverMessageHandler already holds a registered activity, the app returns to login or to
 * MainActivity according to that activity. Otherwise the stored credentials decide between logging
 * in again through dS.login and opening LoginActivity. Mint is started and Google Play Services is
 * checked when the screen is created.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.service.DriverProtocol;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ivory.Exceptions;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Async;

public class SplashActivity extends DriverFragmentActivity
{

	// in milliseconds
	private static final long LEAVE_SPLASH_DELAY = 1000;

	/**
	 * Built with the activity on the main thread, so the delayed leaveSplash runs on the UI
	 * thread.
	 */
	private final Handler leaveSplashHandler = new Handler();

	@Override
	protected void onResume()
	{
		super.onResume();
		Mint.logEvent("Splash displayed");
		// Posted on every resume and dropped on pause, so leaveSplash runs once, one second after
		// the screen last came back.
		leaveSplashHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				leaveSplash();
			}
		}, LEAVE_SPLASH_DELAY);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Drops the pending leaveSplash so a paused splash does not move on; onResume posts it
		// again.
		leaveSplashHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
		setContentView(R.layout.splash);
		// The result is not used here, so the splash moves on after the delay even when the error
		// dialog is shown.
		checkIfMapsIsOk();
	}

	/*
	 * Checks that Google Play Services is available on the device, showing the
	 * error dialog if it is not.
	 */
	public boolean checkIfMapsIsOk()
	{
		boolean ok = true;
		int checkGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (checkGooglePlayServices != ConnectionResult.SUCCESS)
		{
			ok = false;
			GooglePlayServicesUtil.getErrorDialog(checkGooglePlayServices, this, 1122).show();
		}
		return ok;

	}

	public void leaveSplash()
	{
		// A registered activity means the app is already running: a LoginActivity leads back to
		// login, and any other activity brings MainActivity forward.
		if (DriverMessageHandler.instance().getActivity() != null)
		{
			if (DriverMessageHandler.instance().getActivity() instanceof LoginActivity)
			{
				startActivity(new Intent(this, LoginActivity.class));
				finish();
			}
			else
			{
				Intent intent = new Intent(this, MainActivity.class);
				// REORDER_TO_FRONT brings an existing MainActivity forward instead of starting a
				// second one.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				startActivity(intent);
				finish();
			}
		}
		else
		{
			final Credentials storedCreds = dS.getCredentials();
			// Without an email and password there is nothing to log in with, so the session is
			// cleared and login is shown.
			if (storedCreds == null || storedCreds.email == null || storedCreds.password == null)
			{
				dS.clearSession();
				startActivity(new Intent(this, LoginActivity.class));
				finish();
			}
			else
			{
				dS.login(storedCreds, new Async.Observer<DriverProtocol.SessionIDResponse>()
				{
					@Override
					public void onResult(DriverProtocol.SessionIDResponse session)
					{
						Intent intent = new Intent(SplashActivity.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
						startActivity(intent);
						finish();
					}

					@Override
					public void onError(Throwable ex)
					{
						// Every error leads to LoginActivity; only status 104 also clears the
						// stored session.
						if (ex instanceof Exceptions.ResponseStatusException)
						{
							if (((Exceptions.ResponseStatusException) ex).status == 104)
							{
								dS.clearSession();
								startActivity(new Intent(SplashActivity.this, LoginActivity.class));
								finish();
							}
							else
							{
								startActivity(new Intent(SplashActivity.this, LoginActivity.class));
								finish();
							}
						}
						else
						{
							startActivity(new Intent(SplashActivity.this, LoginActivity.class));
							finish();
						}
					}
				});
			}
		}
	}
}
