package com.peltenor.sdk.service.parcel;

import android.annotation.TargetApi;

import com.peltenor.sdk.common.DeviceIdentity;
import com.peltenor.sdk.common.Platforms;
import com.peltenor.sdk.parcel.RequestParcel;

@TargetApi(8)
public class RegisterDeviceParcel extends RequestParcel {
	public RegisterDeviceParcel(){};
	
	/**
	 * The application is always "com.peltenor.sdk". deviceId goes into the path unchanged.
	 * platformType is the enum ordinal, so reordering Platforms changes the value sent.
	 */
	public RegisterDeviceParcel(String deviceId) {
		super("com.peltenor.sdk", Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);
		
		setOperation("dm/" + deviceId + "/register");
		setPriority(Priority.High);
		
		addParameter("type", "1");
		addParameter("model", DeviceIdentity.getModel());
		addParameter("manufacturer", DeviceIdentity.getManufacturer());
		addParameter("firmwareVersion", DeviceIdentity.getFirmware());
		addParameter("platformType", Integer.toString(Platforms.Android.ordinal()));
	}	
}
