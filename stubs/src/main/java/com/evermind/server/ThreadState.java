// Stand-in for the host application server: the state it keeps per thread, here the user a thread
// works for.
package com.evermind.server;

import com.evermind.security.User;

import java.util.Map;
import java.util.WeakHashMap;

public final class ThreadState {
  private static final Map users = new WeakHashMap();

  private ThreadState() {
  }

  /**
   * The user the given thread (null: the current thread) works for, or null.
   */
  public static synchronized User getUser(Thread thread) {
    return (User)users.get(thread == null ? Thread.currentThread() : thread);
  }

  /**
   * Sets (null: clears) the user the current thread works for.
   */
  public static synchronized void setUser(User user) {
    if (user == null)
      users.remove(Thread.currentThread());
    else
      users.put(Thread.currentThread(), user);
  }
}
