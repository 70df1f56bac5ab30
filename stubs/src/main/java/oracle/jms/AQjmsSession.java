/*
 * Stand-in for the AQ client's JMS session: it names the queues and topics of the database; messaging
 * through them is not rebuilt, so the other members are not supported.
 */
package oracle.jms;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Each member below that calls unsupported() throws the JMSException built by
 * AQjmsConnection.unsupported: creating messages, transactions, listeners, producers, consumers,
 * browsers, subscribers, temporary destinations and unsubscribe. The AQ client's session provides
 * all of these over database queues and topics.
 */
public class AQjmsSession implements QueueSession, TopicSession {
    AQjmsSession() {
    }

    public Queue createQueue(String name) throws JMSException {
        return new AQQueue(name);
    }

    public Topic createTopic(String name) throws JMSException {
        return new AQTopic(name);
    }

    /**
     * In this stub close does nothing, while the AQ client's session closes itself and what it
     * opened.
     */
    public void close() throws JMSException {
    }

    private static final class AQQueue implements Queue {
        private final String m_name;

        AQQueue(String name) {
            m_name = name;
        }

        public String getQueueName() {
            return m_name;
        }

        public String toString() {
            return m_name;
        }
    }

    private static final class AQTopic implements Topic {
        private final String m_name;

        AQTopic(String name) {
            m_name = name;
        }

        public String getTopicName() {
            return m_name;
        }

        public String toString() {
            return m_name;
        }
    }

    private static JMSException unsupported() {
        return AQjmsConnection.unsupported();
    }

    public BytesMessage createBytesMessage() throws JMSException { throw unsupported(); }
    public MapMessage createMapMessage() throws JMSException { throw unsupported(); }
    public Message createMessage() throws JMSException { throw unsupported(); }
    public ObjectMessage createObjectMessage() throws JMSException { throw unsupported(); }
    public ObjectMessage createObjectMessage(Serializable o) throws JMSException { throw unsupported(); }
    public StreamMessage createStreamMessage() throws JMSException { throw unsupported(); }
    public TextMessage createTextMessage() throws JMSException { throw unsupported(); }
    public TextMessage createTextMessage(String text) throws JMSException { throw unsupported(); }
    public boolean getTransacted() throws JMSException { throw unsupported(); }
    public int getAcknowledgeMode() throws JMSException { throw unsupported(); }
    public void commit() throws JMSException { throw unsupported(); }
    public void rollback() throws JMSException { throw unsupported(); }
    public void recover() throws JMSException { throw unsupported(); }
    public MessageListener getMessageListener() throws JMSException { throw unsupported(); }
    public void setMessageListener(MessageListener l) throws JMSException { throw unsupported(); }
    public void run() { throw new UnsupportedOperationException("not supported by the AQ stand-in"); }
    public MessageProducer createProducer(Destination d) throws JMSException { throw unsupported(); }
    public MessageConsumer createConsumer(Destination d) throws JMSException { throw unsupported(); }
    public MessageConsumer createConsumer(Destination d, String sel) throws JMSException { throw unsupported(); }
    public MessageConsumer createConsumer(Destination d, String sel, boolean noLocal) throws JMSException { throw unsupported(); }
    public TopicSubscriber createDurableSubscriber(Topic t, String name) throws JMSException { throw unsupported(); }
    public TopicSubscriber createDurableSubscriber(Topic t, String name, String sel, boolean noLocal) throws JMSException { throw unsupported(); }
    public QueueBrowser createBrowser(Queue q) throws JMSException { throw unsupported(); }
    public QueueBrowser createBrowser(Queue q, String sel) throws JMSException { throw unsupported(); }
    public TemporaryQueue createTemporaryQueue() throws JMSException { throw unsupported(); }
    public TemporaryTopic createTemporaryTopic() throws JMSException { throw unsupported(); }
    public void unsubscribe(String name) throws JMSException { throw unsupported(); }
    public QueueReceiver createReceiver(Queue q) throws JMSException { throw unsupported(); }
    public QueueReceiver createReceiver(Queue q, String sel) throws JMSException { throw unsupported(); }
    public QueueSender createSender(Queue q) throws JMSException { throw unsupported(); }
    public TopicSubscriber createSubscriber(Topic t) throws JMSException { throw unsupported(); }
    public TopicSubscriber createSubscriber(Topic t, String sel, boolean noLocal) throws JMSException { throw unsupported(); }
    public TopicPublisher createPublisher(Topic t) throws JMSException { throw unsupported(); }
}
