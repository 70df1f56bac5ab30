/*
 * Each test looks its factories and destinations up by name through JMSServer once the server has
 * started, and uses one or two connections. Results are read through got, which drains a consumer
 * with receiveNoWait, or walks an enumeration, into a space-separated string, so one comparison
 * checks both which messages arrived and in what order.
 */
package com.evermind.server;

import static org.junit.Assert.*;

import java.util.Enumeration;

import javax.jms.*;

import oracle.j2ee.jms.oc4j.JMSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Topics, durable subscriptions, selectors, browsers and temporary destinations, end to end on
 * the server JMSStartTest starts.
 */
public class TopicsTest {
  private final JMSStartTest host = new JMSStartTest();
  private Topic topic;

  @Before public void start() throws Exception {
    host.start();
    topic = (Topic)JMSServer.lookup("jms/demoTopic");
  }

  @After public void stop() {
    host.stop();
  }

  private static TopicConnection topicConnection() throws JMSException {
    return ((TopicConnectionFactory)JMSServer.lookup("jms/TopicConnectionFactory")).createTopicConnection();
  }

  private static Connection connection() throws JMSException {
    return ((ConnectionFactory)JMSServer.lookup("jms/ConnectionFactory")).createConnection();
  }

  private static Queue queue() {
    return (Queue)JMSServer.lookup("jms/q");
  }

  /** The texts (or, without one, the int property n) of what the consumer has now, or the enumeration lists. */
  private static String got(Object from) throws JMSException {
    String all = "";
    for (Message m; (m = from instanceof Enumeration ? (((Enumeration)from).hasMoreElements() ? (Message)((Enumeration)from).nextElement() : null)
                       : ((MessageConsumer)from).receiveNoWait()) != null;)
      all += " " + (m instanceof TextMessage ? ((TextMessage)m).getText() : m.getStringProperty("n"));
    return all.trim();
  }

  @Test public void everySubscriberGetsItsOwnCopyAndNoLocalKeepsTheConnectionsOwnOut() throws Exception {
    TopicConnection c1 = topicConnection(), c2 = topicConnection();
    TopicSession s1 = c1.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    TopicSession s2 = c2.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    TopicSubscriber a = s1.createSubscriber(topic), local = s1.createSubscriber(topic, null, true);
    TopicSubscriber b = s2.createSubscriber(topic);
    TopicPublisher p1 = s1.createPublisher(topic);
    MessageProducer p2 = s2.createProducer(s2.createTopic("Demo Topic"));
    c1.start();
    c2.start();
    p1.publish(s1.createTextMessage("one"));
    p2.send(s2.createTextMessage("two"));
    assertEquals("one two", got(a));
    assertEquals("one two", got(b));
    assertEquals("two", got(local));
    assertTrue(local.getNoLocal());
    assertEquals("Demo Topic", b.getTopic().getTopicName());
    assertFalse(b.getTopic() instanceof TemporaryTopic);
    // nothing waits for a closed subscriber, nor for one that comes later
    b.close();
    p1.publish(s1.createTextMessage("three"));
    assertNull(s2.createSubscriber(topic).receiveNoWait());
    assertEquals("three", got(a));
    c1.close();
    c2.close();
  }

  @Test public void durableSubscriptionKeepsMessagesWhileClosedUntilReplacedOrUnsubscribed() throws Exception {
    TopicConnection c = topicConnection();
    TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    try {
      s.createDurableSubscriber(topic, "d");
      fail("no client ID");
    } catch (javax.jms.IllegalStateException expected) {
    }
    c.setClientID("me");
    TopicSubscriber d = s.createDurableSubscriber(topic, "d");
    try {
      s.createDurableSubscriber(topic, "d");
      fail("two active subscribers");
    } catch (javax.jms.IllegalStateException expected) {
    }
    try {
      s.unsubscribe("d");
      fail("unsubscribed an active subscriber");
    } catch (javax.jms.IllegalStateException expected) {
    }
    d.close();
    TopicPublisher p = s.createPublisher(topic);
    p.publish(s.createTextMessage("kept"));
    c.close();

    // the client ID takes the subscription up again on a new connection
    c = topicConnection();
    c.setClientID("me");
    c.start();
    s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    p = s.createPublisher(topic);
    d = s.createDurableSubscriber(topic, "d");
    p.publish(s.createTextMessage("live"));
    assertEquals("kept live", got(d));
    d.close();
    p.publish(s.createTextMessage("dropped"));
    // a new selector replaces the subscription and what waited for it
    d = s.createDurableSubscriber(topic, "d", "n = 1", false);
    assertEquals("n = 1", d.getMessageSelector());
    assertNull(d.receiveNoWait());
    d.close();
    s.unsubscribe("d");
    p.publish(s.createTextMessage("after"));
    try {
      s.unsubscribe("d");
      fail("unknown subscription");
    } catch (InvalidDestinationException expected) {
    }
    assertNull(s.createDurableSubscriber(topic, "d").receiveNoWait());
    c.close();
  }

