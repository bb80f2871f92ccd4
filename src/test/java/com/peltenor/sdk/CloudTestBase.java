package com.peltenor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.peltenor.sdk.service.PeltenorSDKService;
import com.peltenor.stub.CloudStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the cloud stand-in, points Constants.REST_URL at it and lets bindService reach the real
 * PeltenorSDKService, as the host system would.
 */
public abstract class CloudTestBase {
    protected CloudStandIn cloud;
    protected Application app;
    protected PeltenorSDKService service;
    protected ServiceController<PeltenorSDKService> serviceController;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn(0);
        String[] urls = cloud.getRestUrls();
        System.arraycopy(urls, 0, Constants.REST_URL, 0, urls.length);
        app = RuntimeEnvironment.getApplication();
        // The controller is kept so a test can drive further lifecycle steps. Only create runs
        // here.
        serviceController = Robolectric.buildService(PeltenorSDKService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PeltenorSDKService.class), service.onBind(null));
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** Hands the intents started since the last call to the service, as the system would. */
    protected void deliverStartedServices() {
        Intent intent;
        // This drains Robolectric's queue of startService calls. Intents for other components are
        // discarded without running.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (new ComponentName(app, PeltenorSDKService.class).equals(intent.getComponent())) {
                // Every delivery uses flags 0 and start id 1.
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds or 10 s pass. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is wall time, not looper time. The condition is checked before the first pass,
        // so one that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Each pass advances the looper clock 10 ms, so delayed tasks fall due, then sleeps 5
            // ms so other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /**
     * Errors and login events ("TYPE name token" or "false") the bound connector heard; an event
     * heard off the main thread is marked, so no expected value matches it.
     */
    protected final List<String> errors = new ArrayList<String>();
    protected final List<String> logins = new ArrayList<String>();

    protected final PeltenorSDKConnector.EventListener listener = new PeltenorSDKConnector.EventListener() {
        public void onServerError(String error) {
            errors.add(error);
        }

        public void loginStatusChanged(Constants.ACCOUNT_TYPE type, boolean in, String name, String token) {
            logins.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "off main: ") + (in ? type + " " + name + " " + token : "false"));
        }
    };

    /** Waits until the connector is bound to the service. */
    protected <T extends PeltenorSDKConnector> T bind(T connector) throws InterruptedException {
        // The listener is set before waiting, so events that arrive during the wait are kept.
        connector.setEventListener(listener);
        // If the bind never completes, this fails with an AssertionError after 10 s.
        waitFor(connector::isServiceBound);
        return connector;
    }

    protected PeltenorSDKConnector bind() throws InterruptedException {
        // These are test credentials. ConnectorTest shows that the constructor rejects an empty
        // client id or a null key.
        return bind(new PeltenorSDKConnector(app, "client", "key"));
    }

    /** Logs in with the seeded user alice and waits for the status event. */
    protected void loginAlice(PeltenorSDKConnector connector) throws InterruptedException {
        connector.loginToPeltenorServer(Constants.ACCOUNT_TYPE.PELTENOR, "alice@example.com", null, "alice-secret", null);
        // Either outcome ends the wait, so a failed login leaves an error instead of running into
        // the 10 s limit.
        waitFor(() -> !logins.isEmpty() || !errors.isEmpty());
        // the login reply itself reaches the connector through the main looper
        Thread.sleep(100);
        // idle() runs everything already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the parcel and waits for its reply string. */
    protected String send(PeltenorSDKConnector connector, com.peltenor.sdk.parcel.RequestParcel parcel) throws Exception {
        final List<String> replies = new ArrayList<String>();
        // A local list per call keeps replies to other calls from being taken for this one.
        connector.sendRequestToServer(parcel, replies::add);
        waitFor(() -> !replies.isEmpty() || !errors.isEmpty());
        // Any error recorded so far fails this send, even one from an earlier call.
        if (!errors.isEmpty()) {
            throw new AssertionError("server error: " + errors);
        }
        // Only the first reply is returned, and any later ones are ignored.
        return replies.get(0);
    }
}
