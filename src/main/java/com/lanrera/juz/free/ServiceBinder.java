package com.lanrera.juz.free;

import android.os.Binder;
import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; weak, so a client cannot keep it alive. */
public class ServiceBinder<T> extends Binder {

  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<>(service);
  }
}
