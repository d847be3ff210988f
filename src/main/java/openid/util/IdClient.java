package openid.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Binds once to a system ID service and asks it for one identifier at a time. Queries run off the
 * main thread: the connection arrives on the main thread while the query waits for it.
 */
public abstract class IdClient<T> {
    public T service;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (IdClient.this) {
                service = asInterface(binder);
                IdClient.this.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (IdClient.this) {
                service = null;
            }
        }
    };

    protected abstract Intent serviceIntent();

    protected abstract T asInterface(IBinder binder);

    protected abstract String ask(T service, Context context, String type);

    /** The identifier of the given type, or "" when the service cannot be reached. */
    public synchronized String query(Context context, String type) {
        try {
            if (service == null && context.bindService(serviceIntent(), connection, Context.BIND_AUTO_CREATE)) {
                for (int i = 0; service == null && i < 30; i++) {
                    wait(100);
                }
            }
            return service == null ? "" : ask(service, context, type);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "query " + type + " failed", e);
            return "";
        }
    }
}
