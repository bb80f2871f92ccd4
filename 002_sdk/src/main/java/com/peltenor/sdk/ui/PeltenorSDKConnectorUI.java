package com.peltenor.sdk.ui;

import android.content.Context;
import android.os.Bundle;

import com.peltenor.sdk.PeltenorSDKConnector;
import com.peltenor.sdk.common.DeviceIdentity;
import com.peltenor.sdk.parcel.api2.app.AppSearchClickedParcel;
import com.peltenor.sdk.parcel.api2.app.AppSearchDisplayedParcel;
import com.peltenor.sdk.parcel.app.GetAppFullDetailsParcel;
import com.peltenor.sdk.parcel.appcurl.QuickSearchParcel;
import com.peltenor.sdk.parcel.appcurl.SearchAppsParcel;
import com.peltenor.sdk.parcel.category.GetCategoriesParcel;

import org.json.JSONArray;

/**
 * Thin wrapper to PeltenorSDKConnector
 * 
 */
public class PeltenorSDKConnectorUI extends PeltenorSDKConnector {

	/**
	 * The arguments go unchanged to the base constructor, which is declared to throw
	 * IllegalArgumentException.
	 */
	public PeltenorSDKConnectorUI(Context context, String clientId, String apiKey)
			throws IllegalArgumentException {
		super(context, clientId, apiKey);
	}

	/**
	 * Search requested set of applications
	 * 
	 * @param filter
	 *            filter
	 * @param sort
	 *            sort option
	 * @param pageIdx
	 *            page number
	 * @param pageSize
	 *            page size
	 * @param callback
	 *            callback
	 * @throws Exception
	 *             on request failure
	 */
	public void searchApplications(Bundle filter, String sort, int pageIdx,
			int pageSize, IServerResponseCallback callback) throws Exception {
		SearchAppsParcel parcel = new SearchAppsParcel(connectionUID, filter,
				sort, pageIdx, pageSize);
		// Each call here builds a parcel bound to this connector's connectionUID and hands it to
		// sendRequestToServer. Failures while sending propagate to the caller.
		sendRequestToServer(parcel, callback);
	}

	/**
	 * Quick search requested set of applications
	 * 
	 * @param search
	 *            search string
	 * @param pageSize
	 *            page size
	 * @param platforms
	 *            platforms
	 * @param callback
	 *            response callback
	 * @throws Exception
	 *             in case of error
	 */
	public void quickSearchApplications(String search, int pageSize,
			String platforms, IServerResponseCallback callback)
			throws Exception {
		QuickSearchParcel parcel = new QuickSearchParcel(connectionUID, search,
				pageSize, platforms);
		sendRequestToServer(parcel, callback);
	}

	/**
	 * Get app details by identifier
	 * 
	 * @param id
	 *            identifier
	 * @param callback
	 *            callback
	 * @throws Exception
	 *             in case of error
	 */
	public void getApplicationDetails(String id,
			IServerResponseCallback callback) throws Exception {
		GetAppFullDetailsParcel parcel = new GetAppFullDetailsParcel(
				connectionUID, id);
		sendRequestToServer(parcel, callback);
	}

	/**
	 * Get categories list
	 * 
	 * @param callback
	 *            callback
	 * @throws Exception
	 *             in case of error
	 */
	public void getCategories(IServerResponseCallback callback)
			throws Exception {
		GetCategoriesParcel parcel = new GetCategoriesParcel(connectionUID);
		sendRequestToServer(parcel, callback);
	}

	/**
	 * Report clicked on search item
	 * 
	 * @param trackingUrl
	 *            tracking url
	 * @param callback
	 *            callback
	 * @throws Exception
	 *             error
	 */
	public void searchApplicationClick(String trackingUrl,
			IServerResponseCallback callback) throws Exception {
		// The click is reported by posting to trackingUrl exactly as given, not to a fixed
		// operation.
		AppSearchClickedParcel parcel = new AppSearchClickedParcel(
				connectionUID, trackingUrl);
		sendRequestToServer(parcel, callback);
	}

	/**
	 * Report of displayed search results
	 * 
	 * @param searchToken
	 *            search token
	 * @param idsApps
	 *            not sponsored ids
	 * @param idsAppsSponsored
	 *            sponsored ids
	 * @param callback
	 *            callback
	 * @throws Exception
	 *             in case of error
	 */
	public void searchApplicationsDisplayed(String searchToken,
			JSONArray idsApps, JSONArray idsAppsSponsored,
			IServerResponseCallback callback) throws Exception {
		// This uses the clientId and apiKey this connector holds, plus the device UID. Both arrays
		// must be non-null, and an empty clientId or apiKey throws before anything is sent.
		AppSearchDisplayedParcel parcel = new AppSearchDisplayedParcel(
				connectionUID, DeviceIdentity.getDeviceUID(getContext()),
				mClientId, mApiKey, searchToken, idsApps, idsAppsSponsored);
		sendRequestToServer(parcel, callback);
	}
}
