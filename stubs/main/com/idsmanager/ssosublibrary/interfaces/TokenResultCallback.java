/*
 * Stand-in for the SSO sub-library's callback type (com.idsmanager.ssosublibrary), which no
 * registry serves: the result of TokenRequester.request().
 */
package com.idsmanager.ssosublibrary.interfaces;

import com.idsmanager.ssosublibrary.data.RPToken;

public interface TokenResultCallback {
    void requestSuccess(RPToken token);

    /** An ErrorCode appCode, or 101 when no host token is stored. */
    void requestError(int error);
}
