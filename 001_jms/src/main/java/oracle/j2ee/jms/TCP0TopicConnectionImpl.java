package oracle.j2ee.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class TCP0TopicConnectionImpl extends TCP0ConnectionImpl implements TopicConnection {

    TCP0TopicConnectionImpl(TCP0RemoteConnection tcpRemoteConnection) {
        super(tcpRemoteConnection);
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        throw new JMSException("todo implement (optional)");
    }

    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {                    
        // The label and the constant are sent with the request. Each connection class passes its
        // own constant (TOPIC_CONNECTION here, the XA_* ones in the XA classes), so a copied line
        // must take the constant of its new class.
        String sessionToken = tcpRemoteConnection.createSession("createTopicSession(transacted,acknowledgeMode)", TCP0RemoteConnection.TOPIC_CONNECTION, transacted, acknowledgeMode);
        return new TCP0TopicSessionImpl(sessionToken, tcpRemoteConnection);
    }
}
