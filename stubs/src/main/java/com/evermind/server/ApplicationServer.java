// Stand-in for the host application server itself: its name and build, its users (named users
// with passwords and an anonymous user), its connection thread pool and its state factory.
package com.evermind.server;

import com.evermind.security.User;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ApplicationServer {
  public static final String INFO = "JMS host stand-in 1.0";
  private static final String BUILD_NUMBER = "1";

  private final Map        m_users = new HashMap();
  private User             m_anonymousUser = null;
  private final ThreadPool m_connectionThreadPool = new ThreadPool();
  private static final StateFactory m_stateFactory = new StateFactory();

  public static String getBuildNumber() {
    return BUILD_NUMBER;
  }

  /**
   * Adds (or replaces) a named user with its password, and returns it.
   */
  public synchronized User addUser(String name, String password) {
    User user = new User(password);
    m_users.put(name, user);
    return user;
  }

  /**
   * The named user, or null when there is no such user.
   */
  public synchronized User getUser(String name) {
    return (User)m_users.get(name);
  }

  /**
   * Sets the user that anonymous callers work as; null means anonymous callers are refused.
   */
  public synchronized void setAnonymousUser(User user) {
    m_anonymousUser = user;
  }

  public synchronized User getAnonymousUser() {
    return m_anonymousUser;
  }

  public ThreadPool getConnectionThreadPool() {
    return m_connectionThreadPool;
  }

  public static StateFactory stateFactory() {
    return m_stateFactory;
  }

  /**
   * Runs each launched task on a pooled daemon thread.
   */
  public static class ThreadPool {
    private final ExecutorService m_executor
      = Executors.newCachedThreadPool(new ThreadFactory() {
          public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "connection pool thread");
            thread.setDaemon(true);
            return thread;
          }
        });

    public void launch(Runnable task) {
      m_executor.execute(task);
    }
  }

  /**
   * The host's monitoring states: each created state is kept by noun and name.
   */
  public static class StateFactory {
    private final Map m_states = new HashMap();

    public synchronized void create(String noun, String name, String value,
                                    String description, String onsConf) {
      m_states.put(noun + "/" + name, value);
    }
  }
}
