/*
 * Hosts a JMS server inside the application server. bind opens a locked single-file byte store and
 * builds the server config, with one Services object supplying JNDI, security, threading and
 * transaction ids. It then creates and starts the server and lets the XML config apply its
 * settings. setConfig has to run before bind, because bind casts the stored config to read the
 * port and address. destroy undoes bind, and the static lookup exposes the names that Services has
 * recorded.
 */
package oracle.j2ee.jms.oc4j;

import com.evermind.server.ApplicationServer;
import com.evermind.server.Server;

import java.util.List;

import javax.naming.Context;

import oracle.j2ee.jms.api.AdminConnection;
import oracle.j2ee.jms.hostServices.ByteStore;

/**
 * OC4J JMS Server
 *
 */
public final class JMSServer extends Server {
  private ApplicationServer oc4j;
  private oracle.j2ee.jms.Server jmsServer;

  public JMSServer(ApplicationServer oc4j) {
    this.oc4j = oc4j;
  }

  private ByteStore byteStore = null;
  private JMSServerConfig jmsServerConfig;


  public void hasChanged(List componentsToRefresh) {
    // ignore
  }

  public void refresh() {
    // ignore
  }

  /**
   * Any config that is not an XMLJMSServerConfig fails here with ClassCastException; otherwise
   * this server is registered with the config.
   */
  public void setConfig(JMSServerConfig jmsServerConfig)
    throws InstantiationException {
      this.jmsServerConfig = jmsServerConfig;
      ((XMLJMSServerConfig)jmsServerConfig).setJMSServer(this);
    }

  /**
   * Stops the server before closing the byte store, then destroys it. The byte store is closed
   * even when the stop fails. Any failure, including a null server when bind never got that far,
   * is swallowed so that super.destroy always runs.
   */
  public void destroy(String reason) {
    if (true) System.out.println("shutting down server...");
    try {
      try {
        jmsServer.stop();
      } finally {
        try { byteStore.close(); } catch (Throwable ignore) { }
      }
      jmsServer.destroy();
      if (true) System.out.println("server shut down.");
    } catch (Throwable ignore) { }
    // do this last...
    super.destroy(reason);
  }

  public AdminConnection createAdminConnection()
    throws Exception {
    return jmsServer.createAdminConnection();
  }

  /**
   * Static and assigned only by bind, so lookup returns null until bind has run.
   */
  private static volatile Services services;

  public synchronized static Object lookup(String name) {
    return services == null ? null : services.lookup(name);
  }

  private static JMSServer oc4jJMSServer = null;

  public synchronized void bind(Context ctx) {
    if (true) System.out.println("enter JMSServer.bind");
    // Static and read by every Services.bindLocalJVM call, so it is set before any Services object
    // is handed to the JMS server.
    Services.serverContext = ctx;
    // start JMS server...
    try {
      if (true) System.out.println("instantiating server...");
      services = new Services(oc4j);
      oracle.j2ee.jms.Server.Config config
        = new oracle.j2ee.jms.Server.Config();
      // With a build number of 42, the provider name ends in (build "42").
      config.providerName
        = ApplicationServer.INFO
          + " (build \"" + ApplicationServer.getBuildNumber() + "\")";
      ByteStore.Config byteStoreConfig = new ByteStore.Config();
      // A relative name, so the file is resolved against the process working directory. With
      // createIfDoesNotExist set, SingleFile.open skips its existence check and the rw open
      // creates the file.
      byteStoreConfig.name = "jms.dat";
      byteStoreConfig.createIfDoesNotExist = true;
      try {
        // A failure is rewrapped with the file name and then reaches the outer catch, leaving
        // jmsServer null.
        byteStore = SingleFile.open(byteStoreConfig);
      } catch (Throwable exc) {
        throw new Exception(
          "unable to open file: " + byteStoreConfig.name, exc);
      }
      config.byteStoreService = byteStore;
      config.jndiService = services;
      config.securityService = services;
      config.threadingService = services;
      config.xidService = services;
      config.port = ((XMLJMSServerConfig)jmsServerConfig).getPort();
      config.address = ((XMLJMSServerConfig)jmsServerConfig).getAddress();
      if (true) System.out.println("creating server...");
      jmsServer = oracle.j2ee.jms.Server.create(config);
      if (true) System.out.println("server created.");
      if (true) System.out.println("starting server...");
      jmsServer.start();
      if (true) System.out.println("server started.");
      // configure JMS server...
      ((XMLJMSServerConfig)jmsServerConfig).configureJMSServer();
    }
    catch (Throwable exc) {
      System.out.println("server start failed.");
      exc.printStackTrace(System.out);
    }
    if (true) System.out.println("exit JMSServer.bind");
  }
}
