/*
 * Base screen that sets its layout, lazily binds one background service and passes it to callers
 * through a cached SingleSubject, and shows messages as a Snackbar on the root view or as a Toast
 * when there is none. The first call to getServiceObservable creates the subject and binds; later
 * calls return that subject, and onDestroy unbinds only if such a call made a connection.
 */
package com.welrovik.basecomponents.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.welrovik.basecomponents.services.BaseService;

import io.reactivex.Single;
import io.reactivex.subjects.SingleSubject;

/**
 * Base screen: sets the layout from getActivityId (-1 = the subclass sets its own), binds the
 * background service from getBackgroundServiceIntent on first request and unbinds it in onDestroy,
 * and shows messages on the root view.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * An instance field, so Kotlin code reads it both unqualified and as activity.TAG.
     */
    public final String TAG = "logd";

    /**
     * Created on first request and never reset; as a SingleSubject it keeps the service once
     * delivered, so late subscribers still receive it.
     */
    private SingleSubject<BaseService> service;
    private ServiceConnection serviceConnection;

    protected abstract int getActivityId();

    protected abstract View getRootView();

    public abstract Intent getBackgroundServiceIntent(Activity activity);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 skips setContentView, so the subclass must set its own content.
        if (getActivityId() != -1) {
            setContentView(getActivityId());
        }
    }

    @Override
    protected void onDestroy() {
        // Null means the service was never requested, so there is nothing to unbind; clearing the
        // field keeps a second call from unbinding twice.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    /**
     * Emits the bound service on the main thread; every subscriber gets the same instance.
     */
    public Single<? extends BaseService> getServiceObservable() {
        if (service == null) {
            service = SingleSubject.create();
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // The binder must be a BaseService.ServiceBinder or this cast throws; the
                    // service it yields completes the subject for current and later subscribers.
                    service.onSuccess(((BaseService.ServiceBinder) binder).getService());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            // BIND_AUTO_CREATE starts the service if it isn't running; the subject stays pending
            // until onServiceConnected fires.
            bindService(getBackgroundServiceIntent(this), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseService> void requestService(BaseService.Requester<T> requester) {
        // The cast to T is unchecked: the caller must ask for the type the bound service really
        // has, or the requester fails when it uses it.
        getServiceObservable().subscribe(s -> requester.requestService((T) s));
    }

    public void showMessage(String message) {
        View root = getRootView();
        if (root != null) {
            Snackbar.make(root, message, Snackbar.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    public void showMessageWithAction(String message, String action, View.OnClickListener listener) {
        View root = getRootView();
        // Without a root view the action and its listener are dropped and only the text is shown.
        if (root != null) {
            Snackbar.make(root, message, Snackbar.LENGTH_INDEFINITE).setAction(action, listener).show();
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    public boolean hasInternetConnection() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void forceCallGc() {
        Runtime.getRuntime().gc();
    }
}
