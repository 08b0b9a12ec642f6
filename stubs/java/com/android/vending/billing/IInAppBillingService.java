// Stands in for the Play Store's in-app billing service (AIDL, API version 3); the calls are
// answered in this process by LocalBillingService.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        private static IInAppBillingService sLocalService;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives the service behind a binder. No Play Store runs here, so a binder that is not a
         * registered Stub (or none at all) gives the in-process stand-in.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            // Generated AIDL code gives null for a null binder and a remote proxy for a remote
            // one; this stub gives LocalBillingService instead.
            if (obj != null) {
                IInterface local = obj.queryLocalInterface(DESCRIPTOR);
                if (local instanceof IInAppBillingService)
                    return (IInAppBillingService) local;
            }

            synchronized (Stub.class) {
                if (sLocalService == null)
                    sLocalService = new LocalBillingService();
                return sLocalService;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
