/*
 * Gives bound clients direct access to the running service: onBind returns the one ServiceBinder
 * each instance holds, whose getService returns the service object itself, and Requester lets
 * callers receive a service of a given subtype.
 */
package com.welrovik.basecomponents.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class BaseService extends Service {
    public final static String TAG = "logd";
    private ServiceBinder binder = new ServiceBinder();
    private final BaseService service = this;

    public BaseService() {
        super();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public class ServiceBinder extends Binder {
        public BaseService getService() {
            return service;
        }
    }

    public static interface Requester<T extends BaseService> {
        public abstract void requestService(T service);
    }
}
