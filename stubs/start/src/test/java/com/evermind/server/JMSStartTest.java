/*
 * Drives the JMS server the way its users run it: JMSStart.start brings it up from a jms.xml
 * written here, and clients reach it over TCP0 through the factories and destinations returned by
 * JMSServer.lookup. Each test starts on a deleted jms.dat and destroys the server afterwards.
 * Tests that destroy the server themselves call restart, which starts a new server over the store
 * left on disk. The port and the xml file are static: they are chosen and written by the first
 * start in the JVM and reused by every later one. The tests cover binding and admin listing,
 * message kinds and headers, priority order, competing receivers, credentials, failed connects,
 * destroy and the exception listener.
 */
package com.evermind.server;

import static org.junit.Assert.*;

import com.evermind.naming.MemoryContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.*;
import javax.naming.Context;

import oracle.j2ee.jms.TCP0RemoteConnection;
import oracle.j2ee.jms.api.AdminConnection;
import oracle.j2ee.jms.api.AdminConnectionFactory;
import oracle.j2ee.jms.oc4j.JMSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The server as its users run it: started by the host's start with a jms.xml on a free loopback
 * port, its factories and queues taken from JMSServer.lookup, the client talking TCP0 to it.
 */
public class JMSStartTest {
  /**
   * Chosen once per JVM, because the xml written below names it and every later start reuses that
   * file.
   */
  private static int port;
  /**
   * Null until the first restart, and that null is what triggers choosing the port and writing the
   * file.
   */
  private static File xml;
  private JMSServer server;
  /**
   * The naming context passed to JMSStart.start, so tests can check that it holds the same objects
   * JMSServer.lookup returns.
   */
  private Context ctx;

  /** Starts on a new jms.dat, so no test meets what another kept. */
  @Before public void start() throws Exception {
    // jms.dat is the store whose lock the destroy test checks. Deleting it gives each test an
    // empty store; delete simply returns false when the file is absent.
    new File("jms.dat").delete();
    restart();
  }

  /** Starts on the jms.dat there is. */
  void restart() throws Exception {
    if (xml == null) {
      // a free port below the ephemeral range, so no client socket takes it while the server is down
      for (port = 20000 + (int)(Math.random() * 10000);; port++)
        try {
          // Binding and closing a socket on loopback probes whether the port is free. An
          // IOException means it is busy and the loop tries the next port: a random start of 25000
          // that is taken moves to 25001.
          new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
          break;
        } catch (IOException busy) {
        }
      xml = new File("test-jms.xml");
      FileWriter out = new FileWriter(xml);
      // Queue Q is bound at jms/q with a persistence file and a description. userQCF carries
      // correct credentials, badQCF the wrong password that the credentials test expects refused,
      // and cidQCF the client ID c1.
      out.write("<jms><jms-server host=\"127.0.0.1\" port=\"" + port + "\">"
                + "<queue name=\"Q\" location=\"jms/q\" persistence-file=\"q.dat\">"
                + "<description>test queue</description></queue>"
                + "<queue-connection-factory location=\"jms/userQCF\" username=\"jmsuser\" password=\"jmspass\"/>"
                + "<queue-connection-factory location=\"jms/badQCF\" username=\"jmsuser\" password=\"wrong\"/>"
                + "<queue-connection-factory location=\"jms/cidQCF\" clientID=\"c1\"/>"
                + "</jms-server></jms>");
      out.close();
    }
    // These are the same users JMSStart.main adds: userQCF's credentials match jmsuser, and
    // badQCF's password does not.
    ApplicationServer host = new ApplicationServer();
    host.addUser("jmsuser", "jmspass");
    host.setAnonymousUser(host.addUser("anonymous", null));
    ctx = new MemoryContext();
    // Every start binds into a fresh context, so ctx always holds the objects of the server now
    // running.
    server = JMSStart.start(xml.toURI().toURL(), host, ctx);
  }

