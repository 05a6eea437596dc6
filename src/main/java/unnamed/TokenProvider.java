/*
 * Names the content provider URI, and its host_token child, from which TokenRequester reads the
 * stored host token.
 */
package unnamed;

import android.net.Uri;

public interface TokenProvider {
    Uri PROVIDER_URI = Uri.parse("content://com.idsmanager.ssohostlibrary.provider");

    Uri HOST_TOKEN_URI = PROVIDER_URI.buildUpon().appendPath("host_token").build();
}
