/*
 * Stand-in for the SSO sub-library's token type (com.idsmanager.ssosublibrary), which no registry
 * serves: the RP token and the ID token the sign-in server issued.
 */
package com.idsmanager.ssosublibrary.data;

import com.google.gson.Gson;

public class RPToken {
    public final String rpToken;
    public final String idToken;

    public RPToken(String rpToken, String idToken) {
        this.rpToken = rpToken;
        this.idToken = idToken;
    }

    /** Reads {"rpToken": ..., "idToken": ...}, as the token broadcast carries it. */
    public static RPToken fromJson(String json) {
        return new Gson().fromJson(json, RPToken.class);
    }
}
