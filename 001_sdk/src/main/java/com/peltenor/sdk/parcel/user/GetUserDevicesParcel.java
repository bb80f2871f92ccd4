/*
 * Requests a user's devices and, when the JSON reply is read, extracts the distinct platform types
 * and device model names into two collections. getReponseJSON fills them on the first call whose
 * reply has a devices array, and later calls keep the same collections. The getters return null
 * until that has happened.
 */
package com.peltenor.sdk.parcel.user;

import android.text.TextUtils;
import android.util.Log;

import com.peltenor.sdk.common.Platforms;
import com.peltenor.sdk.parcel.RequestParcel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserDevicesParcel extends RequestParcel {
    private final static String LOG_TAG = GetUserDevicesParcel.class.getSimpleName();

    /**
     * Both stay null until a reply with a devices array has been parsed, so null means not parsed
     * yet rather than no devices.
     */
    private Set<Platforms> platforms = null;
    private List<String> deviceNames = null;

    @SuppressWarnings("unused")
    public GetUserDevicesParcel() {
    }

    public GetUserDevicesParcel(String registryId, String userId) {
        super(registryId, Type.Get, ParamsType.Get, ResponseType.JSON);
        setUserTag(userId);
        // A null or empty user id switches to the dm/ operation instead of a user path.
        if (!TextUtils.isEmpty(userId)) {
            setOperation("users/" + userId + "/devices");
        } else {
            setOperation("dm/");
        }
    }

    @Override
    public JSONObject getReponseJSON() {
        JSONObject result = super.getReponseJSON();
        if (result != null && result.has("devices")) {
            // This null check makes parsing happen at most once per parcel; if parsing fails
            // partway, whatever was collected up to that point is kept and is never parsed again.
            if (platforms == null && deviceNames == null) {
                platforms = new HashSet<Platforms>();
                deviceNames = new ArrayList<String>();
                try {
                    JSONArray json = result.getJSONArray("devices");
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject jsonObject = json.getJSONObject(i);
                        if (jsonObject.has("platformType")) {
                            Platforms platform = Platforms.get(jsonObject.getInt("platformType"));
                            // Each platform is stored once, so two devices with the same
                            // platformType yield a single entry.
                            boolean isDuplicated = false;
                            Iterator<Platforms> iterator = platforms.iterator();
                            while (iterator.hasNext()) {
                                if (platform.equals(iterator.next())) {
                                    isDuplicated = true;
                                    break;
                                }
                            }
                            if (!isDuplicated) {
                                platforms.add(platform);
                            }
                        }
                        if (jsonObject.has("model")) {
                            String deviceName = jsonObject.getString("model");
                            // Empty model names are skipped, and repeats are dropped while the
                            // first-seen order is kept, so models "A", "B", "A" give ["A", "B"].
                            if (!TextUtils.isEmpty(deviceName)) {
                                boolean isDuplicated = false;
                                Iterator<String> iterator = deviceNames.iterator();
                                while (iterator.hasNext()) {
                                    if (deviceName.equals(iterator.next())) {
                                        isDuplicated = true;
                                        break;
                                    }
                                }
                                if (!isDuplicated) {
                                    deviceNames.add(deviceName);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any JSON error ends parsing and is only logged; the reply itself is still
                    // returned to the caller.
                    Log.d(LOG_TAG, "getReponseJSON", ex);
                }
            }
        }
        return result;
    }

    public Set<Platforms> getPlatforms() {
        return platforms;
    }

    public List<String> getDeviceNames() {
        return deviceNames;
    }
}