  @Test public void selectorsPickWhatReceiversConsumersSubscribersAndBrowsersSee() throws Exception {
    Connection c = connection();
    Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
    MessageConsumer sub = s.createConsumer(topic, "color = 'red' AND n > 1");
    MessageProducer p = s.createProducer(null);
    String[] colors = {"red", "blue", null, "red"};
    for (int n = 0; n < colors.length; n++) {
      Message m = s.createMessage();
      m.setIntProperty("n", n);
      if (colors[n] != null)
        m.setStringProperty("color", colors[n]);
      p.send(queue(), m);
      p.send(topic, m);
    }
    c.start();
    // Of n = 0..3 with colors red, blue, none and red, only n = 3 is red with n above 1.
    assertEquals("3", got(sub));
    // three-valued: no color is neither blue nor not blue
    MessageConsumer notBlue = s.createConsumer(queue(), "color <> 'blue'");
    assertEquals("color <> 'blue'", notBlue.getMessageSelector());
    // n = 2 has no color, so color <> 'blue' is unknown rather than true and it is skipped; n = 0
    // and n = 3 are consumed here, which leaves 1 and 2 for the browser and the unfiltered
    // consumer below.
    assertEquals("0 3", got(notBlue));
    QueueBrowser b = s.createBrowser(queue(), "color IS NULL");
    assertEquals("color IS NULL", b.getMessageSelector());
    assertEquals("2", got(b.getEnumeration()));
    MessageConsumer all = s.createConsumer(queue());
    assertNull(all.getMessageSelector());
    assertEquals("1 2", got(all));
    try {
      s.createConsumer(queue(), "color = ");
      fail("bad selector");
    } catch (InvalidSelectorException expected) {
    }
    try {
      s.createBrowser(queue(), "n >");
      fail("bad selector");
    } catch (InvalidSelectorException expected) {
    }
    c.close();
  }

  @Test public void browserListsPendingMessagesInDeliveryOrderWithoutConsumingThem() throws Exception {
    Connection c = connection();
    Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
    MessageProducer p = s.createProducer(queue());
    p.send(s.createTextMessage("a"));
    p.send(s.createTextMessage("b"), DeliveryMode.NON_PERSISTENT, 7, 0);
    p.send(s.createTextMessage("c"));
    QueueBrowser b = s.createBrowser(queue());
    // b was sent with priority 7, above the JMS default of 4, so it comes first; a and c keep
    // their send order.
    assertEquals("b a c", got(b.getEnumeration()));
    c.start();
    assertEquals("b a c", got(s.createConsumer(queue())));
    assertFalse(b.getEnumeration().hasMoreElements());
    c.close();
  }

  @Test public void temporaryDestinationsCarryTheReplyAndBelongToTheirConnection() throws Exception {
    Connection c1 = connection(), c2 = connection();
    Session s1 = c1.createSession(false, Session.AUTO_ACKNOWLEDGE);
    Session s2 = c2.createSession(false, Session.AUTO_ACKNOWLEDGE);
    TemporaryQueue replyTo = s1.createTemporaryQueue();
    MessageConsumer replies = s1.createConsumer(replyTo);
    Message request = s1.createTextMessage("ping");
    request.setJMSReplyTo(replyTo);
    s1.createProducer(queue()).send(request);
    c1.start();
    c2.start();
    Destination back = s2.createConsumer(queue()).receive(2000).getJMSReplyTo();
    MessageProducer p2 = s2.createProducer(null);
    p2.send(back, s2.createTextMessage("pong"));
    assertEquals("pong", got(replies));
    // another provider's message keeps its reply-to too
    request = (Message)JMSStartTest.foreign(s1.createTextMessage("ping"), TextMessage.class);
    request.setJMSReplyTo(replyTo);
    s1.createProducer(queue()).send(request);
    assertEquals(replyTo.getQueueName(), ((Queue)s2.createConsumer(queue()).receive(2000).getJMSReplyTo()).getQueueName());
    try {
      s2.createConsumer(back);
      fail("consumed another connection's temporary queue");
    } catch (InvalidDestinationException expected) {
    }
    try {
      replyTo.delete();
      fail("deleted while consumed");
    } catch (JMSException expected) {
    }
    replies.close();
    replyTo.delete();
    try {
      p2.send(back, s2.createMessage());
      fail("sent to a deleted temporary queue");
    } catch (JMSException expected) {
    }

    TemporaryTopic events = s1.createTemporaryTopic();
    MessageConsumer sub = s1.createConsumer(events);
    p2.send(s2.createTopic(events.getTopicName()), s2.createTextMessage("t"));
    assertEquals("t", got(sub));
    c1.close();
    try {
      s2.createTopic(events.getTopicName());
      fail("outlived its connection");
    } catch (InvalidDestinationException expected) {
    }
    c2.close();
  }
}
