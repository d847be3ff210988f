/*
 * Fills in IdClient's three hooks for the service behind IdService: the bind intent, the
 * binder-to-interface conversion and the getOpenId call. Holder.instance is created the first time
 * Holder is used, so all callers share one client and its binding.
 */
package openid.util;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import openid.ipc.IdService;

/** The legacy open-ID service, bound through IdService. */
public class LegacyIdClient extends IdClient<IdService> {
    public static class Holder {
        public static final LegacyIdClient instance = new LegacyIdClient();
    }

    @Override
    protected Intent serviceIntent() {
        return new Intent(IdService.IdServiceStub.DESCRIPTOR).setPackage(StringHelper.decode("Y29tLmhleXRhcC5vcGVuaWQ="));
    }

    @Override
    protected IdService asInterface(IBinder binder) {
        return IdService.IdServiceStub.asInterface(binder);
    }

    @Override
    protected String ask(IdService service, Context context, String type) {
        // Passes the caller's package name, the requested type and a value from
        // IdHelper.signDigest with "MD5".
        return service.getOpenId(context.getPackageName(), type, IdHelper.signDigest(context, "MD5"));
    }
}
