package com.lanrera.juz.free;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Plays the system's part for started services: each started intent goes to one instance. */
final class Services {

  private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
  private int startId;

  /** Binding either service connects to its one instance, the cache first. */
  Services() {
    Application app = RuntimeEnvironment.getApplication();
    bindable(new Intent("com.lanrera.juz.free.AudioCache.action.START", null, app,
        AudioCacheService.class));
    bindable(new Intent("com.lanrera.juz.free.audio.action.START", null, app, AudioService.class));
  }

  private void bindable(Intent intent) {
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        intent, intent.getComponent(), controller(intent.getComponent().getClassName()).get()
            .onBind(intent));
  }

  <T extends Service> T get(Class<T> service) {
    return service.cast(controller(service.getName()).get());
  }

  private ServiceController<? extends Service> controller(String name) {
    return running.computeIfAbsent(name, n -> {
      try {
        return Robolectric.buildService(Class.forName(n).asSubclass(Service.class)).create();
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    });
  }

  /** Delivers started intents and main-thread work until the condition holds. */
  void await(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
      for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
          != null; ) {
        controller(i.getComponent().getClassName()).withIntent(i).startCommand(0, ++startId);
      }
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(10);
    }
    fail("timed out");
  }

  /** Lets about a second of background work and what it starts run its course. */
  void settle() throws InterruptedException {
    for (int i = 0; i < 20; i++) {
      await(() -> true);
      Thread.sleep(50);
    }
  }
}
