package com.alsadex.auth;

/** What a login asks for: the event whose account is managed, and hints for the login form. */
public class AuthOptions {

    private final long mEventId;
    private final String mHintLogin;
    private final String mHintPassword;

    public AuthOptions(long eventId, String hintLogin, String hintPassword) {
        mEventId = eventId;
        mHintLogin = hintLogin;
        mHintPassword = hintPassword;
    }

    public long getEventId() {
        return mEventId;
    }

    public String getHintLogin() {
        return mHintLogin;
    }

    public String getHintPassword() {
        return mHintPassword;
    }
}
