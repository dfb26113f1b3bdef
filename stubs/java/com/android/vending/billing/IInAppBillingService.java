// Stand-in for the Play Store's in-app billing interface (a billing service, not rebuilt here).
// Stub is an in-process binder: asInterface hands back the service itself.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(IBinder binder) {
			// A remote binder gives null here; AIDL stubs return a proxy.
			if (binder instanceof IInAppBillingService)
				return (IInAppBillingService) binder;
			return null;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
