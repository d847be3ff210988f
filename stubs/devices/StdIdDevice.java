// Stand-in for the system ID service of the "com.oplus.stdid" package (a device): a bound service's
// binder that answers the IStdID transaction (code 1: id type, app id, signing digest -> identifier).
package devices;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StdIdDevice extends Binder {
    public static final String DESCRIPTOR = "com.oplus.stdid.IStdID";
    private final Map<String, String> ids = new HashMap<>();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        String type = data.readString();
        String appId = data.readString();
        reply.writeNoException();
        reply.writeString(identifier(type, appId));
        return true;
    }

    /** Device ids are made once; AUID and APID are one per app. */
    private synchronized String identifier(String type, String appId) {
        String key = "AUID".equals(type) || "APID".equals(type) ? type + "/" + appId : type;
        String id = ids.get(key);
        if (id == null) {
            id = UUID.randomUUID().toString();
            ids.put(key, id);
        }
        return id;
    }
}
