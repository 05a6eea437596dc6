/*
 * Stand-in for the SSO sub-library's response type (com.idsmanager.ssosublibrary), which no
 * registry serves: the body of the sign-in server's rp_login answer, as Gson fills it.
 */
package com.idsmanager.ssosublibrary.net.response;

public class RPTokenResponse {
    public String rpToken;
    public String idToken;
}
