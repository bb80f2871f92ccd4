/*
 * Base fragment that ties a PeltenorSDKConnectorUI made by a subclass to its own attach and
 * detach, starting the connector on attach and stopping it on detach.
 */
package com.peltenor.sdk.ui.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.peltenor.sdk.ui.PeltenorSDKConnectorUI;

public abstract class PeltenorSDKConnectedFragment extends Fragment {

	protected PeltenorSDKConnectorUI peltenorSDKConnector;

	abstract protected PeltenorSDKConnectorUI createPeltenorSDKConnectorInstance();
	
	/**
	 * The connector is created on first use and then reused, so onAttach and onDetach act on the
	 * same instance.
	 */
	public PeltenorSDKConnectorUI getPeltenorSDKConnector() {
		if (peltenorSDKConnector == null) {
			peltenorSDKConnector = createPeltenorSDKConnectorInstance();
		}
		return peltenorSDKConnector;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getPeltenorSDKConnector().onStart();
	}

	@Override
	public void onDetach() {
		getPeltenorSDKConnector().onStop();
		super.onDetach();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
