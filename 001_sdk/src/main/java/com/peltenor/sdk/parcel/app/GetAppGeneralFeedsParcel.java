/*
 * Requests the general feed of one app or, when appId is empty, of all apps; "older" is sent only
 * for a positive olderId.
 */
package com.peltenor.sdk.parcel.app;

import android.text.TextUtils;

public class GetAppGeneralFeedsParcel extends GetAppFeedsParcel {
	private static final String LOG_TAG = GetAppGeneralFeedsParcel.class.getSimpleName();

	public GetAppGeneralFeedsParcel() {
		// Set in both constructors so handle reads "id" rather than the parent's "date", even on
		// an empty instance.
		idName = "id";
	}

	public GetAppGeneralFeedsParcel(
			final String application,
			final String appId,
			final int size, 
			final long olderId, 
			final String userId) 
	{
		
		super(
				application,
				appId,
				size, 
				userId);
		
		if (!TextUtils.isEmpty(appId)) {
			setOperation(new StringBuilder("app/").append(appId).append("/feeds").toString());
		}
		else {
			setOperation(new StringBuilder("app/").append("feeds").toString());
		}
		
		if (olderId > 0) {
			addParameter("older", Long.toString(olderId));
		}
		
		idName = "id";
	}

	
}
