/*
 * Builds a POST to "devices/message" with a device id and a message. A null appId is sent as
 * "com.peltenor.sdk"; an empty one is sent as is.
 */
package com.peltenor.sdk.service.parcel;

import com.peltenor.sdk.parcel.RequestParcel;

public class PushParcel extends RequestParcel {
	public PushParcel() {};

	public PushParcel(String app, String deviceId, String message, String appId) {
		super(app, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);

		setOperation("devices/message");
		addParameter("deviceId", deviceId);
		addParameter("message", message);
		addParameter("appId", (appId == null) ? "com.peltenor.sdk" : appId);
	}
}
