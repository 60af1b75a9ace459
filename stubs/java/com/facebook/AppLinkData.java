// Stand-in for the Facebook SDK's AppLinkData: fetchDeferredAppLinkData answers on a background thread with
// the link set through the static hook setDeferredAppLink(Uri) (null, i.e. no link, by default).
package com.facebook;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private static volatile Uri deferredAppLink;

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public static void setDeferredAppLink(Uri uri) {
        deferredAppLink = uri;
    }

    /**
     * The context is unused; the SDK gets the app id through it to ask Facebook's servers.
     */
    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler handler) {
        final Uri link = deferredAppLink;
        new Thread(new Runnable() {
            public void run() {
                handler.onDeferredAppLinkDataFetched(link == null ? null : new AppLinkData(link));
            }
        }).start();
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
