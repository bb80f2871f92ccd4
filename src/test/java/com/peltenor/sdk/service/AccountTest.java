package com.peltenor.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.peltenor.sdk.CloudTestBase;
import com.peltenor.sdk.Constants.ACCOUNT_TYPE;
import com.peltenor.sdk.PeltenorSDKConnector;
import com.peltenor.sdk.R;
import com.peltenor.sdk.common.PreferencesManager;
import com.peltenor.sdk.parcel.user.GetUserProfileParcel;
import com.peltenor.sdk.service.parcel.ChangePasswordParcel;
import com.peltenor.sdk.service.parcel.RecoverPasswordParcel;

import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends CloudTestBase {

    private UserPrincipal principal() {
        return ReflectionHelpers.getField(service, "userPrincipal");
    }

    private int authRequests() {
        return Collections.frequency(cloud.getRequests(), "POST /0/auth");
    }

    @Test
    public void signupThenLoginByNameAndByEmailRegistersTheDevice() throws Exception {
        PeltenorSDKConnector connector = bind();
        connector.signupAndLoginToPeltenorServer(ACCOUNT_TYPE.PELTENOR, "Dora Diaz", "dora@example.com", "doraexplorer", "dora-secret", null);
        waitFor(() -> !logins.isEmpty() || !errors.isEmpty());
        assertTrue(logins.get(0), logins.get(0).startsWith("PELTENOR dora@example.com "));
        assertTrue(connector.isLoggedIn());
        waitFor(() -> cloud.getDevice(service.getDeviceUID()) != null);
        assertEquals(0, errors.size());
        assertEquals("Dora Diaz", new JSONObject(send(connector, new GetUserProfileParcel("any", null))).getString("name"));

        connector.logoutPeltenorServer(true);
        assertEquals("false", logins.get(1));
        connector.loginToPeltenorServer(ACCOUNT_TYPE.PELTENOR, null, "doraexplorer", "dora-secret", null);
        waitFor(() -> logins.size() > 2);
        assertTrue(logins.get(2), logins.get(2).startsWith("PELTENOR doraexplorer "));

        connector.logoutPeltenorServer(true);
        loginAlice(connector);
        assertTrue(logins.get(4).startsWith("PELTENOR alice@example.com "));
        assertEquals(ACCOUNT_TYPE.PELTENOR, connector.getAccountType());
    }

    @Test
    public void badPasswordAndTakenEmailAreReported() throws Exception {
        PeltenorSDKConnector connector = bind();
        connector.loginToPeltenorServer(ACCOUNT_TYPE.PELTENOR, "alice@example.com", null, "wrong-pass", null);
        waitFor(() -> !errors.isEmpty());
        assertEquals(app.getString(R.string.airm_error_invalid_login), errors.remove(0));
        assertFalse(connector.isLoggedIn());

        connector.signupAndLoginToPeltenorServer(ACCOUNT_TYPE.PELTENOR, "Other Alice", "alice@example.com", "alice2", "secret", null);
        waitFor(() -> !errors.isEmpty());
        assertEquals(app.getString(R.string.airm_error_login_conflict), errors.get(0));
        assertFalse(connector.isLoggedIn());
        assertTrue(logins.isEmpty());
    }

    @Test
    public void serviceStartLogsInFromSavedCredentialsAndLogoutWipesThem() throws Exception {
        loginAlice(bind());
        PeltenorSDKService restarted = Robolectric.buildService(PeltenorSDKService.class).create().get();
        restarted.onStartCommand(new Intent(app, PeltenorSDKService.class).setAction(PeltenorSDKService.ACTION_START), 0, 1);
        String register = "POST /0/dm/" + service.getDeviceUID() + "/register";
        waitFor(() -> Collections.frequency(cloud.getRequests(), register) == 2);
        assertTrue(restarted.isLoggedIn());
        assertEquals(2, authRequests());

        restarted.logout(false);
        assertEquals("", PreferencesManager.getStringValue(app, "userEmail"));
        assertEquals("", PreferencesManager.getStringValue(app, "userPassword"));
        restarted.onStartCommand(new Intent(app, PeltenorSDKService.class).setAction(PeltenorSDKService.ACTION_START), 0, 2);
        Thread.sleep(200);
        assertFalse(restarted.isLoggedIn());
        assertEquals(2, authRequests());
    }

    @Test
    public void expiredGoogleSessionLogsInAgainWithTheConnectorsToken() throws Exception {
        cloud.setExpiresIn(60);
        PeltenorSDKConnector connector = bind();
        connector.loginToPeltenorServer(ACCOUNT_TYPE.GOOGLE, "bob@example.com", null, null, "google-token");
        waitFor(() -> !logins.isEmpty() || !errors.isEmpty());
        assertTrue(logins.get(0), logins.get(0).startsWith("GOOGLE bob@example.com "));

        // the first login was 50 minutes ago; the renewed session lasts an hour from now
        principal().setLastLogin(new Date(System.currentTimeMillis() - 50 * 60 * 1000));
        cloud.setExpiresIn(3600);
        service.checkLoginExpiration();
        waitFor(() -> logins.size() > 1 || !errors.isEmpty());
        assertTrue(logins.get(1).startsWith("GOOGLE bob@example.com "));
        assertEquals(2, authRequests());
        assertEquals(0, errors.size());
        assertFalse(principal().isExpired());
    }

    @Test
    public void recoveryInTwoStepsAndPasswordChange() throws Exception {
        PeltenorSDKConnector connector = bind();
        String answer = send(connector, new RecoverPasswordParcel("any", "carol@example.com"));
        assertTrue(answer, answer.contains("carol@example.com"));
        String token = cloud.getOutbox("carol@example.com");
        assertNotNull(token);
        send(connector, new RecoverPasswordParcel("any", "carol@example.com", token, "carol-new-pass"));
        waitFor(() -> !logins.isEmpty());
        assertTrue(logins.get(0).startsWith("PELTENOR carol@example.com "));
        assertTrue(connector.isLoggedIn());

        String changed = send(connector, new ChangePasswordParcel("any", "carol-new-pass", "carol-third-pass"));
        assertEquals(new JSONObject(changed).getString("token"), principal().getLoginToken());
        assertEquals("carol-third-pass", principal().getPassword());
        connector.logoutPeltenorServer(true);
        connector.loginToPeltenorServer(ACCOUNT_TYPE.PELTENOR, "carol@example.com", null, "carol-third-pass", null);
        waitFor(() -> logins.size() > 3 || !errors.isEmpty());
        assertTrue(logins.get(3).startsWith("PELTENOR carol@example.com "));
    }
}
