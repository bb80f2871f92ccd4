/*
 * Drives the SDK's sign-in screens end to end under Robolectric against the test base's cloud: the
 * sign-in and sign-up forms, the splash that launches the form and adds the account, the
 * device-account button, password recovery, and the account authenticator's intents. Helpers open
 * an activity and wait until its connector's service is bound, type into fields by id, click
 * buttons found by their visible text so the layout's onClick wiring runs, and read then dismiss a
 * dialog by its fragment tag. Each form check types bad input first and expects the matching error
 * dialog. It then corrects the input and expects the activity to finish with RESULT_OK and the
 * user data in its result intent.
 */
package com.peltenor.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.peltenor.sdk.CloudTestBase;
import com.peltenor.sdk.Constants;
import com.peltenor.sdk.R;
import com.peltenor.sdk.auth.PeltenorAuthenticator;
import com.peltenor.sdk.dialog.ErrorDialogFragment;
import com.peltenor.sdk.dialog.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest extends CloudTestBase {

    /**
     * EXTRA_SIGN_UP_INSTEAD selects the mode: false opens the sign-in form, true the sign-up form
     * with its extra fields.
     */
    private LoginOrSignUpActivity open(boolean signUp) throws InterruptedException {
        Intent intent = new Intent(app, LoginOrSignUpActivity.class)
                .putExtra(LoginOrSignUpActivity.EXTRA_SIGN_UP_INSTEAD, signUp);
        return open(intent);
    }

    private LoginOrSignUpActivity open(Intent intent) throws InterruptedException {
        // setup() runs create, start and resume, so the activity is on screen; the wait then
        // blocks until its connector reports the service bound, so later clicks reach a bound
        // connector.
        LoginOrSignUpActivity activity = Robolectric.buildActivity(LoginOrSignUpActivity.class, intent).setup().get();
        waitFor(activity.getPeltenorSDKConnector()::isServiceBound);
        return activity;
    }

    /** Clicks the layout's button with that text, so its android:onClick binding runs. */
    private static void click(Activity activity, int textId) {
        // The search starts at android.R.id.content, the root that holds the inflated layout, and
        // compares against the resolved string, so it matches exactly what the button shows in the
        // test locale.
        Button button = find((ViewGroup) activity.findViewById(android.R.id.content), activity.getString(textId));
        assertNotNull(button);
        button.performClick();
    }

    /**
     * Depth-first search of the view tree that returns the first Button whose text equals the
     * given text, or null when no button in the tree matches.
     */
    private static Button find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.equals(((Button) child).getText().toString())) {
                return (Button) child;
            }
            // Recurses into nested layouts so buttons inside containers are found too; the first
            // match in tree order wins.
            if (child instanceof ViewGroup && find((ViewGroup) child, text) != null) {
                return find((ViewGroup) child, text);
            }
        }
        return null;
    }

    /**
     * Sets the field text directly without key events; the id must name an EditText in the current
     * layout or the cast fails.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Signs in as alice on the form the splash started, which covers the splash, and hands its result
     * back to the splash as it starts again, before its connector is bound again.
     */
    private void signInAsAlice(ActivityController<LoginSplashActivity> splash, Intent formIntent) throws InterruptedException {
        // The splash is paused and stopped first, as it would be when the form covers it.
        splash.pause().stop();
        LoginOrSignUpActivity form = open(formIntent);
        type(form, R.id.airm_editLogin, "alice@example.com");
        type(form, R.id.airm_editPassword, "alice-secret");
        click(form, R.string.airm_btn_sign_in);
        waitFor(form::isFinishing);
        // Restarting before the result is delivered follows the platform order, where a covered
        // activity restarts and starts, then gets onActivityResult, and only then resumes.
        splash.restart();
        // starting again opens no second form
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // Robolectric matches the result to the splash's pending request by the launching intent,
        // so formIntent must be the very intent the splash started.
        shadowOf(splash.get()).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        splash.resume();
        // The splash finishes once it has handled the result; callers then read its result code
        // and intent.
        waitFor(splash.get()::isFinishing);
    }

    /**
     * Waits until a fragment with the tag exists, returns its MESSAGE argument and dismisses it.
     * Running the pending transactions removes it at once, so a later wait for the same tag cannot
     * find the old dialog.
     */
    private String dialog(FragmentActivity activity, String tag) throws InterruptedException {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        String message = dialog.getArguments().getString(ErrorDialogFragment.MESSAGE);
        dialog.dismissAllowingStateLoss();
        activity.getSupportFragmentManager().executePendingTransactions();
        return message;
    }

    @Test
    public void signInFormChecksThenLogsInAndReturnsTheToken() throws Exception {
        LoginOrSignUpActivity activity = open(false);
        // Records isCancelable of every progress dialog as it attaches. The callback is registered
        // before any click so no dialog is missed, and false means child fragment managers are not
        // watched.
        final List<Boolean> progressCancelable = new ArrayList<Boolean>();
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                if (f instanceof ProgressDialogFragment) {
                    progressCancelable.add(((DialogFragment) f).isCancelable());
                }
            }
        }, false);
        // The first two tries fail local checks: a login that is not an email, then a three-letter
        // password. The final list holds only two entries, so neither of these showed a progress
        // dialog.
        type(activity, R.id.airm_editLogin, "bob");
        type(activity, R.id.airm_editPassword, "alice-secret");
        click(activity, R.string.airm_btn_sign_in);
        assertEquals(app.getString(R.string.airm_error_enter_valid_login), dialog(activity, "DIALOG_ERROR"));
        type(activity, R.id.airm_editLogin, "alice@example.com");
        type(activity, R.id.airm_editPassword, "abc");
        click(activity, R.string.airm_btn_sign_in);
        assertEquals(app.getString(R.string.airm_error_enter_valid_password), dialog(activity, "DIALOG_ERROR"));

        // A well-formed but wrong password passes the local checks and is rejected by the server,
        // which gives the invalid-login message instead.
        type(activity, R.id.airm_editPassword, "wrong-pass");
        click(activity, R.string.airm_btn_sign_in);
        assertEquals(app.getString(R.string.airm_error_invalid_login), dialog(activity, "DIALOG_ERROR"));

        type(activity, R.id.airm_editPassword, "alice-secret");
        click(activity, R.string.airm_btn_sign_in);
        waitFor(activity::isFinishing);
        // "Signing in…" was shown for both tries and Back could not cancel it
        assertEquals(Arrays.asList(false, false), progressCancelable);
        // On success the form finishes with RESULT_OK, the email as user name and an access token,
        // and leaves no progress dialog behind.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("alice@example.com", result.getStringExtra(LoginSplashActivity.EXTRA_USER_NAME));
        assertNotNull(result.getStringExtra(LoginSplashActivity.EXTRA_ACCESS_TOKEN));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DIALOG_PROGRESS"));
    }

    @Test
    public void signUpFormChecksThenCreatesTheAccount() throws Exception {
        LoginOrSignUpActivity activity = open(true);
        // A one-word full name is reported first, although the other fields look valid.
        type(activity, R.id.airm_editFullName, "Eve");
        type(activity, R.id.airm_editLogin, "eve");
        type(activity, R.id.airm_editEmail, "eve@example.com");
        type(activity, R.id.airm_editPassword, "eve-secret");
        click(activity, R.string.airm_btn_sign_up);
        assertEquals(app.getString(R.string.airm_error_enter_valid_fullname), dialog(activity, "DIALOG_ERROR"));
        type(activity, R.id.airm_editFullName, "Eve Evans");
        // With the full name fixed, the login lengthened and the email malformed, the email error
        // is the one reported.
        type(activity, R.id.airm_editLogin, "evelyn");
        type(activity, R.id.airm_editEmail, "eve-at-example");
        click(activity, R.string.airm_btn_sign_up);
        assertEquals(app.getString(R.string.airm_error_enter_valid_email), dialog(activity, "DIALOG_ERROR"));

        type(activity, R.id.airm_editEmail, "eve@example.com");
        click(activity, R.string.airm_btn_sign_up);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The returned user name is the email address, not the login typed in the login field.
        assertEquals("eve@example.com", shadowOf(activity).getResultIntent().getStringExtra(LoginSplashActivity.EXTRA_USER_NAME));
    }

    @Test
    public void splashAddsTheAccountAndReturnsTheAppToken() throws Exception {
        // The developer and secret extras match those the authenticator's addAccount intent
        // carries, as the last test checks.
        Intent start = new Intent(app, LoginSplashActivity.class)
                .putExtra(Constants.PELTENOR_ACCOUNT_APP_DEVELOPER, "developer")
                .putExtra(Constants.PELTENOR_ACCOUNT_APP_SECRET, "secret");
        ActivityController<LoginSplashActivity> controller = Robolectric.buildActivity(LoginSplashActivity.class, start).setup();
        LoginSplashActivity splash = controller.get();
        waitFor(splash.getPeltenorSDKConnector()::isServiceBound);
        // Clicking sign-in on the splash only starts the form; Robolectric records that start and
        // the test takes the intent from it.
        click(splash, R.string.airm_btn_sign_in);
        Intent formIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginOrSignUpActivity.class.getName(), formIntent.getComponent().getClassName());

        signInAsAlice(controller, formIntent);
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
        Intent result = shadowOf(splash).getResultIntent();
        // The splash answers in AccountManager's terms, with account name and type, and has added
        // exactly one account of the SDK type to the device.
        assertEquals("alice@example.com", result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(Constants.PELTENOR_ACCOUNT_TYPE, result.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        Account[] accounts = AccountManager.get(app).getAccountsByType(Constants.PELTENOR_ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals("alice@example.com", accounts[0].name);
    }

    @Test
    public void googleButtonLogsInWithTheDeviceAccount() throws Exception {
        LoginOrSignUpActivity activity = open(false);
        // With no device account at all the button shows an error instead of asking for a token.
        click(activity, R.string.airm_btn_google);
        assertEquals(app.getString(R.string.airm_error_no_device_account), dialog(activity, "DIALOG_ERROR"));

        Account google = new Account("bob@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(google);
        // the account gives no token: the failure is shown
        click(activity, R.string.airm_btn_google);
        assertTrue(dialog(activity, "DIALOG_ERROR").contains("AuthenticatorException"));
        // Once a token is registered for the oauth2:email scope, the button finishes the form and
        // reports the account type as the GOOGLE ordinal of Constants.ACCOUNT_TYPE.
        AccountManager.get(app).setAuthToken(google, "oauth2:email", "google-token");
        click(activity, R.string.airm_btn_google);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Constants.ACCOUNT_TYPE.GOOGLE.ordinal(),
                shadowOf(activity).getResultIntent().getIntExtra(LoginSplashActivity.EXTRA_ACCOUNT_TYPE, -1));
    }

    @Test
    public void forgotPasswordSendsTheRecoveryForTheTypedEmail() throws Exception {
        LoginOrSignUpActivity activity = open(false);
        // Recovery reads the login field and accepts only an email there, so a plain name gets the
        // invalid-email error.
        type(activity, R.id.airm_editLogin, "carol");
        click(activity, R.string.airm_btn_forgot_password);
        assertEquals(app.getString(R.string.airm_error_enter_valid_email), dialog(activity, "DIALOG_ERROR"));
        type(activity, R.id.airm_editLogin, "carol@example.com");
        click(activity, R.string.airm_btn_forgot_password);
        // The confirmation comes in a separate DIALOG_MESSAGE dialog that names the address, and
        // the test cloud holds outgoing mail for it.
        assertTrue(dialog(activity, "DIALOG_MESSAGE").contains("carol@example.com"));
        assertNotNull(cloud.getOutbox("carol@example.com"));
    }

    @Test
    public void authenticatorOpensTheSplashThenAnswersTheTokenOfTheSignIn() throws Exception {
        // The authenticator is called directly, without AccountManager, so its returned bundles
        // can be read; addAccount answers with a splash intent under KEY_INTENT, not with a
        // result.
        PeltenorAuthenticator authenticator = new PeltenorAuthenticator(app);
        Bundle options = new Bundle();
        options.putString(Constants.PELTENOR_ACCOUNT_APP_DEVELOPER, "developer");
        options.putString(Constants.PELTENOR_ACCOUNT_APP_SECRET, "secret");
        Intent add = authenticator.addAccount(null, Constants.PELTENOR_ACCOUNT_TYPE, "full", null, options)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginSplashActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("developer", add.getStringExtra(Constants.PELTENOR_ACCOUNT_APP_DEVELOPER));

        Account account = new Account("alice@example.com", Constants.PELTENOR_ACCOUNT_TYPE);
        // For an account added without password or data, getAuthToken also answers with an intent,
        // and that intent names the account under PARAM_USERNAME.
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        Intent signIn = authenticator.getAuthToken(null, account, "full", options).getParcelable(AccountManager.KEY_INTENT);
        assertEquals("alice@example.com", signIn.getStringExtra(LoginSplashActivity.PARAM_USERNAME));

        // the splash opens the sign-in form at once for the named account
        ActivityController<LoginSplashActivity> controller = Robolectric.buildActivity(LoginSplashActivity.class, signIn).setup();
        LoginSplashActivity splash = controller.get();
        waitFor(splash.getPeltenorSDKConnector()::isServiceBound);
        Intent formIntent = shadowOf(splash).getNextStartedActivity();
        signInAsAlice(controller, formIntent);
        // After the sign-in the splash returns the token, and a second getAuthToken call, with
        // null options, returns that same token directly instead of an intent.
        String token = shadowOf(splash).getResultIntent().getStringExtra(AccountManager.KEY_AUTHTOKEN);
        assertNotNull(token);
        assertEquals(token, authenticator.getAuthToken(null, account, "full", null).getString(AccountManager.KEY_AUTHTOKEN));
    }
}
