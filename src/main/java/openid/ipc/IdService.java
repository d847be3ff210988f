/*
 * Defines a binder interface with one call that fetches an open id for a package, a business tag
 * and a digest string, along with a stub helper and a proxy for calling it across processes.
 * asInterface returns the local implementation when the binder lives in the same process and
 * otherwise wraps the binder in IdServiceProxy. The proxy marshals the three strings under
 * DESCRIPTOR with transaction code 1 and reads one string back.
 */
package openid.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import openid.util.StringHelper;

public interface IdService extends IInterface {


    String getOpenId(String pkg, String biz, String md5);


    abstract class IdServiceStub extends Binder implements IdService {
        /**
         * The value is decoded through StringHelper when the class loads; the proxy's interface
         * token must match the descriptor the remote service checks.
         */
        public static final String DESCRIPTOR = StringHelper.decode("Y29tLmhleXRhcC5vcGVuaWQuSU9wZW5JRA==");

        /**
         * A null binder returns null rather than a proxy.
         */
        public static IdService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IdService) {
                return (IdService) iInterface;
            }
            return new IdServiceProxy(binder);
        }

        public static class IdServiceProxy implements IdService {

            public IBinder remote;

            public IdServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public String getOpenId(String pkg, String biz, String md5) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    String openId;
                    try {
                        // The write order (token, pkg, biz, md5) is the wire format the remote
                        // side reads, so reordering these writes breaks the call.
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(pkg);
                        data.writeString(biz);
                        data.writeString(md5);
                        remote.transact(TRANSACTION_getOpenId, data, reply, 0);
                        // readException rethrows any exception the remote side wrote into the
                        // reply, before the result string is read.
                        reply.readException();
                        openId = reply.readString();
                    } finally {
                        // Both parcels are recycled whether transact succeeds or throws.
                        reply.recycle();
                        data.recycle();
                    }
                    return openId;
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            }


            @Override
            public IBinder asBinder() {
                return remote;
            }

            // rethrows checked exceptions (e.g. RemoteException) without declaring them
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
                throw (T) t;
            }
        }

        static final int TRANSACTION_getOpenId = 1;
    }
}
