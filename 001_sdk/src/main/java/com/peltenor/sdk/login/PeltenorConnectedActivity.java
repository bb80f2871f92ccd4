/*
 * Gives subclasses a connector created in onCreate and tied to onStart and onStop. It also gives
 * them one progress dialog, which is opened and closed by its tag. Subclasses must call through to
 * onCreate before calling getPeltenorSDKConnector.
 */
package com.peltenor.sdk.login;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.peltenor.sdk.PeltenorSDKConnector;
import com.peltenor.sdk.dialog.ProgressDialogFragment;

/**
 * Base for activities that drive an PeltenorSDKConnector and show one progress dialog under the tag
 * "DIALOG_PROGRESS".
 */
public class PeltenorConnectedActivity extends FragmentActivity {

	protected PeltenorSDKConnector peltenorSDKConnector;

	
	public PeltenorSDKConnector getPeltenorSDKConnector() {
		return peltenorSDKConnector;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		peltenorSDKConnector = new PeltenorSDKConnector(this, "peltenor", "peltenor");
	}

	@Override
	protected void onStart() {
		super.onStart();
		peltenorSDKConnector.onStart();
	}

	@Override
	protected void onStop() {
		peltenorSDKConnector.onStop();
		super.onStop();
	}
	
	protected void startProgress(String message, boolean cancellable) {
		// The dialog found by the tag is closed first, so a repeated call replaces it instead of
		// adding another.
		endProgress();
        ProgressDialogFragment.newInstance(message, cancellable)
                    .show(getSupportFragmentManager(), "DIALOG_PROGRESS");
	}
		
	protected void endProgress(){
        ProgressDialogFragment progressDialog = (ProgressDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag("DIALOG_PROGRESS");
        if (progressDialog != null) {
        	// Allowing state loss lets a server callback close the dialog even after the activity
        	// state has been saved, without an IllegalStateException.
        	progressDialog.dismissAllowingStateLoss();
        }
	}	

}
