/*
 * Topic session that adds publisher and non-durable subscriber creation to the base session. The
 * durable subscriber, temporary topic, topic and unsubscribe methods only call the inherited
 * versions. Publishers get a producer token from the remote createPublisher and keep the topic
 * locally; subscribers get a consumer token from createSubscriber and this session as
 * acknowledger.
 */
package oracle.j2ee.jms;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class TCP0TopicSessionImpl extends TCP0SessionImpl implements TopicSession {

    TCP0TopicSessionImpl(String sessionToken, TCP0RemoteConnection tcpRemoteConnection) {
        super(sessionToken, tcpRemoteConnection);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {               
         return super.createDurableSubscriber(topic, name);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
         return super.createDurableSubscriber(topic, name, messageSelector, noLocal);    
    }

    public TopicPublisher createPublisher(Topic topic) throws JMSException {                    
        // The remote createPublisher is used here, not the createProducer call the base session
        // makes.
        String producerToken = tcpRemoteConnection.createPublisher(sessionToken, topic);
        return new TCP0TopicPublisherImpl(producerToken, tcpRemoteConnection, topic);                            
    }

    public TopicSubscriber createSubscriber(Topic topic) throws JMSException { 
        // The name argument that durable subscribers fill is null here, along with the selector
        // and noLocal false.
        String consumerToken = tcpRemoteConnection.createSubscriber("createSubscriber(topic)", sessionToken, topic, null, null, false);
        return new TCP0TopicSubscriberImpl(consumerToken, tcpRemoteConnection, this);
    }

    public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal) throws JMSException {        
        // Still passes a null name, so a selector or noLocal does not make the subscription
        // durable.
        String consumerToken = tcpRemoteConnection.createSubscriber("createSubscriber(topic,messageSelector,noLocal)", sessionToken, topic, null, messageSelector, noLocal);
        return new TCP0TopicSubscriberImpl(consumerToken, tcpRemoteConnection, this);
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        return super.createTemporaryTopic();
    }

    public Topic createTopic(String topicName) throws JMSException {
        return super.createTopic(topicName);
    }

    public void unsubscribe(String name) throws JMSException {
        super.unsubscribe(name);
    }
}
