/*
 * Reports, for one SDK name, which of two stored heartbeat checks pass at the current time. The
 * factory method b registers a lambda that takes a Context and a set of e_2 from the container and
 * calls the private constructor. That constructor wraps a supplier of g_2.a(context) in w and
 * stores it as a_4, which a reads on every call.
 */
package com.google.firebase.k;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.o;
import com.google.firebase.components.u;
import com.google.firebase.components.w;
import com.google.firebase.l.b;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Works out the heartbeat code for an SDK from the stored heartbeat state.
 */
public class d_2 implements f_2 {

  private b<g_2> a_4;

  private static final ThreadFactory b =
      (command) -> new Thread(command, "heartbeat-information-executor");

  private d_2(Context context, Set<e_2> heartBeatConsumers) {
    // A core size of 0 with a maximum of 1 and an unbounded queue means at most one named thread
    // runs, and it ends after 30 idle seconds.
    this(
        new w<>(() -> g_2.a(context)),
        heartBeatConsumers,
        new ThreadPoolExecutor(
            /*corePoolSize=*/ 0,
            /*maximumPoolSize=*/ 1,
            /*keepAliveTime=*/ 30L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            b));
  }

  d_2(
      b<g_2> storageProvider,
      Set<e_2> registrars,
      Executor executor) {
    this.a_4 = storageProvider;
  }

  public static n<f_2> b() {
    n.b builder = n.a(f_2.class);
    builder.b(u.i(Context.class));
    builder.b(u.j(e_2.class));
    builder.e((o container) ->
        new d_2(
            container.a(Context.class),
            container.d(e_2.class)));
    return builder.c();
  }

  @Override
  public f_2.a a(String sdk) {
    long now = System.currentTimeMillis();
    // Both checks run on every call with the same timestamp, the SDK check first. The two booleans
    // then choose one of four codes; for example, true and false give SDK.
    boolean storedSdk = a_4.get().d(sdk, now);
    boolean storedGlobal = a_4.get().c(now);

    if (storedSdk && storedGlobal) {
      return f_2.a.COMBINED;
    } else if (storedGlobal) {
      return f_2.a.GLOBAL;
    } else if (storedSdk) {
      return f_2.a.SDK;
    } else {
      return f_2.a.NONE;
    }
  }
}
