/*
 * Holds one user's credentials and session state and mirrors them into preferences through
 * PreferencesManager. A principal is built empty, from stored preferences, or from explicit
 * credentials that the constructor checks. The server login token is then set with setLoginToken,
 * which stamps lastLogin and then either persists all fields or wipes the saved keys, depending on
 * saveLogin. isLoggedIn needs an identifier plus a non-empty login token, and isExpired compares
 * the clock with the expiration time. The string constants are the preference keys shared by load,
 * save and wipe.
 */
package com.peltenor.sdk.service;

import android.content.Context;
import android.text.TextUtils;

import com.peltenor.sdk.Constants;
import com.peltenor.sdk.common.PreferencesManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class UserPrincipal {
    public static enum LoginMethods {
        Login, Registration
    }

    /**
     * Preference keys shared by loadFromStorage, saveToStorage and wipeSavedLogin; renaming one
     * leaves values already stored under the old key unread.
     */
    public static final String USER_NAME = "userName";
    public static final String USER_EMAIL = "userEmail";
    public static final String USER_LOGIN = "userLogin";
    public static final String USER_PASSWORD = "userPassword";
    public static final String EXT_TOKEN_TYPE = "extTokenType";
    public static final String EXT_LOGIN_TOKEN = "extToken";
    public static final String USER_LOGIN_TOKEN = "loginToken";
    public static final String USER_TOKEN_EXPIRATION = "tokenExpirations";
    public static final String USER_LOGIN_METHOD = "loginMethod";
    public static final String RM_TOKEN = "rmToken";
    public static final String SAVE_LOGIN = "saveLogin";
    public static final String FILE_SYNC_ENABLED = "fileSyncEnabled";
    public static final String FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";
    public static final String FACEBOOK_ACCESS_TOKEN_EXPIRE = "facebookAccessTokenExpire";

    private String userName;
    private String rmToken;
    private String email;
    private String login;
    private String password;
    private boolean saveLogin;
    private Date lastLogin;
    private Date expirationTime;
    private String loginToken;
    private Constants.ACCOUNT_TYPE accountType;
    private String extLoginToken;
    private UserPrincipal.LoginMethods loginMethod = LoginMethods.Login;

    /**
     * One hour in milliseconds (60 * 60 * 1000 = 3600000).
     */
    private static final long DEFAULT_EXPIRATION = 60 * 60 * 1000;
    /**
     * Fifteen minutes in milliseconds (900000); isExpired reports expiry this long before
     * expirationTime.
     */
    private static final long RELOGIN_THERESHOLD = 15 * 60 * 1000;

    public UserPrincipal() {
    }

    public UserPrincipal(Context context) {
        loadFromStorage(context);
    }

    /**
     * Needs at least one identifier (email, login or external token) and either a password or an
     * external token, so an external-token login may omit the password. Example: email "a@b",
     * login null, password "x" passes; email and login both "a@b" throws "Login equals to Email".
     * The login token starts null, so isLoggedIn stays false until setLoginToken is called.
     */
    public UserPrincipal(String userName, String email, String login, Constants.ACCOUNT_TYPE accountType, String extLoginToken, String password, boolean saveLogin)
            throws IllegalArgumentException {
        if(TextUtils.isEmpty(email) && TextUtils.isEmpty(login) && TextUtils.isEmpty(extLoginToken))
            throw new IllegalArgumentException("Email and Login");

        if(TextUtils.isEmpty(password) && TextUtils.isEmpty(extLoginToken))
            throw new IllegalArgumentException("Password");

        if((!TextUtils.isEmpty(email) && email.equals(login)) || (!TextUtils.isEmpty(login) && login.equals(email)))
            throw new IllegalArgumentException("Login equals to Email");

        this.userName = userName;
        this.email = email;
        this.login = login;
        this.password = password;
        this.saveLogin = saveLogin;
        this.accountType = accountType;
        this.extLoginToken = extLoginToken;
        loginToken = null;
    }

    /**
     * True as soon as any identifier is present, even without a login token; isLoggedIn also needs
     * the token, so the two differ while a login is in progress.
     */
    public boolean isLoggingIn() {
        return !TextUtils.isEmpty(email) || !TextUtils.isEmpty(login) || !TextUtils.isEmpty(extLoginToken);
    }

    public boolean isLoggedIn() {
        return (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(login) || !TextUtils.isEmpty(extLoginToken))
                && !TextUtils.isEmpty(loginToken);
    }

    /**
     * Overwrites every field from preferences except saveLogin and lastLogin, which saveToStorage
     * never writes, so saveLogin keeps its current value (false on a new instance).
     */
    public void loadFromStorage(Context context) {
        setUserName(PreferencesManager.getStringValue(context, USER_NAME));
        setEmail(PreferencesManager.getStringValue(context, USER_EMAIL));
        setLogin(PreferencesManager.getStringValue(context, USER_LOGIN));
        setPassword(PreferencesManager.getStringValue(context, USER_PASSWORD));
        // The account type is stored as its enum ordinal; a missing value reads as 0, the first
        // ACCOUNT_TYPE constant.
        setAccountType(Constants.ACCOUNT_TYPE.values()[PreferencesManager.getIntValue(context, EXT_TOKEN_TYPE, 0)]);
        setExtLoginToken(PreferencesManager.getStringValue(context, EXT_LOGIN_TOKEN));
        setRMToken(PreferencesManager.getStringValue(context, RM_TOKEN));
        loginToken = PreferencesManager.getStringValue(context, USER_LOGIN_TOKEN);

        // The expiration key is read twice: a stored or missing 0 gives null, and any other value
        // becomes the Date held by cal. The currentTimeMillis default only fills cal and is
        // dropped when the key is missing.
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(PreferencesManager.getLongValue(context, USER_TOKEN_EXPIRATION, System.currentTimeMillis()));
        setExpirationTime(PreferencesManager.getLongValue(context, USER_TOKEN_EXPIRATION, 0L) == 0L ? null : cal.getTime());
        // The login method is also stored as an ordinal and defaults to Login.
        loginMethod = LoginMethods.values()[PreferencesManager.getIntValue(context, USER_LOGIN_METHOD, LoginMethods.Login.ordinal())];
    }

    /**
     * Writes every persisted field; accountType and loginMethod must be non-null because their
     * ordinals are taken.
     */
    public void saveToStorage(Context context) {
        PreferencesManager.setStringValue(context, USER_NAME, getUserName());
        PreferencesManager.setStringValue(context, USER_EMAIL, getEmail());
        PreferencesManager.setStringValue(context, USER_LOGIN, getLogin());
        PreferencesManager.setStringValue(context, USER_PASSWORD, getPassword());
        PreferencesManager.setIntValue(context, EXT_TOKEN_TYPE, getAccountType().ordinal());
        PreferencesManager.setStringValue(context, EXT_LOGIN_TOKEN, getExtLoginToken());
        PreferencesManager.setStringValue(context, USER_LOGIN_TOKEN, getLoginToken());
        PreferencesManager.setLongValue(context, USER_TOKEN_EXPIRATION, expirationTime == null ? 0L : expirationTime.getTime());
        PreferencesManager.setIntValue(context, USER_LOGIN_METHOD, getLoginMethod().ordinal());
        PreferencesManager.setStringValue(context, RM_TOKEN, getRMToken());
    }

    /**
     * Resets the same keys to null or zero defaults in storage only; the fields of any live
     * instance are left unchanged.
     */
    public static void wipeSavedLogin(Context context) {
        PreferencesManager.setStringValue(context, USER_NAME, null);
        PreferencesManager.setStringValue(context, USER_EMAIL, null);
        PreferencesManager.setStringValue(context, USER_LOGIN, null);
        PreferencesManager.setStringValue(context, USER_PASSWORD, null);
        PreferencesManager.setIntValue(context, EXT_TOKEN_TYPE, 0);
        PreferencesManager.setStringValue(context, EXT_LOGIN_TOKEN, null);
        PreferencesManager.setStringValue(context, USER_LOGIN_TOKEN, null);
        PreferencesManager.setLongValue(context, USER_TOKEN_EXPIRATION, 0L);
        PreferencesManager.setIntValue(context, USER_LOGIN_METHOD, LoginMethods.Login.ordinal());
        PreferencesManager.setStringValue(context, RM_TOKEN, null);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRMToken() {
        return rmToken;
    }

    public void setRMToken(String rmToken) {
        this.rmToken = rmToken;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    public Date getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(Date expirationTime) {
        this.expirationTime = expirationTime;
    }

    public String getLoginToken() {
        return loginToken;
    }

    /**
     * A non-empty token counts as a new login and stamps lastLogin with the current time; a null
     * or empty token leaves lastLogin as it was.
     */
    public void setLoginToken(Context context, String loginToken) {
        this.loginToken = loginToken;

        if(!TextUtils.isEmpty(this.loginToken))
            lastLogin = new Date();

        // Each token change is either written through to preferences or, when saveLogin is false,
        // clears any saved credentials from an earlier session.
        if(isSaveLogin())
            saveToStorage(context);
        else
            wipeSavedLogin(context);
    }

    public boolean isSaveLogin() {
        return saveLogin;
    }

    public void setSaveLogin(boolean saveLogin) {
        this.saveLogin = saveLogin;
    }

    /**
     * Only expirationTime decides the result, and with no expiration set it always returns false.
     * Example: an expiration at 12:00 makes calls from 11:45:00 onward return true, because 900000
     * ms are subtracted first.
     */
    public boolean isExpired() {
        boolean result = false;

        Date now = new Date();
        // Side effect: the first check on a principal without lastLogin stamps it with the current
        // time, though the result does not use it.
        if(lastLogin == null)
            lastLogin = now;

        // counts as expired once inside the re-login window before the expiration time
        if(expirationTime != null)
            result = now.getTime() >= expirationTime.getTime() - RELOGIN_THERESHOLD;

        return result;
    }

    public String getExtLoginToken() {
        return extLoginToken;
    }

    public void setExtLoginToken(String extLoginToken) {
        this.extLoginToken = extLoginToken;
    }

    public Constants.ACCOUNT_TYPE getAccountType() {
        return accountType;
    }

    public void setAccountType(Constants.ACCOUNT_TYPE accountType) {
        this.accountType = accountType;
    }

    /**
     * Only a case-insensitive match of "registration" yields Registration; null, empty or any
     * other text yields Login. Like setLoginToken, it then saves or wipes the stored login
     * depending on saveLogin.
     */
    public void setLoginMethod(Context context, String loginMethod) {
        this.loginMethod = TextUtils.isEmpty(loginMethod)
                ? LoginMethods.Login
                : "registration".equalsIgnoreCase(loginMethod)
                    ? LoginMethods.Registration
                    : LoginMethods.Login;

        if(isSaveLogin())
            saveToStorage(context);
        else
            wipeSavedLogin(context);
    }

    public UserPrincipal.LoginMethods getLoginMethod() {
        return loginMethod;
    }
}
