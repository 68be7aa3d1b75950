package com.dalvitix.dev9.englishaudiobiblekjv;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns from onBind. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; clients call serviceRef.get().
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
