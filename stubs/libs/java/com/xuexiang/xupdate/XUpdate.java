// Stand-in for XUpdate (com.xuexiang.xupdate.XUpdate): entry point of a version check.
package com.xuexiang.xupdate;

import android.content.Context;

public final class XUpdate {

    private XUpdate() {
    }

    /** A version check shown in context (an Activity, for the dialog). */
    public static UpdateManager.Builder newBuild(Context context) {
        return new UpdateManager.Builder(context);
    }
}
