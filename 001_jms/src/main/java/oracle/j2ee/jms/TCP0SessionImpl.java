/*
 * Implements a JMS session whose state lives behind a TCP0RemoteConnection: most methods forward
 * to that connection along with the sessionToken it issued, and nothing is cached here. The
 * message factory methods are the exception, building message objects in this process with no
 * remote call. Creating a browser, consumer, subscriber or producer asks the connection for a new
 * token and wraps it in a local object built with the same connection instance. Consumers and
 * subscribers also receive this session as their Acknowledger, which routes acknowledgement back
 * out under the session token.
 */
package oracle.j2ee.jms;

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
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Extending Acknowledger lets this session be handed to the consumer and subscriber constructors,
 * which take an Acknowledger.
 */
public class TCP0SessionImpl extends Acknowledger implements Session {

    /**
     * Issued by the remote connection when the session was created and sent with each forwarded
     * call. The XA subclasses also pass it to getSession to obtain companion sessions.
     */
    final String  sessionToken;
    /**
     * Every browser, consumer, subscriber and producer created here is built with this same
     * instance.
     */
    final         TCP0RemoteConnection tcpRemoteConnection;

    TCP0SessionImpl(String sessionToken, TCP0RemoteConnection tcpRemoteConnection) {
        this.sessionToken = sessionToken;
        this.tcpRemoteConnection = tcpRemoteConnection;
    }

    /**
     * Reached through the Acknowledger base by consumers built with this session; the
     * acknowledgement goes out under the session token, not the consumer's token.
     */
    void acknowledge() throws JMSException {
        tcpRemoteConnection.acknowledge(sessionToken);
    }

    public void close() throws JMSException {
        // The SESSION constant travels with the token. TCP0XASessionImpl sends XASESSION on commit
        // but inherits this close, so XA sessions also close with SESSION.
        tcpRemoteConnection.close(sessionToken, TCP0RemoteConnection.SESSION);
    }

    public void commit() throws JMSException {      
        tcpRemoteConnection.commit(sessionToken, TCP0RemoteConnection.SESSION);
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        // The one-argument overload passes a null selector, and each overload sends its own
        // signature text first. The browser keeps the queue object passed in.
        String browserToken = tcpRemoteConnection.createBrowser("createBrowser(queue)", sessionToken, TCP0RemoteConnection.SESSION, queue, null);
        return new TCP0QueueBrowserImpl(browserToken, tcpRemoteConnection, queue);
    }

    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
        String browserToken = tcpRemoteConnection.createBrowser("createBrowser(queue,messageSelector)", sessionToken, TCP0RemoteConnection.SESSION, queue, messageSelector);
        return new TCP0QueueBrowserImpl(browserToken, tcpRemoteConnection, queue);
    }

    public BytesMessage createBytesMessage() throws JMSException {
        return new BytesMessageImpl();        
    }

    public MessageConsumer createConsumer(Destination destination) throws JMSException {        
        // The shorter overloads fill in a null selector and noLocal false; all three pass this
        // session as the acknowledger.
        String consumerToken = tcpRemoteConnection.createConsumer("createConsumer(destination)", sessionToken, destination, null, false);
        return new TCP0MessageConsumerImpl(consumerToken, tcpRemoteConnection, this);
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
        String consumerToken = tcpRemoteConnection.createConsumer("createConsumer(destination,messageSelector)", sessionToken, destination, messageSelector, false);
        return new TCP0MessageConsumerImpl(consumerToken, tcpRemoteConnection, this);
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException {        
        String consumerToken = tcpRemoteConnection.createConsumer("createConsumer(destination,messageSelector,noLocal)", sessionToken, destination, messageSelector, noLocal);
        return new TCP0MessageConsumerImpl(consumerToken, tcpRemoteConnection, this);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
        // Differs from the non-durable subscribers made in TCP0TopicSessionImpl only by the
        // subscription name in the fourth argument, which those calls leave null.
        String consumerToken = tcpRemoteConnection.createSubscriber("createDurableSubscriber(topic,name)", sessionToken, topic, name, null, false);
        return new TCP0TopicSubscriberImpl(consumerToken, tcpRemoteConnection, this);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
        String consumerToken = tcpRemoteConnection.createSubscriber("createDurableSubscriber(topic,name,messageSelector,noLocal)", sessionToken, topic, name, messageSelector, noLocal);
        return new TCP0TopicSubscriberImpl(consumerToken, tcpRemoteConnection, this);
    }

    public MapMessage createMapMessage() throws JMSException {
        return new MapMessageImpl();
    }

    public Message createMessage() throws JMSException {
        return new MessageImpl();
    }

    public ObjectMessage createObjectMessage() throws JMSException {
        return new ObjectMessageImpl();
    }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
        // Built locally like the other messages; setObject runs before the message is returned, so
        // an error from it surfaces from this call.
        ObjectMessageImpl result = new ObjectMessageImpl();
        result.setObject(object);
        return result;
    }

    public MessageProducer createProducer(Destination destination) throws JMSException {

        // Uses createProducer on the remote connection, whereas
        // TCP0TopicSessionImpl.createPublisher uses createPublisher.
        String producerToken = tcpRemoteConnection.createProducer(sessionToken, destination);
        return new TCP0MessageProducerImpl(producerToken, tcpRemoteConnection, destination);
    }

    public Queue createQueue(String queueName) throws JMSException {
        return tcpRemoteConnection.createQueue(sessionToken, queueName);
    }

    public StreamMessage createStreamMessage() throws JMSException {           
        return new StreamMessageImpl();
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException {
        return tcpRemoteConnection.createTemporaryQueue(sessionToken);
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        return tcpRemoteConnection.createTemporaryTopic(sessionToken);

    }

    public TextMessage createTextMessage() throws JMSException {
        return new TextMessageImpl();
    }

    public TextMessage createTextMessage(String text) throws JMSException {
        TextMessageImpl result = new TextMessageImpl();
        result.setText(text);
        return result;
    }

    public Topic createTopic(String topicName) throws JMSException {

        return tcpRemoteConnection.createTopic(sessionToken, topicName);
    }

    public int getAcknowledgeMode() throws JMSException {              
        // Asked remotely on each call rather than remembered from creation; getTransacted works
        // the same way.
        return tcpRemoteConnection.getAcknowledgeMode(sessionToken);
    }

    public MessageListener getMessageListener() throws JMSException {
        throw new JMSException("todo: implement (but optional)");
    }

    public boolean getTransacted() throws JMSException {  
         return tcpRemoteConnection.getTransacted(sessionToken);
    }

    public void recover() throws JMSException {   
        // recover and rollback send only the token, without the kind constant that commit and
        // close add.
        tcpRemoteConnection.recover(sessionToken);
    }

    public void rollback() throws JMSException {               
        
        tcpRemoteConnection.rollback(sessionToken);
    }

    public void run() {
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        throw new JMSException("todo: implement (but optional)");
    }

    public void unsubscribe(String name) throws JMSException {        
        // Removes a durable subscription by the name given to createDurableSubscriber, sent with
        // this session's token.
        tcpRemoteConnection.unsubscribe(sessionToken, name);
    }
}
