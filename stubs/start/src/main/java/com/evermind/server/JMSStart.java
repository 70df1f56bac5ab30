// Stand-in for the host application server's start of its JMS server: it does the host's part
// only. It reads a jms.xml (the argument, or the one shipped with the server), checks it, creates
// the JMS server with the host (users "jmsuser"/"jmspass" and an anonymous user, as the shipped
// jms.xml needs), binds it into the host's naming context, and destroys it when the process stops.
package com.evermind.server;

import com.evermind.naming.MemoryContext;

import java.io.File;
import java.net.URL;

import javax.naming.Context;

import oracle.j2ee.jms.oc4j.JMSServer;
import oracle.j2ee.jms.oc4j.XMLJMSServerConfig;

public final class JMSStart {
  private JMSStart() {
  }

  /**
   * Reads and checks the configuration at url, then creates, configures and binds the server.
   */
  public static JMSServer start(URL url, ApplicationServer host, Context ctx)
    throws Exception {
    XMLJMSServerConfig config
      = new XMLJMSServerConfig(new XMLApplicationServerConfig(1000));
    config.init(url);
    config.validate();
    JMSServer server = new JMSServer(host);
    server.setConfig(config);
    server.bind(ctx);
    return server;
  }

  public static void main(String[] args) throws Exception {
    URL url = args.length > 0 && args[0].length() > 0
      ? new File(args[0]).toURI().toURL()
      : JMSServer.class.getResource("/jms.xml");
    ApplicationServer host = new ApplicationServer();
    host.addUser("jmsuser", "jmspass");
    host.setAnonymousUser(host.addUser("anonymous", null));
    final JMSServer server = start(url, host, new MemoryContext());
    Runtime.getRuntime().addShutdownHook(new Thread() {
        public void run() {
          server.destroy("process stopped");
        }
      });
    // the server's threads are the host's daemon threads
    synchronized (JMSStart.class) {
      JMSStart.class.wait();
    }
  }
}
