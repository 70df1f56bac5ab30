/*
 * Wraps one remote producer: every getter and setter is a round trip on tcpRemoteConnection keyed
 * by producerToken, so nothing is cached here. The send forms stamp the message's JMSDestination
 * first and then pass it on under a label naming the form. The forms that name a destination first
 * pass it through checkDestination, which holds a producer made for one destination to that
 * destination.
 */
package oracle.j2ee.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Topic;

/**
 * Client end of a producer. The settings live on the remote side, keyed by producerToken. The
 * forms without delivery mode, priority and time to live send zeros, and their label tells the
 * remote side to use the producer's settings.
 */
public class TCP0MessageProducerImpl implements MessageProducer {

    /**
     * The token picks the producer's state on the remote side; the connection is shared with the
     * session and its other objects.
     */
    final String producerToken;
    final TCP0RemoteConnection tcpRemoteConnection;
    /**
     * The destination given at creation, or null for a producer that names one on each send.
     */
    final Destination destination;

    TCP0MessageProducerImpl(String producerToken, TCP0RemoteConnection tcpRemoteConnection, Destination destination) {
        this.producerToken = producerToken;
        this.tcpRemoteConnection = tcpRemoteConnection;
        this.destination = destination;
    }

    /**
     * Destinations are the same when they are both queues or both topics of the same name.
     */
    static boolean sameDestination(Destination a, Destination b) throws JMSException {
        // Queues and topics match by name rather than identity, so two separately made Queue
        // objects named "A" count as the same.
        if (a instanceof Queue && b instanceof Queue)
            return ((Queue)a).getQueueName().equals(((Queue)b).getQueueName());
        if (a instanceof Topic && b instanceof Topic)
            return ((Topic)a).getTopicName().equals(((Topic)b).getTopicName());
        // Any other pairing, including a queue against a topic of the same name, falls back to
        // equals, which for unlike types usually gives false.
        return a.equals(b);
    }

    /**
     * The checks of the forms that name a destination, as the publisher makes them.
     */
    void checkDestination(Destination d) throws JMSException {
        // A null destination is refused with an unchecked exception, not a JMSException, before
        // the message is touched.
        if (d == null) {
            throw new UnsupportedOperationException("null destination");
        }
        // A producer without a fixed destination accepts any destination; one with a fixed
        // destination accepts only that one, as sameDestination judges it.
        if (destination != null && !sameDestination(d, destination)) {
            throw new UnsupportedOperationException("wrong destination");
        }
    }

    public void close() throws JMSException {
        tcpRemoteConnection.close(producerToken, TCP0RemoteConnection.PRODUCER);
    }

    /**
     * Each of these getters asks the remote side, so a value set through a setter below is read
     * back from there.
     */
    public int getDeliveryMode() throws JMSException {
        return tcpRemoteConnection.getDeliveryMode(producerToken);
    }

    public Destination getDestination() throws JMSException {
        return tcpRemoteConnection.getDestination(producerToken);
    }

    public boolean getDisableMessageID() throws JMSException {
        return tcpRemoteConnection.getDisableMessageID(producerToken);
    }

    public boolean getDisableMessageTimestamp() throws JMSException {
        return tcpRemoteConnection.getDisableMessageTimestamp(producerToken);
    }

    public int getPriority() throws JMSException {
        return tcpRemoteConnection.getPriority(producerToken);
    }

    public long getTimeToLive() throws JMSException {
        return tcpRemoteConnection.getTimeToLive(producerToken);
    }

    public void send(Message message) throws JMSException {
        // Without a destination given at creation, these two forms have nowhere to send and throw
        // before any remote call.
        if (destination == null) {
            throw new UnsupportedOperationException("null destination");
        }
        // The destination is written into the message before sending, so the caller's message
        // object keeps it afterwards.
        message.setJMSDestination(destination);
        tcpRemoteConnection.send("send(message)", producerToken, message);
    }

    public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        if (destination == null) {
            throw new UnsupportedOperationException("null destination");
        }
        message.setJMSDestination(destination);
        // The explicit delivery mode, priority and time to live travel with this label instead of
        // the producer's settings.
        tcpRemoteConnection.send("send(message,deliveryMode,priority,timeToLive)", producerToken, message, deliveryMode, priority, timeToLive);
    }

    public void send(Destination destination, Message message) throws JMSException {
        // The check runs before setJMSDestination, so a refused destination leaves the message
        // unchanged.
        checkDestination(destination);
        message.setJMSDestination(destination);
        tcpRemoteConnection.send("send(destination,message)", producerToken, message);
    }

    public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        checkDestination(destination);
        message.setJMSDestination(destination);
        tcpRemoteConnection.send("send(destination,message,deliveryMode,priority,timeToLive)", producerToken, message, deliveryMode, priority, timeToLive);
    }

    /**
     * Setters only forward the value; any range check on it happens remotely, if at all.
     */
    public void setDeliveryMode(int deliveryMode) throws JMSException {
        tcpRemoteConnection.setDeliveryMode(producerToken, deliveryMode);
    }

    public void setDisableMessageID(boolean value) throws JMSException {
        tcpRemoteConnection.setDisableMessageID(producerToken, value);
    }

    public void setDisableMessageTimestamp(boolean value) throws JMSException {
        tcpRemoteConnection.setDisableMessageTimestamp(producerToken, value);
    }

    public void setPriority(int defaultPriority) throws JMSException {
        tcpRemoteConnection.setPriority(producerToken, defaultPriority);
    }

    public void setTimeToLive(long timeToLive) throws JMSException {
        tcpRemoteConnection.setTimeToLive(producerToken, timeToLive);
    }
}
