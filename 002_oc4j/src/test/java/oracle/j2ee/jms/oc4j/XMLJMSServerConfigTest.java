/*
 * Reads jms.xml text into an XMLJMSServerConfig, validates it, and checks the parsed settings and
 * what configureJMSServer asks the JMS server to create. write puts the XML in a temporary file
 * and returns its URL, and read runs init and then validate on it. configure plugs in a mocked
 * JMSServer whose admin connection records each create description by its location. Bad documents
 * must end in an InstantiationException whose message names the problem, and list must produce XML
 * that reads back.
 */
package oracle.j2ee.jms.oc4j;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.evermind.server.XMLApplicationServerConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.j2ee.jms.api.AdminConnection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading and checking jms.xml (both forms), and what the configuration sends to the JMS server.
 */
public class XMLJMSServerConfigTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private URL write(String xml) throws IOException {
    File file = tmp.newFile();
    Writer out = new FileWriter(file);
    out.write(xml);
    out.close();
    return file.toURI().toURL();
  }

  private static XMLJMSServerConfig read(URL url) throws Exception {
    // The error cases expect their InstantiationException from init or validate here.
    XMLJMSServerConfig cfg = new XMLJMSServerConfig(new XMLApplicationServerConfig(1000));
    cfg.init(url);
    cfg.validate();
    return cfg;
  }

  /**
   * What configureJMSServer creates, by location, through the admin connection of a JMSServer.
   */
  private static Map configure(XMLJMSServerConfig cfg) throws Exception {
    // Keyed by location, so two creates at one location keep only the last description; create
    // answers null because only the descriptions are inspected.
    final Map created = new HashMap();
    JMSServer server = mock(JMSServer.class);
    cfg.setJMSServer(server);
    when(server.createAdminConnection()).thenReturn(new AdminConnection() {
      public Object create(Map description) {
        created.put(description.get("location"), description);
        return null;
      }
      // Answers an empty list on every call, whatever create has been given.
      public List getDestinations() {
        return new ArrayList();
      }
    });
    cfg.configureJMSServer();
    return created;
  }

  @Test public void bothFormsYieldDestinationsAndFactories() throws Exception {
    // jms.xml comes from the test classpath.
    XMLJMSServerConfig cfg = read(getClass().getResource("/jms.xml"));
    assertEquals(9127, cfg.getPort());
    Map created = configure(cfg);
    Map orders = (Map)created.get("jms/orders");
    assertEquals("Orders", orders.get("name"));
    assertEquals("javax.jms.Queue", orders.get("type"));
    // Persistence arrives in the description as the string "true" or "false".
    assertEquals("true", orders.get("persistent"));
    assertEquals("orders, kept in the store", orders.get("description"));
    assertEquals("false", ((Map)created.get("jms/news")).get("persistent"));
    Map factory = (Map)created.get("jms/factory");
    assertEquals("javax.jms.ConnectionFactory", factory.get("type"));
    assertEquals("jmsuser", factory.get("userName"));
    assertEquals("jmspass", factory.get("password"));
    // and the 7 default factories and 3 default destinations
    assertTrue(created.containsKey("jms/AdminConnectionFactory") && created.containsKey("jms/demoQueue"));
    // 13 is the three entries checked above plus 7 default factories and 3 default destinations.
    assertEquals(13, created.size());

    // Here jms-server is the root element, with no enclosing jms element.
    cfg = read(write("<jms-server port='9200'><topic name='T' location='jms/t'/>"
                     + "<xa-queue-connection-factory location='jms/qcf' clientID='c1'/>"
                     + "<http-tunnel><tcp-relay timeout='3000'><target host='localhost' port='9127'/>"
                     + "</tcp-relay></http-tunnel></jms-server>"));
    assertEquals(9200, cfg.getPort());
    // No filter attribute is given, yet the filter reads "list". The target host is turned into
    // its canonical name and joined to the port with a colon.
    assertEquals("list", cfg.getTcpRelayFilter());
    assertEquals(3000, cfg.getTcpRelayTimeout());
    assertEquals(InetAddress.getByName("localhost").getCanonicalHostName() + ":9127",
                 cfg.getTcpRelayList().get(0));
    created = configure(cfg);
    assertEquals("c1", ((Map)created.get("jms/qcf")).get("clientId"));
    // the older form also gets jms/events, jms/jobstore and jms/notifications
    assertTrue(created.containsKey("jms/t") && created.containsKey("jms/jobstore"));
    // 15 is the topic and the factory, the 10 defaults, and the 3 extra entries of this form.
    assertEquals(15, created.size());
  }

  @Test public void noAdminConnectionFailsTheConfiguration() throws Exception {
    XMLJMSServerConfig cfg = read(getClass().getResource("/jms.xml"));
    JMSServer server = mock(JMSServer.class);
    cfg.setJMSServer(server);
    // The thrown exception must come back as the cause of what configureJMSServer throws.
    when(server.createAdminConnection()).thenThrow(new IllegalStateException("not started"));
    try {
      cfg.configureJMSServer();
      fail("configured without an admin connection");
    } catch (Exception expected) {
      assertEquals("not started", expected.getCause().getMessage());
    }
  }

  @Test public void eachErrorEndsInOneInstantiationException() throws Exception {
    // s and e wrap a body in the jms and jms-server elements; t and u open and close a tcp-relay
    // inside an http-tunnel, with t leaving the tag open for attributes.
    String s = "<jms><jms-server>", e = "</jms-server></jms>";
    String t = s + "<http-tunnel><tcp-relay ", u = "</tcp-relay></http-tunnel>" + e;
    // Each pair holds a document and text that its error message must contain; some documents
    // leave out the jms wrapper, so both forms are checked.
    String[][] cases = {
      {s + "<queue name='A' location='jms/x'/><topic-connection-factory location='jms/x'/>" + e,
       "duplicate JNDI location"},
      {s + "<queue name='A' location='jms/a'/><topic name='A' location='jms/b'/>" + e,
       "duplicate destination"},
      {"<jms><jms-server port='abc'/></jms>", "J2EE JMS-02605"},
      {"<jms-server port='0'/>", "J2EE JMS-02605"},
      {"<jms host='localhost'><jms-server/></jms>", "J2EE JMS-03200"},
      {"<jms port='9000'><jms-server/></jms>", "J2EE JMS-03200"},
      {"<jms-servers/>", "J2EE JMS-03200"},
      {s + "<http-tunnel authentication='maybe'/>" + e, "J2EE JMS-03300"},
      {s + "<http-tunnel authentication='none' authorization='required'/>" + e, "J2EE JMS-03302"},
      {s + "<http-tunnel/><http-tunnel/>" + e, "J2EE JMS-03311"},
      {s + "<http-tunnel><target/></http-tunnel>" + e, "J2EE JMS-03303"},
      {t + "filter='all'>" + u, "J2EE JMS-03304"},
      {t + "timeout='-1'>" + u, "J2EE JMS-03305"},
      {t + "><relay/>" + u, "J2EE JMS-03306"},
      {t + "><target host='localhost' port='x'/>" + u, "J2EE JMS-03307"},
      {s + "<connection-factory location='jms/f' tunnel='ftp://localhost/'/>" + e, "tunnel"},
    };
    for (int i = 0; i < cases.length; i++) {
      try {
        read(write(cases[i][0]));
        fail("accepted " + cases[i][0]);
      } catch (InstantiationException expected) {
        assertTrue(expected.getMessage(), expected.getMessage().contains(cases[i][1]));
      }
    }
  }

  @Test public void listWritesTheConfigBack() throws Exception {
    XMLJMSServerConfig cfg = read(write("<jms><jms-server host='localhost' port='9300'>"
                                        + "<log><file path='jms.log'/></log></jms-server></jms>"));
    String xml = cfg.list();
    assertTrue(xml, xml.contains("port=\"9300\"") && xml.contains("<file path=\"jms.log\"/>"));
    // The listed XML reads back to the same port, so list writes a form that init and validate
    // accept.
    assertEquals(9300, read(write(xml)).getPort());
    // server changes the host and port that list then writes.
    cfg.server("localhost", "9400");
    assertTrue(cfg.list().contains("port=\"9400\""));
  }
}
