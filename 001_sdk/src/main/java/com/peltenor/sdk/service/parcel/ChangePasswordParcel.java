/*
 * Builds a POST to the "password/change" operation that sends the current and new password as
 * parameters, with a JSON body and a JSON response.
 */
package com.peltenor.sdk.service.parcel;

import com.peltenor.sdk.parcel.RequestParcel;

public class ChangePasswordParcel extends RequestParcel {

	public ChangePasswordParcel(){};
	
	public ChangePasswordParcel(String application, String password, String newPassword) throws IllegalArgumentException {
		super(application, Type.Post, ParamsType.PostJSONBody, ResponseType.JSON);
				
		setOperation("password/change");
		
		addParameter("password", password);
		addParameter("newPassword", newPassword);
	}
}
