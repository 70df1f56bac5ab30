/*
 * Every test opens connection c and looks up queue q before it runs, and stops the server
 * afterwards. Results are read with got, which drains a consumer and marks each redelivered
 * message with *, so a string such as "two*" checks content, order and redelivery at once.
 */
package com.evermind.server;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.*;

import oracle.j2ee.jms.oc4j.JMSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Transacted sessions, acknowledgement, listeners and producer settings, end to end on the server
 * JMSStartTest starts.
 */
public class TransactionsTest {
  private final JMSStartTest host = new JMSStartTest();
  private Connection c;
  private Queue q;

  @Before public void start() throws Exception {
    host.start();
    c = ((ConnectionFactory)JMSServer.lookup("jms/ConnectionFactory")).createConnection();
    q = (Queue)JMSServer.lookup("jms/q");
  }

  @After public void stop() {
    host.stop();
  }

  /** The texts the consumer has now, each marked * when redelivered. */
  private static String got(MessageConsumer r) throws JMSException {
    String all = "";
    for (Message m; (m = r.receiveNoWait()) != null;)
      all += " " + ((TextMessage)m).getText() + (m.getJMSRedelivered() ? "*" : "");
    return all.trim();
  }

  private static void send(Session s, Destination d, String text) throws JMSException {
    s.createProducer(d).send(s.createTextMessage(text));
  }

  @Test public void transactedSessionSendsAndReceivesTakeEffectOnCommitOnly() throws Exception {
    Session t = c.createSession(true, Session.AUTO_ACKNOWLEDGE), a = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
    assertEquals(Session.SESSION_TRANSACTED, t.getAcknowledgeMode());
    MessageConsumer r = a.createConsumer(q), tr = t.createConsumer(q);
    c.start();
    send(t, q, "dropped");
    assertEquals("", got(r));
    t.rollback();
    send(t, q, "one");
    send(t, q, "two");
    t.commit();
    assertEquals("one two", got(tr));
    assertEquals("", got(r));
    // The rollback puts both received messages back: one now has a delivery count of 2, and two is
    // marked redelivered.
    t.rollback();
    Message m = tr.receiveNoWait();
    assertEquals(2, m.getIntProperty("JMSXDeliveryCount"));
    assertEquals("two*", got(tr));
    t.commit();
    t.rollback();
    assertEquals("", got(r) + got(tr));
    // what a closed transacted session received comes back
    send(a, q, "three");
    assertEquals("three", got(tr));
    t.close();
    assertEquals("three*", got(r));
    try {
      a.commit();
      fail("commit of a session not transacted");
    } catch (javax.jms.IllegalStateException expected) {
    }
    c.close();
  }

  @Test public void clientAcknowledgeAcknowledgesAllTheSessionReceivedAndRecoverRedelivers() throws Exception {
    Session s = c.createSession(false, Session.CLIENT_ACKNOWLEDGE), a = c.createSession(false, Session.DUPS_OK_ACKNOWLEDGE);
    MessageConsumer r = s.createConsumer(q), ra = a.createConsumer(q);
    c.start();
    send(a, q, "one");
    send(a, q, "two");
    assertEquals("one two", got(r));
    s.recover();
    Message one = r.receiveNoWait();
    assertTrue(one.getJMSRedelivered());
    assertEquals("two*", got(r));
    one.acknowledge();
    s.recover();
    assertEquals("", got(r));
    // an automatic session's messages are final when received
    send(a, q, "three");
    assertEquals("three", got(ra));
    a.recover();
    assertEquals("", got(ra));
    // a closed connection's unacknowledged messages wait again
    send(a, q, "four");
    assertEquals("four", got(r));
    c.close();
    Connection c2 = ((ConnectionFactory)JMSServer.lookup("jms/ConnectionFactory")).createConnection();
    c2.start();
    MessageConsumer r2 = c2.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(q);
    assertEquals("four*", got(r2));
    // a listener's message acknowledges as well
    Session s2 = c2.createSession(false, Session.CLIENT_ACKNOWLEDGE);
    final BlockingQueue acked = new LinkedBlockingQueue();
    s2.createConsumer(q).setMessageListener(new MessageListener() {
      public void onMessage(Message m) {
        try {
          m.acknowledge();
          acked.add(m);
        } catch (JMSException e) {
        }
      }
    });
    send(s2, q, "five");
    assertNotNull(acked.poll(5, TimeUnit.SECONDS));
    s2.close();
    assertEquals("", got(r2));
    c2.close();
  }

