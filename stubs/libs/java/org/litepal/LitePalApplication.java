// Stand-in for LitePal (org.litepal.LitePalApplication): the application class that keeps the
// application context for the object store and for callers of getContext().
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

    private static Context sContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    /** The running application, or null before it is created. */
    public static Context getContext() {
        return sContext;
    }
}
