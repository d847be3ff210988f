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
            // The local object is returned when the binder lives in this process, so same-process
            // calls skip parceling.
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
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    // The token and the order of the three strings must match what the receiving
                    // side reads; transaction code 1 selects this method.
                    parcel.writeInterfaceToken("com.oplus.stdid.IStdID");
                    parcel.writeString(idtype);
                    parcel.writeString(appid);
                    parcel.writeString(did);
                    this.remote.transact(1, parcel, parcel2, 0);
                    // A remote exception is rethrown here, before any result is read.
                    parcel2.readException();
                    return parcel2.readString();
                } catch (RemoteException e) {
                    // The interface declares no checked exceptions, so the remote failure is rethrown unchecked
                    throw sneakyThrow(e);
                } finally {
                    // Both parcels are recycled on every path, including failures.
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Type erasure lets a checked exception escape without a throws clause; this never
             * returns normally.
             */
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }

    String getIdentifier(String str, String str2, String str3);
}
