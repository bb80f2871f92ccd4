package com.peltenor.sdk.parcel.app;

import com.peltenor.sdk.parcel.RequestParcel;

import org.json.JSONObject;

/**
 * Base for per-device requests: the operation path is "dm/" + deviceId + "/" + operationName, e.g.
 * device "d1" and "privacy" give "dm/d1/privacy", with a JSON body set only when one is given.
 */
public class ApplicationBaseParcel extends RequestParcel {

	public ApplicationBaseParcel() {
	}

	public ApplicationBaseParcel(
			final String application,
			final Type type,
			final String deviceId, 
			final String operationName,
			final JSONObject jsonParams) 
	{
		
		super(application, type, ParamsType.PostJSONBody, ResponseType.JSON);
		
		setOperation(new StringBuilder()
						.append("dm/")
						.append(deviceId)
						.append("/")
						.append(operationName)
						.toString());
		
		if (jsonParams != null) {
			setJSONParameters(jsonParams);
		}
		
	}
}
