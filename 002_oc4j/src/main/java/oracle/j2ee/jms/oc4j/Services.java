/*
 * Supplies the host-side services the embedded JMS server needs. It binds names into the
 * application server's naming context and records them in a process-wide map. It authenticates
 * users against the application server, runs tasks on its connection thread pool, and hashes,
 * compares and creates XA transaction ids. serverContext and the name map are static and shared by
 * every instance, and serverContext has to be set before bindLocalJVM is called.
 */
package oracle.j2ee.jms.oc4j;

import com.evermind.naming.ContextUtils;
import com.evermind.security.User;
import com.evermind.server.ApplicationServer;
import com.evermind.server.ThreadState;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.transaction.xa.Xid;

import oracle.as.j2ee.transaction.tpc.NormalXid;
import oracle.j2ee.jms.hostServices.JNDI;
import oracle.j2ee.jms.hostServices.Security;
import oracle.j2ee.jms.hostServices.Threading;
import oracle.j2ee.jms.hostServices.TransactionId;

/**
 * OC4J-specific JMS services.
 *
 */
final class Services
  implements JNDI, Security, Threading, TransactionId {
  /**
   * Keyed by bound name and shared by all instances; lookup reads it under the Services class
   * lock.
   */
  private static final Map jndiCtx = new HashMap();

  /**
   * Only the exact string true enables output, and the property is read once at class load, so
   * later changes have no effect.
   */
  private static final boolean DEBUG
    = "true".equals(System.getProperties().getProperty("oc4j.j2ee.jms." +
                                                       "unsupportedOptions" +
                                                       ".oc4j_debug"));

  static Context serverContext;

  // JNDI...
  public synchronized void bindLocalJVM(String name, Object object)
    throws NamingException {
    if (DEBUG)
      System.out.println("attempting to bind name: " + name);
    try {
      // A one-entry map holding just this name, handed to ContextUtils.bind.
      HashMap ctx = new HashMap();
      ctx.put(name, object);
      ContextUtils.bind(serverContext, ctx, true);
    } catch (NamingException ne) {
      if (DEBUG)
        System.out.println("binding failed:");
      if (DEBUG)
        ne.printStackTrace(System.out);
      throw ne;
    } catch (RuntimeException re) {
      if (DEBUG)
        System.out.println("binding failed:");
      if (DEBUG)
        re.printStackTrace(System.out);
      throw re;
    } finally {
      // Runs in finally, so the name is recorded for lookup even when the JNDI bind throws.
      // Under the class lock, as lookup reads the map under it.
      synchronized (Services.class) {
        jndiCtx.put(name, object);
      }
    }
    if (DEBUG)
      System.out.println("bind name done.");
  }
  public synchronized void unbindLocalJVM(String name) {
  }

  /**
   * Static synchronized, so it holds the Services.class lock, the same one the bind path takes
   * before writing the map.
   */
  public synchronized static Object lookup(String name) {
    return jndiCtx == null ? null : jndiCtx.get(name);
  }

  // Security...
  private final ApplicationServer oc4j;

  Services(ApplicationServer oc4j) {
    this.oc4j = oc4j;
  }

  /**
   * implement oracle.j2ee.jms.hostServices.Security.authenticate();
   * note: uses current thread user if name empty or null
   */
  public void authenticate(final String name, final String password) {
    if (DEBUG) { System.out.println("attempting to authenticate"); }
    try {
      // With no name, the password is ignored. The call passes if the thread already carries a
      // user, or else if the server has an anonymous user.
      if (name == null || "".equals(name)) {
        final User cur = ThreadState.getUser(null);
        if (cur == null) {
          if (this.oc4j.getAnonymousUser() == null)
            throw new SecurityException("no anonymous user");
        }
      } else {
        final User user = this.oc4j.getUser(name);
        if (user == null) {
          throw new SecurityException("no named user");
        } else {
          // A null password is checked as the empty string.
          if (! user.authenticate((password == null) ? "" : password)) {
            throw new SecurityException("authentication error");
          }
        }
      }
    } catch (SecurityException se) {
      if (DEBUG) { System.out.println("authentication failed:"); }
      if (DEBUG) { se.printStackTrace(System.out); }
      throw se;
    } catch (Throwable exc) {
      if (DEBUG) { System.out.println("authentication failed:"); }
      if (DEBUG) { exc.printStackTrace(System.out); }
      SecurityException se = new SecurityException("authentication failed");
      se.initCause(exc);
      throw se;
    }
    if (DEBUG) { System.out.println("authentication done."); }
  }

  // Threading...
  private static class OC4JThread implements Runnable { 
    Runnable runnable;
    String name;

    OC4JThread(Runnable runnable, String name) { 
      this.runnable = runnable;
      this.name = name;
    }
    /**
     * Renames the pooled thread before running the task. A failure to rename is logged and the
     * task still runs, and a null name leaves the thread name as it was.
     */
    public void run() { 
      try { 
        if (name != null) {
          if (DEBUG) System.out.println("attempting to set thread name " +
                                        "to: " + name);
          Thread.currentThread().setName(name);
          if (DEBUG) System.out.println("attempting to set thread name " +
                                        "to: " + name);
        }
      } catch (Throwable t) {
        if (DEBUG) System.out.println("setting thread name failed:");
        if (DEBUG) t.printStackTrace(System.out);
      }
      runnable.run();
    }
  }

  /**
   * Hands the wrapped task to the application server's connection thread pool rather than creating
   * a thread; launch failures are logged and rethrown.
   */
  public void start(Runnable runnable, String name)
    throws Exception { 
    if (DEBUG) System.out.println("attempting to start thread: "
                                  + name);
    try { 
      OC4JThread thread = new OC4JThread(runnable, name);
      this.oc4j.getConnectionThreadPool().launch(thread);
    } catch (Exception exc) {
      if (DEBUG) System.out.println("thread creation failed:");
      if (DEBUG) exc.printStackTrace(System.out);
      throw exc;
    }
    if (DEBUG) System.out.println("thread creation done.");
  }

  // TransactionId...
  public int hash(Xid xid) {
    // A NormalXid uses its own hashCode. Any other Xid sums the two array hashes and the format
    // id, with int overflow wrapping. For example, format id 2, global id {1} and a null branch
    // give 32 + 2 + 0 = 34.
    if (xid instanceof NormalXid)
      return ((NormalXid)xid).hashCode();
    return generateHash(xid.getGlobalTransactionId()) + xid.getFormatId() +
           generateHash(xid.getBranchQualifier());
  }

  public boolean areEqual(Xid xid1, Xid xid2) {
    return NormalXid.equals(xid1, xid2);
  }

  public Xid create(int formatId,
                    byte[] globalTransactionId, byte[] branchQualifier) {
    // The constructor takes the global id first and the format id second, unlike this method's
    // parameter order.
    return new NormalXid(globalTransactionId, formatId, branchQualifier);
  }

  private int generateHash(byte[] value) {
    // Same scheme as Arrays.hashCode for bytes: null gives 0 and an empty array gives 1. For {1,
    // 2} the steps are 31 * 1 + 1 = 32, then 31 * 32 + 2 = 994. Bytes are signed, so 0xFF adds -1.
    if (value == null) return 0;
    int hash = 1;
    for (int x = 0; x < value.length; x++)
      hash = 31 * hash + value[x];
    return hash;
  }
}