  @Test public void listenerGetsEachMessageAgainWhenItThrowsAndPausesWhileStopped() throws Exception {
    final BlockingQueue got = new LinkedBlockingQueue(), errors = new LinkedBlockingQueue();
    c.setExceptionListener(new ExceptionListener() {
      public void onException(JMSException e) {
        errors.add(e);
      }
    });
    Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
    MessageConsumer r = s.createConsumer(q);
    r.setMessageListener(new MessageListener() {
      public void onMessage(Message m) {
        try {
          got.add(((TextMessage)m).getText() + (m.getJMSRedelivered() ? "*" : ""));
          if ("bad".equals(((TextMessage)m).getText()) && !m.getJMSRedelivered())
            throw new RuntimeException("listener fails");
        } catch (JMSException e) {
          got.add(e);
        }
      }
    });
    c.start();
    send(s, q, "bad");
    assertEquals("bad", got.poll(5, TimeUnit.SECONDS));
    assertEquals("bad*", got.poll(5, TimeUnit.SECONDS));
    assertTrue(((JMSException)errors.poll(5, TimeUnit.SECONDS)).getMessage().startsWith("message listener threw"));
    c.stop();
    send(s, q, "later");
    assertNull(got.poll(300, TimeUnit.MILLISECONDS));
    c.start();
    assertEquals("later", got.poll(5, TimeUnit.SECONDS));
    r.setMessageListener(null);
    send(s, q, "received");
    assertEquals("received", got(r));
    assertNull(errors.poll());
    c.close();
  }

  /** What a listener does in its session before it returns is answered in turn. */
  @Test public void listenerForwardsAndCommitsInItsTransactedSession() throws Exception {
    final Session t = c.createSession(true, Session.SESSION_TRANSACTED);
    final MessageProducer p = t.createProducer((Queue)JMSServer.lookup("jms/demoQueue"));
    t.createConsumer(q).setMessageListener(new MessageListener() {
      public void onMessage(Message m) {
        try {
          p.send(m);
          t.commit();
        } catch (JMSException e) {
          throw new RuntimeException(e);
        }
      }
    });
    c.start();
    Connection c2 = ((ConnectionFactory)JMSServer.lookup("jms/ConnectionFactory")).createConnection();
    Session a = c2.createSession(false, Session.AUTO_ACKNOWLEDGE);
    c2.start();
    send(a, q, "one");
    assertEquals("one", ((TextMessage)a.createConsumer((Queue)JMSServer.lookup("jms/demoQueue")).receive(5000)).getText());
    c.close();
    assertEquals("", got(a.createConsumer(q)));
    c2.close();
  }

  @Test public void producerSettingsAreHonouredAndExpiredMessagesAreNeitherDeliveredNorBrowsed() throws Exception {
    Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
    MessageProducer p = s.createProducer(q);
    p.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
    p.setPriority(7);
    p.setTimeToLive(1);
    p.send(s.createTextMessage("expires"));
    p.setTimeToLive(0);
    p.setDisableMessageID(true);
    p.setDisableMessageTimestamp(true);
    p.send(s.createTextMessage("kept"));
    // The one-millisecond time to live has run out after the 20 ms sleep, so the browser lists
    // only kept.
    Thread.sleep(20);
    assertEquals(1, java.util.Collections.list(s.createBrowser(q).getEnumeration()).size());
    c.start();
    Message m = s.createConsumer(q).receiveNoWait();
    assertEquals("kept", ((TextMessage)m).getText());
    assertNull(m.getJMSMessageID());
    assertEquals(0, m.getJMSTimestamp());
    assertEquals(7, m.getJMSPriority());
    assertEquals(DeliveryMode.NON_PERSISTENT, m.getJMSDeliveryMode());
    assertEquals(0, m.getJMSExpiration());
    c.close();
  }
}
