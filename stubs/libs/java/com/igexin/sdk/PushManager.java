// Stand-in for Getui push (com.igexin.sdk.PushManager): gives this install a push client id
// (kept in SharedPreferences "getui", key "clientid") and hands it to the registered
// GTIntentService once both initialize and registerPushIntentService have been called.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class PushManager {

    private static final String TAG = "PushManager";
    private static final PushManager INSTANCE = new PushManager();

    private String clientId;
    private Class<? extends GTIntentService> intentServiceClass;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized <T extends Service> void initialize(Context context, Class<T> pushServiceClass) {
        SharedPreferences prefs = context.getSharedPreferences("getui", Context.MODE_PRIVATE);
        String id = prefs.getString("clientid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("clientid", id).apply();
        }
        clientId = id;
        deliver(context);
    }

    public synchronized void registerPushIntentService(Context context,
                                                       Class<? extends GTIntentService> serviceClass) {
        intentServiceClass = serviceClass;
        deliver(context);
    }

    /** Called on the caller's thread; each initialize + register pair delivers the id once. */
    private void deliver(Context context) {
        if (clientId == null || intentServiceClass == null) {
            return;
        }
        String id = clientId;
        Class<? extends GTIntentService> serviceClass = intentServiceClass;
        clientId = null;
        intentServiceClass = null;
        try {
            GTIntentService service = serviceClass.getDeclaredConstructor().newInstance();
            service.onReceiveClientId(context.getApplicationContext(), id);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "cannot create " + serviceClass.getName(), e);
        }
    }
}
