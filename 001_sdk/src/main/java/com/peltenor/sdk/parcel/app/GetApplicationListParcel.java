/*
 * GET "dm/" + deviceId + "/applications" with no JSON body, since null is passed as the
 * parameters.
 */
package com.peltenor.sdk.parcel.app;

public class GetApplicationListParcel extends ApplicationBaseParcel {

	public GetApplicationListParcel() {
	}

	public GetApplicationListParcel(
			final String application, 
			final String deviceId) throws Exception 
	{
		
		super(application, 
				Type.Get, 
				deviceId, 
				"applications", 
				null);
	}
}
