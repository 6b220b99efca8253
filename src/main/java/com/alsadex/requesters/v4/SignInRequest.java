package com.alsadex.requesters.v4;

/** The body of a sign-in: login, password and, for a profile, the connector and its parameters. */
public class SignInRequest {

    public String login;
    public String password;
    public String connector;
    public String params;

    public SignInRequest(String login, String password, String connector, String params) {
        this.login = login;
        this.password = password;
        this.connector = connector;
        this.params = params;
    }
}
