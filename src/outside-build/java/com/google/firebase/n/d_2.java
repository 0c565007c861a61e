/*
 * Builds a user agent string once from the injected set of g_2 and returns it from a. When the
 * registrar's current b() set is not empty, a string built the same way from that set is appended.
 */
package com.google.firebase.n;

import com.google.firebase.components.n;
import com.google.firebase.components.o;
import com.google.firebase.components.u;

import java.util.Iterator;
import java.util.Set;

/**
 * Publishes a user agent string built from the names and versions of the registered libraries.
 */
public class d_2 implements i_2 {

  private final e_2 b;
  private final String a;

  d_2(Set<g_2> libraries, e_2 registrar) {
    this.a = d(libraries);
    this.b = registrar;
  }

  public static n<i_2> b() {
    n.b builder = n.a(i_2.class);
    builder.b(u.j(g_2.class));
    builder.e((o container) ->
        new d_2(
                container.d(g_2.class),
                e_2.a()));
    return builder.c();
  }

  /**
   * Joins each element as b()/c(), in iterator order, with one space between entries and none
   * after the last. For example, two entries x/1 and y/2 give "x/1 y/2".
   */
  private static String d(Set<g_2> libraries) {
    StringBuilder userAgent = new StringBuilder();
    Iterator<g_2> iterator = libraries.iterator();
    while (iterator.hasNext()) {
      g_2 info = iterator.next();
      userAgent.append(info.b()).append('/').append(info.c());
      if (iterator.hasNext()) {
        userAgent.append(' ');
      }
    }
    return userAgent.toString();
  }

  @Override
  public String a() {
    if (b.b().isEmpty()) {
      return a;
    }
    return a + " " + d(b.b());
  }
}
