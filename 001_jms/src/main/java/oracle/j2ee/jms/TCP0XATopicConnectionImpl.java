/*
 * XA topic connection that creates every session remotely with the XA_TOPIC_CONNECTION constant.
 * Plain topic sessions are wrapped as TCP0TopicSessionImpl; sessions from createXATopicSession and
 * createXASession are both wrapped as TCP0XATopicSessionImpl.
 */
package oracle.j2ee.jms;

import javax.jms.JMSException;
import javax.jms.TopicSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

public class TCP0XATopicConnectionImpl extends TCP0TopicConnectionImpl implements XATopicConnection {

    TCP0XATopicConnectionImpl(TCP0RemoteConnection tcpRemoteConnection) {
        super(tcpRemoteConnection);
    }

    // overide
    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
        // Overridden to send XA_TOPIC_CONNECTION with the request. The result is still a plain,
        // non-XA topic session.
        String sessionToken = tcpRemoteConnection.createSession("createTopicSession(transacted, acknowledgeMode)", TCP0RemoteConnection.XA_TOPIC_CONNECTION, transacted, acknowledgeMode);
        return new TCP0TopicSessionImpl(sessionToken, tcpRemoteConnection);
    }

    // XATopicConnection
    public XATopicSession createXATopicSession() throws JMSException {        
        // The two-argument createSession sends no transacted flag or acknowledge mode, unlike the
        // plain session call.
        String sessionToken = tcpRemoteConnection.createSession("createXATopicSession()", TCP0RemoteConnection.XA_TOPIC_CONNECTION);
        return new TCP0XATopicSessionImpl(sessionToken, tcpRemoteConnection);
    }

    // XATopicConnection
    public XASession createXASession() throws JMSException {        
        // Matches createXATopicSession except for the label, so a session obtained through
        // XASession can be cast to XATopicSession.
        String sessionToken = tcpRemoteConnection.createSession("createXASession()", TCP0RemoteConnection.XA_TOPIC_CONNECTION);   
        return new TCP0XATopicSessionImpl(sessionToken, tcpRemoteConnection);
    }
}
