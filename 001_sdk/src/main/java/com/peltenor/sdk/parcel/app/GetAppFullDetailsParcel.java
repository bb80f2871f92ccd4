/*
 * Builds a GET for "app/" + appId + "/full", e.g. "app/42/full", with no query parameters; the
 * reply is read as JSON.
 */
package com.peltenor.sdk.parcel.app;

import com.peltenor.sdk.parcel.RequestParcel;

public class GetAppFullDetailsParcel extends RequestParcel {

	public GetAppFullDetailsParcel() {
	}

	public GetAppFullDetailsParcel(
			final String application,
			final String appId) 
	{
		
		super(
				application,
				Type.Get, 
				ParamsType.Get, 
				ResponseType.JSON);
		
		setOperation(new StringBuilder("app/").append(appId).append("/full").toString());
	}
	
}
