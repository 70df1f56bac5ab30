/*
 * Topic publisher that checks the target topic locally, stamps it on the message as
 * JMSDestination, then hands the message to the remote connection under the producer token. The
 * bound topic is the inherited destination field, set from the constructor's topic. With no bound
 * topic, only the overloads that take a topic can publish. Failed checks throw
 * UnsupportedOperationException rather than JMSException.
 */
package oracle.j2ee.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public class TCP0TopicPublisherImpl extends TCP0MessageProducerImpl implements TopicPublisher {

    TCP0TopicPublisherImpl(String producerToken, TCP0RemoteConnection tcpConnection, Topic topic) {
        super(producerToken, tcpConnection, topic);
    }

    public Topic getTopic() throws JMSException {    
        // Asks the remote connection with the PRODUCER constant instead of returning the local
        // destination field.
        return tcpRemoteConnection.getTopic(producerToken, TCP0RemoteConnection.PRODUCER);
    }

    public void publish(Message message) throws JMSException {            
        // These overloads have no topic argument, so a publisher without a bound topic cannot use
        // them.
        if (destination == null) {
            throw new UnsupportedOperationException("null destination");
        }
        // The caller's message is changed before send, so it keeps this destination even if the
        // send fails.
        message.setJMSDestination(destination);
        tcpRemoteConnection.send("publish(message)", producerToken, message);
    }

    public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {                
        if (destination == null) {
            throw new UnsupportedOperationException("null destination");
        }
        message.setJMSDestination(destination);
        // Delivery mode, priority and time to live go with the message; the shorter overloads call
        // a send without them.
        tcpRemoteConnection.send("publish(message,deliveryMode,priority,timeToLive)", producerToken, message, deliveryMode, priority, timeToLive);
    }

    public void publish(Topic topic, Message message) throws JMSException {
        if (topic == null) {
            throw new UnsupportedOperationException("null destination");
        }
        // A publisher bound to a topic accepts only that topic, compared by name. An unbound
        // publisher accepts any non-null topic.
        if (destination != null && !sameDestination(topic, destination)) {
            throw new UnsupportedOperationException("wrong destination");
        }
        // The topic passed in is stamped, not the bound one; the two match by name but may be
        // different objects.
        message.setJMSDestination(topic);
        tcpRemoteConnection.send("publish(topic,message)", producerToken, message);
    }

    public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {

        if (topic == null) {
            throw new UnsupportedOperationException("null destination");
        }
        if (destination != null && !sameDestination(topic, destination)) {
            throw new UnsupportedOperationException("wrong destination");
        }
        message.setJMSDestination(topic);
        tcpRemoteConnection.send("publish(topic,message,deliveryMode,priority,timeToLive)", producerToken, message, deliveryMode, priority, timeToLive);
    }
}
