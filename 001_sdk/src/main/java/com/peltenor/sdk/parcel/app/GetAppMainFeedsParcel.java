/*
 * Requests the main feed of one app, or "app/mainfeeds" when appId is empty, paging back by date.
 */
package com.peltenor.sdk.parcel.app;

import android.text.TextUtils;

public class GetAppMainFeedsParcel extends GetAppFeedsParcel {
	private static final String LOG_TAG = GetAppMainFeedsParcel.class.getSimpleName();

	public GetAppMainFeedsParcel() {
	}

	public GetAppMainFeedsParcel(
			final String application,
			final String appId,
			final int size, 
			final long lastDate,
			final String userId,
			final String filterBy) 
	{
		
		super(
				application,
				appId,
				size, 
				userId);
		
		if (!TextUtils.isEmpty(appId)) {
			setOperation(new StringBuilder("app/").append(appId).append("/mainfeeds").toString());
		}
		else {
			setOperation(new StringBuilder("app/").append("mainfeeds").toString());
		}
		
		// With 0 the key is left out, so the request carries no date bound.
		if (lastDate > 0) {
			addParameter("olderDate", Long.toString(lastDate));
		}
		if (!TextUtils.isEmpty(filterBy)) {
			addParameter("filter", filterBy);
		}
		
		// handle reads "date" from each item, the same kind of value sent back as olderDate.
		idName = "date";
	}

	
}
