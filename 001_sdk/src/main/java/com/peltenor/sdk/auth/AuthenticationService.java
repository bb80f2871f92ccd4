/*
 * Builds a PeltenorAuthenticator in onCreate and returns its binder to every client that binds to
 * this service.
 */
package com.peltenor.sdk.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {
	private static final String TAG = "AuthenticationService";
	private PeltenorAuthenticator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new PeltenorAuthenticator(this);
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
	
}