  @After public void stop() {
    // When a test has destroyed and restarted the server, this destroys the restarted one.
    server.destroy("test done");
  }

  private static QueueConnection connect(String factory) throws JMSException {
    // Uses the factory's own configured credentials, so badQCF is refused here and cidQCF's client
    // ID applies.
    return ((QueueConnectionFactory)JMSServer.lookup(factory)).createQueueConnection();
  }

  private static Queue queue() {
    return (Queue)JMSServer.lookup("jms/q");
  }

  /** A queue of another provider, which the server does not hold. */
  static class Foreign implements Queue, Serializable {
    public String getQueueName() { return "nope"; }
  }

  /** o as another provider's object of the given interface: a proxy that hands each call on to o. */
  static Object foreign(final Object o, Class kind) {
    // The proxy implements only the given interface, so the server sees an object that is not one
    // of its own classes.
    return Proxy.newProxyInstance(kind.getClassLoader(), new Class[] {kind}, new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        try {
          return m.invoke(o, args);
        } catch (InvocationTargetException e) {
          // Rethrowing the cause gives the caller the JMSException the target threw, instead of a
          // reflective wrapper.
          throw e.getCause();
        }
      }
    });
  }

  @Test public void startCreatesAndBindsFactoriesAndDestinationsAndAdminListsThem() throws Exception {
    // The first ten names are bound although the generated xml does not list them; only jms/q and
    // jms/userQCF come from that file.
    String[] bound = {"jms/AdminConnectionFactory", "jms/QueueConnectionFactory", "jms/TopicConnectionFactory",
                      "jms/ConnectionFactory", "jms/XAQueueConnectionFactory", "jms/XATopicConnectionFactory",
                      "jms/XAConnectionFactory", "jms/demoQueue", "jms/demoTopic", "jms/RAExceptionQueue",
                      "jms/q", "jms/userQCF"};
    for (int i = 0; i < bound.length; i++) {
      assertNotNull(bound[i], JMSServer.lookup(bound[i]));
      // The object from the static lookup must be the very one bound into the context given to
      // start.
      assertSame(bound[i], JMSServer.lookup(bound[i]), ctx.lookup(bound[i]));
    }
    assertTrue(JMSServer.lookup("jms/XATopicConnectionFactory") instanceof XATopicConnectionFactory);
    assertTrue(JMSServer.lookup("jms/demoTopic") instanceof Topic);
    assertEquals("Q", queue().getQueueName());

    AdminConnection admin = ((AdminConnectionFactory)JMSServer.lookup("jms/AdminConnectionFactory")).createAdminConnection();
    Map extra = new HashMap();
    extra.put("type", "javax.jms.Queue");
    extra.put("name", "Extra");
    extra.put("location", "jms/extra");
    admin.create(extra);
    try {
      // A second create under a name that already exists is refused.
      admin.create(extra);
      fail("created twice");
    } catch (JMSException expected) {
    }
    Map listed = new HashMap();
    for (Iterator i = admin.getDestinations().iterator(); i.hasNext();) {
      Map d = (Map)i.next();
      // A missing description comes back as an empty string, not null, hence the trailing space in
      // the expected Demo Topic and Extra lines.
      listed.put(d.get("name"), d.get("type") + " " + d.get("location") + " " + d.get("persistent") + " " + d.get("description"));
    }
    assertEquals("javax.jms.Queue jms/q true test queue", listed.get("Q"));
    assertEquals("javax.jms.Topic jms/demoTopic false ", listed.get("Demo Topic"));
    assertEquals("javax.jms.Queue jms/extra false ", listed.get("Extra"));
    // Five destinations: the three checked above and two more from the defaults.
    assertEquals(5, listed.size());

    // a run-time queue is bound and usable
    QueueConnection c = connect("jms/QueueConnectionFactory");
    QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    s.createSender((Queue)JMSServer.lookup("jms/extra")).send(s.createTextMessage("x"));
    c.start();
    // Sending through the lookup object and receiving through ctx shows that a destination created
    // at run time is bound in both places.
    assertEquals("x", ((TextMessage)s.createReceiver((Queue)ctx.lookup("jms/extra")).receive(2000)).getText());
    assertEquals(ApplicationServer.INFO + " (build \"" + ApplicationServer.getBuildNumber() + "\")",
                 c.getMetaData().getJMSProviderName());
    assertEquals(1, c.getMetaData().getJMSMajorVersion());
    c.close();
  }

  @Test public void eachMessageKindKeepsBodyHeaderAndPropertiesInPriorityThenSendingOrder() throws Exception {
    QueueConnection c = connect("jms/QueueConnectionFactory");
    QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueSender sender = s.createSender(queue());
    BytesMessage bytes = s.createBytesMessage();
    bytes.writeInt(7);
    bytes.writeUTF("b");
    MapMessage map = s.createMapMessage();
    map.setDouble("d", 1.5);
    StreamMessage stream = s.createStreamMessage();
    stream.writeLong(9);
    stream.writeString("x");
    // Six kinds of message, one per index: index i also sets property i, "v"+i and correlation ID
    // "c"+i, which the receive loop checks.
    Message[] sent = {s.createMessage(), s.createTextMessage("text"), bytes, map,
                      s.createObjectMessage(new Date(5)), stream};
    long before = System.currentTimeMillis();
    for (int i = 0; i < sent.length; i++) {
      sent[i].setIntProperty("i", i);
      sent[i].setStringProperty("s", "v" + i);
      sent[i].setJMSCorrelationID("c" + i);
      sent[i].setJMSType("t");
      sender.send(sent[i]);
      // A send fills in the headers: an ID starting with "ID:", a timestamp at or after before,
      // expiration 0 for no time to live, priority 4 and persistent delivery.
      assertTrue(sent[i].getJMSMessageID().startsWith("ID:"));
      assertTrue(sent[i].getJMSTimestamp() >= before);
      assertEquals(0, sent[i].getJMSExpiration());
      assertEquals(4, sent[i].getJMSPriority());
      assertEquals(DeliveryMode.PERSISTENT, sent[i].getJMSDeliveryMode());
    }
    TextMessage low = s.createTextMessage("low");
    sender.send(low, DeliveryMode.NON_PERSISTENT, 1, 60000);
    assertEquals(1, low.getJMSPriority());
    assertEquals(DeliveryMode.NON_PERSISTENT, low.getJMSDeliveryMode());
    // A time to live of 60000 gives expiration = timestamp + 60000, so a timestamp of 1000 yields
    // 61000.
    assertEquals(low.getJMSTimestamp() + 60000, low.getJMSExpiration());
    sender.setPriority(9);
    sender.send(s.createTextMessage("high"));
    try {
      // Priorities run from 0 to 9, so 10 is refused.
      sender.setPriority(10);
      fail("priority 10");
    } catch (JMSException expected) {
    }

    QueueReceiver r = s.createReceiver(queue());
    assertFalse(r.getQueue() instanceof TemporaryQueue);
    assertTrue(s.createSender(s.createTemporaryQueue()).getQueue() instanceof TemporaryQueue);
    // A sender created with no destination reports a null queue.
    assertNull(s.createSender(null).getQueue());
    // Messages are waiting, but a connection that has not been started delivers none.
    assertNull(r.receiveNoWait()); // not started
    c.start();
    // Delivery goes by priority, then by sending order. The last send ("high", priority 9) comes
    // first, the six priority-4 messages follow in sending order, and "low" at priority 1 comes
    // last.
    assertEquals("high", ((TextMessage)r.receive()).getText());
    HashSet ids = new HashSet();
    for (int i = 0; i < sent.length; i++) {
      Message m = r.receive(2000);
      assertEquals(sent[i].getClass(), m.getClass());
      assertTrue(ids.add(m.getJMSMessageID()));
      assertEquals(sent[i].getJMSMessageID(), m.getJMSMessageID());
      assertEquals(sent[i].getJMSTimestamp(), m.getJMSTimestamp());
      assertEquals(new Integer(i), m.getObjectProperty("i"));
      assertEquals("v" + i, m.getStringProperty("s"));
      assertEquals("c" + i, m.getJMSCorrelationID());
      assertEquals("t", m.getJMSType());
      assertEquals("Q", ((Queue)m.getJMSDestination()).getQueueName());
      assertFalse(m.getJMSRedelivered());
      // Each message is delivered here for the first time, so the count is 1 and the redelivered
      // flag is false.
      assertEquals(1, m.getIntProperty("JMSXDeliveryCount"));
      try {
        // The properties of a received message are read-only.
        m.setIntProperty("i", 0);
        fail("received properties are writable");
      } catch (MessageNotWriteableException expected) {
      }
      // The received copies replace the sent ones, so the body checks below read what came over
      // the wire.
      sent[i] = m;
    }
    assertEquals("text", ((TextMessage)sent[1]).getText());
    // A bytes body reads back in the order it was written: the int first, then the UTF string.
    assertEquals(7, ((BytesMessage)sent[2]).readInt());
    assertEquals("b", ((BytesMessage)sent[2]).readUTF());
    assertEquals(1.5, ((MapMessage)sent[3]).getDouble("d"), 0);
    assertEquals(new Date(5), ((ObjectMessage)sent[4]).getObject());
    assertEquals(9, ((StreamMessage)sent[5]).readLong());
    assertEquals("x", ((StreamMessage)sent[5]).readString());
    assertEquals("low", ((TextMessage)r.receiveNoWait()).getText());
    assertNull(r.receiveNoWait());
    c.close();
  }

  @Test(timeout = 30000) public void competingReceiversShareTheQueueAndReceiveWaitsAtMostItsTimeout() throws Exception {
    // The second connection goes through userQCF, so it is authenticated as jmsuser while sharing
    // the same queue.
    QueueConnection c1 = connect("jms/QueueConnectionFactory"), c2 = connect("jms/userQCF");
    final QueueSession s1 = c1.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueSession s2 = c2.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueReceiver r1 = s1.createReceiver(queue()), r2 = s2.createReceiver(queue());
    c1.start();
    c2.start();
    long t = System.currentTimeMillis();
    assertNull(r1.receive(300));
    t = System.currentTimeMillis() - t;
    // A receive with nothing to take returns null after about its timeout. The upper bound of 3000
    // leaves slack for a slow scheduler.
    assertTrue(t + "ms", t >= 250 && t < 3000);

    QueueSender sender = s1.createSender(queue());
    for (int i = 0; i < 10; i++) {
      Message m = s1.createMessage();
      m.setIntProperty("n", i);
      sender.send(m);
    }
    HashSet got = new HashSet();
    int n1 = 0, n2 = 0;
    // The receiver is chosen by the parity of the count so far: even counts take r1, odd counts
    // take r2, until the chosen one gets null. Ten messages give r1 counts 0, 2, 4, 6, 8, so n1 is
    // 5, and got.add fails on any message delivered twice.
    for (Message m; (m = (n1 + n2) % 2 == 0 ? r1.receiveNoWait() : r2.receiveNoWait()) != null;) {
      assertTrue(got.add(new Integer(m.getIntProperty("n"))));
      if ((n1 + n2) % 2 == 0) n1++; else n2++;
    }
    assertEquals(10, got.size());
    assertNull(r1.receiveNoWait());
    assertNull(r2.receiveNoWait());
    assertEquals(5, n1);

    // a stopped connection gets nothing; its rival does
    c1.stop();
    sender.send(s1.createTextMessage("one"));
    assertNull(r1.receive(100));
    assertEquals("one", ((TextMessage)r2.receiveNoWait()).getText());

    // a waiting receive takes a message sent meanwhile
    final QueueSender other = s1.createSender(queue());
    // This thread sends 200 ms after the receive below has started waiting; exceptions are ignored
    // here and would show up as a failed receive.
    new Thread() {
      public void run() {
        try {
          Thread.sleep(200);
          other.send(s1.createTextMessage("late"));
        } catch (Exception e) {
        }
      }
    }.start();
    assertEquals("late", ((TextMessage)r2.receive(5000)).getText());

    // client IDs: the factory's, and one per connection
    QueueConnection c3 = connect("jms/cidQCF");
    // The client ID comes from cidQCF's configuration.
    assertEquals("c1", c3.getClientID());
    try {
      // c3 already holds "c1", so a second connection cannot take it.
      c1.setClientID("c1");
      fail("client ID twice");
    } catch (InvalidClientIDException expected) {
    }
    c2.setClientID("c2");
    assertEquals("c2", c2.getClientID());

    // closing a receiver or a session frees what it holds on the server
    r2.close();
    s1.close();
    try {
      r2.receiveNoWait();
      fail("closed receiver");
    } catch (javax.jms.IllegalStateException expected) {
    }
    try {
      // sender belongs to s1, which is closed, so the send fails even though the message comes
      // from s2.
      sender.send(s2.createMessage());
      fail("closed session");
    } catch (javax.jms.IllegalStateException expected) {
    }
    // a receive waiting on a connection lets its other calls through, and its close ends it
    final QueueReceiver waiting = s2.createReceiver(queue());
    // The slot starts non-null, so a null after the join proves the receive returned null once its
    // connection closed.
    final Message[] none = {s2.createMessage()};
    Thread w = new Thread() {
      public void run() {
        try {
          none[0] = waiting.receive();
        } catch (JMSException e) {
        }
      }
    };
    w.start();
    Thread.sleep(300);
    // This call on c2 is answered while the receive blocks on the same connection.
    assertEquals("c2", c2.getClientID());
    c2.close();
    w.join(5000);
    assertNull(none[0]);
    c1.close();
    c3.close();
  }

  /** Thousands of requests on one connection are each answered at once, in order; a large message comes at once too. */
  @Test(timeout = 20000) public void thousandsOfMessagesOnOneConnectionPassInOrderAndLargeOnesAtOnce() throws Exception {
    QueueConnection c = connect("jms/QueueConnectionFactory");
    QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueSender p = s.createSender(queue());
    // Non-persistent delivery keeps the store out of these 3000 sends. Each receiveNoWait must
    // find its message already there, and in order.
    p.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
    QueueReceiver r = s.createReceiver(queue());
    c.start();
    for (int i = 0; i < 3000; i++)
      p.send(s.createTextMessage("" + i));
    for (int i = 0; i < 3000; i++)
      assertEquals("" + i, ((TextMessage)r.receiveNoWait()).getText());
    BytesMessage big = s.createBytesMessage();
    // 3 << 20 is 3,145,728 bytes, which must arrive in one receiveNoWait.
    big.writeBytes(new byte[3 << 20]);
    p.send(big);
    assertEquals(3 << 20, ((BytesMessage)r.receiveNoWait()).getBodyLength());
    c.close();
  }

  @Test public void wrongCredentialsAndUnknownDestinationsAreRefused() throws Exception {
    QueueConnectionFactory f = (QueueConnectionFactory)JMSServer.lookup("jms/QueueConnectionFactory");
    // A wrong password for a known user and an unknown user are refused alike, with
    // JMSSecurityException.
    String[][] refused = {{"jmsuser", "wrong"}, {"nobody", "jmspass"}};
    for (int i = 0; i < refused.length; i++)
      try {
        f.createQueueConnection(refused[i][0], refused[i][1]);
        fail("accepted " + refused[i][0]);
      } catch (JMSSecurityException expected) {
      }
    try {
      connect("jms/badQCF");
      fail("accepted the factory's wrong password");
    } catch (JMSSecurityException expected) {
    }
    QueueConnection c = f.createQueueConnection("jmsuser", "jmspass");
    QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    try {
      // createQueue looks up an existing queue by its name and cannot create one, so an unknown
      // name is refused; "Q" below succeeds.
      s.createQueue("nope");
      fail("unknown queue");
    } catch (InvalidDestinationException expected) {
    }
    try {
      // A queue implementation the server does not hold is refused as a destination.
      s.createReceiver(new Foreign());
      fail("unknown queue");
    } catch (InvalidDestinationException expected) {
    }
    assertEquals("Q", s.createQueue("Q").getQueueName());
    c.close();
  }

  /** A connect that fails says why: a port that refuses it, a peer that closes before the stream header. */
  @Test public void aFailedConnectCarriesItsCause() throws Exception {
    // Port 0 lets the system choose a free port. The thread accepts one connect and closes it at
    // once.
    final ServerSocket closing = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    new Thread() {
      public void run() {
        try {
          closing.accept().close();
        } catch (IOException e) {
        }
      }
    }.start();
    // The first pass meets the peer that closes before the stream header. After closing.close(),
    // the second pass meets a refused port. Both must link an IOException as the cause.
    for (int i = 0; i < 2; i++) {
      try {
        new TCP0RemoteConnection(closing.getInetAddress(), closing.getLocalPort());
        fail("connected");
      } catch (JMSException expected) {
        assertTrue(String.valueOf(expected.getLinkedException()), expected.getLinkedException() instanceof IOException);
      }
      closing.close();
    }
  }

  @Test public void destroyClosesListenerAndConnectionsAndReleasesTheStore() throws Exception {
    QueueConnection c = connect("jms/QueueConnectionFactory");
    QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    s.createSender(queue()).send(s.createMessage());
    server.destroy("test");
    try {
      // A refused connect shows that the listening socket is closed.
      new Socket("127.0.0.1", port).close();
      fail("still listening");
    } catch (ConnectException expected) {
    }
    try {
      s.createReceiver(queue());
      fail("connection still open");
    } catch (JMSException expected) {
    }
    FileChannel store = new RandomAccessFile("jms.dat", "rw").getChannel();
    // Getting a lock here shows the destroyed server no longer holds one on the store.
    FileLock lock = store.tryLock();
    assertNotNull(lock);
    lock.release();
    store.close();
    // the next start opens the same store and listens again
    restart();
    connect("jms/QueueConnectionFactory").close();
  }

  @Test public void exceptionListenerLearnsOfALostConnectionNotOfAClose() throws Exception {
    final List told = new ArrayList();
    ExceptionListener listener = new ExceptionListener() {
      public void onException(JMSException ex) {
        // The add and the notify happen under one lock, so the waiting test thread wakes once the
        // listener has been called.
        synchronized (told) { told.add(ex); told.notify(); }
      }
    };
    // This connection is closed normally before the destroy, and its listener must not be told.
    QueueConnection closed = connect("jms/QueueConnectionFactory");
    closed.setExceptionListener(listener);
    closed.start();
    closed.close();
    QueueConnection c = connect("jms/QueueConnectionFactory");
    c.setExceptionListener(listener);
    c.start();
    Thread.sleep(200);
    server.destroy("test");
    synchronized (told) {
      // Waits at most 5000 ms for the first call. The sleep that follows leaves time for any extra
      // call, so a count of exactly 1 rules out a report for the closed connection or a duplicate.
      if (told.isEmpty()) told.wait(5000);
    }
    Thread.sleep(200);
    assertEquals(1, told.size());
    // Starts a server again, for the @After destroy.
    restart();
  }
}
