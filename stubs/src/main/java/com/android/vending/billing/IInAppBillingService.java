/*
 * Stand-in for Google Play's in-app billing service interface (v3), which no registry serves.
 * It is not Play: Stub.asInterface hands the app a LocalBillingService, which answers unpaid
 * unless a test reports a purchase to it through its own call.
 */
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

        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service held by the binder when it is a local one (as a test hands it in), else an unpaid one. */
        public static IInAppBillingService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            // A null or remote binder gives a new LocalBillingService here, where AIDL-generated
            // asInterface returns null for null and a proxy for a remote binder.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : new LocalBillingService();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
