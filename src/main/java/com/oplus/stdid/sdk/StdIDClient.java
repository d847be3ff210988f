/*
 * Adapts IdClient to the IStdID service. It supplies the intent that binds the service and turns
 * the returned binder into an IStdID proxy. It then asks that proxy for an identifier of a given
 * type, passing the caller's package name and its SHA1 signature digest.
 */
package com.oplus.stdid.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.oplus.stdid.IStdID;

import openid.util.IdClient;
import openid.util.IdHelper;

/** The system ID service of the "com.oplus.stdid" package, bound through IStdID. */
public class StdIDClient extends IdClient<IStdID> {
    /**
     * Holds a single StdIDClient, created when Holder is first loaded.
     */
    public static class Holder {
        public static final StdIDClient instance = new StdIDClient();
    }

    @Override
    protected Intent serviceIntent() {
        return new Intent("com.oplus.stdid.IStdID").setPackage("com.oplus.stdid");
    }

    @Override
    protected IStdID asInterface(IBinder binder) {
        return IStdID.Stub.asInterface(binder);
    }

    @Override
    protected String ask(IStdID service, Context context, String type) {
        return service.getIdentifier(type, context.getPackageName(), IdHelper.signDigest(context, "SHA1"));
    }
}
