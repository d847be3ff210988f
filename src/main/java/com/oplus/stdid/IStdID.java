/*
 * A Binder interface with one call, getIdentifier, which sends three strings to a service and gets
 * one string back. Stub.asInterface gives back the object the binder holds locally when one is
 * registered under the descriptor. Otherwise it wraps the binder in Proxy. Proxy writes the
 * descriptor and the arguments into a parcel, runs transaction 1, rethrows any error the service
 * wrote, and reads the result string.
 */
package com.oplus.stdid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStdID extends IInterface {
    public static abstract class Stub extends Binder implements IStdID {
        public static IStdID asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Checking the same descriptor that Proxy writes lets a caller in the same process
            // skip marshalling.
            IInterface queryLocalInterface = binder.queryLocalInterface("com.oplus.stdid.IStdID");
            if (queryLocalInterface != null && (queryLocalInterface instanceof IStdID)) {
                return (IStdID) queryLocalInterface;
            }
            return new Proxy(binder);
        }

        public static class Proxy implements IStdID {
            public IBinder remote;

            public Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getIdentifier(String idtype, String appid, String did) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.stdid.IStdID");
                    data.writeString(idtype);
                    data.writeString(appid);
                    data.writeString(did);
                    // Flags 0 make this a blocking two-way call, and the three strings must be
                    // written in the order the service reads them.
                    this.remote.transact(1, data, reply, 0);
                    // This must run before readString so that an exception written by the service
                    // is thrown instead of being read as data.
                    reply.readException();
                    return reply.readString();
                } catch (RemoteException e) {
                    // The interface declares no checked exceptions, so the remote failure is rethrown unchecked
                    throw sneakyThrow(e);
                } finally {
                    // Both pooled parcels go back to the pool on every path, including when a
                    // RemoteException is rethrown.
                    reply.recycle();
                    data.recycle();
                }
            }

            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }

    String getIdentifier(String idtype, String appid, String did);
}
