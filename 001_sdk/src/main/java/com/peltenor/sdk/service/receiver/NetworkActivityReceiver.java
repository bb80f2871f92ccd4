/*
 * Reacts to a broadcast by checking the active network. When it is connected or connecting and
 * PeltenorSDKService also reports a connection, it starts that service with ACTION_SEND_DATA.
 */
package com.peltenor.sdk.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.peltenor.sdk.service.PeltenorSDKService;

public class NetworkActivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = null;
		if (cm != null) {
			info = cm.getActiveNetworkInfo();
			if (info != null) {
				// Both checks must pass. With no ConnectivityManager or no active network, nothing
				// is started.
				if (info.isConnectedOrConnecting() && PeltenorSDKService.isNetrowkConnected(context, false)) {

					Intent sendIntent = new Intent(context, PeltenorSDKService.class);
					sendIntent.setAction(PeltenorSDKService.ACTION_SEND_DATA);
					
					context.startService(sendIntent);
				}
			}
		}
	}

}
