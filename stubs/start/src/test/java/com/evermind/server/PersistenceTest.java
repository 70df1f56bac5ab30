/*
 * Fills the server with an admin-created persistent topic, a durable subscription, a removed one,
 * persistent and non-persistent messages and two prepared XA branches. It then restarts the server
 * on the same store and checks that only the persistent state returns, with both branches still in
 * doubt until committed or rolled back.
 */
package com.evermind.server;

import static org.junit.Assert.*;
import static javax.transaction.xa.XAResource.*;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.*;
import javax.transaction.xa.XAResource;

import oracle.j2ee.jms.api.AdminConnection;
import oracle.j2ee.jms.api.AdminConnectionFactory;
import oracle.j2ee.jms.oc4j.JMSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What jms.dat keeps when the server JMSStartTest starts is stopped and started again on it.
 */
public class PersistenceTest {
  private final JMSStartTest host = new JMSStartTest();

  @Before public void start() throws Exception {
    host.start();
  }

  @After public void stop() {
    host.stop();
  }

  private static String got(MessageConsumer r) throws JMSException {
    String all = "";
    for (Message m; (m = r.receiveNoWait()) != null;)
      all += " " + ((TextMessage)m).getText() + (m.getJMSRedelivered() ? "*" : "");
    return all.trim();
  }

  private static void send(Session s, MessageProducer p, Destination d, String text, int mode) throws JMSException {
    p.send(d, s.createTextMessage(text), mode, 4, 0);
  }

  private static AdminConnection admin() throws Exception {
    return ((AdminConnectionFactory)JMSServer.lookup("jms/AdminConnectionFactory")).createAdminConnection();
  }

  private static Connection connect(String clientID) throws JMSException {
    Connection c = ((ConnectionFactory)JMSServer.lookup("jms/ConnectionFactory")).createConnection();
    c.setClientID(clientID);
    c.start();
    return c;
  }

  @Test(timeout = 60000)
  public void restartKeepsDestinationsDurableSubscriptionsPersistentMessagesAndPreparedBranches() throws Exception {
    Map t = new HashMap();
    t.put("type", "javax.jms.Topic");
    t.put("name", "T");
    t.put("location", "jms/t");
    t.put("persistent", "true");
    t.put("description", "kept");
    admin().create(t);
    Topic topic = (Topic)JMSServer.lookup("jms/t");
    Queue q = (Queue)JMSServer.lookup("jms/q");
    Session s = connect("p1").createSession(false, Session.AUTO_ACKNOWLEDGE);
    s.createDurableSubscriber(topic, "d").close();
    s.createDurableSubscriber(topic, "gone").close();
    s.unsubscribe("gone");
    MessageProducer p = s.createProducer(null);
    String[] texts = {"a", "c", "d", "e", "b"};
    for (int i = 0; i < texts.length; i++)
      send(s, p, q, texts[i], i < 4 ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
    send(s, p, topic, "t1", DeliveryMode.PERSISTENT);
    send(s, p, topic, "t2", DeliveryMode.NON_PERSISTENT);
    assertEquals("a", ((TextMessage)s.createConsumer(q).receiveNoWait()).getText());

    // branch one takes c and sends x and xt; branch two takes d; both are prepared
    XAConnection xc = ((XAConnectionFactory)JMSServer.lookup("jms/XAConnectionFactory")).createXAConnection();
    xc.start();
    XASession xs = xc.createXASession();
    XAResource r = xs.getXAResource();
    MessageConsumer xr = xs.createConsumer(q);
    MessageProducer xp = xs.createProducer(null);
    r.start(new XATest.X("one"), TMNOFLAGS);
    assertEquals("c", ((TextMessage)xr.receiveNoWait()).getText());
    send(xs, xp, q, "x", DeliveryMode.PERSISTENT);
    send(xs, xp, topic, "xt", DeliveryMode.PERSISTENT);
    r.end(new XATest.X("one"), TMSUCCESS);
    assertEquals(XA_OK, r.prepare(new XATest.X("one")));
    r.start(new XATest.X("two"), TMNOFLAGS);
    assertEquals("d", ((TextMessage)xr.receiveNoWait()).getText());
    r.end(new XATest.X("two"), TMSUCCESS);
    assertEquals(XA_OK, r.prepare(new XATest.X("two")));

    host.stop();
    host.restart();
    Map listed = new HashMap();
    for (Iterator i = admin().getDestinations().iterator(); i.hasNext();) {
      Map d = (Map)i.next();
      listed.put(d.get("name"), d.get("type") + " " + d.get("location") + " " + d.get("persistent") + " " + d.get("description"));
    }
    assertEquals("javax.jms.Topic jms/t true kept", listed.get("T"));
    assertEquals("javax.jms.Queue jms/q true test queue", listed.get("Q"));
    assertEquals(5, listed.size());
    topic = (Topic)JMSServer.lookup("jms/t");
    assertNotNull(topic);

    r = ((XAConnectionFactory)JMSServer.lookup("jms/XAConnectionFactory")).createXAConnection().createXASession().getXAResource();
    assertEquals(2, r.recover(TMSTARTRSCAN | TMENDRSCAN).length);
    r.commit(new XATest.X("one"), false);
    r.rollback(new XATest.X("two"));
    assertEquals(0, r.recover(TMSTARTRSCAN).length);
    s = connect("p1").createSession(false, Session.AUTO_ACKNOWLEDGE);
    // a was received before the restart, b was non-persistent, c left with branch one, which
    // commits, and d came back from rolled-back branch two marked redelivered.
    assertEquals("d* e x", got(s.createConsumer(q)));
    assertEquals("t1 xt", got(s.createDurableSubscriber(topic, "d")));
    try {
      s.unsubscribe("gone");
      fail("unsubscribed subscription back");
    } catch (InvalidDestinationException expected) {
    }
  }
}
