/*
 * XA queue connection that creates every session remotely with the XA_QUEUE_CONNECTION constant.
 * Plain queue sessions are wrapped as TCP0QueueSessionImpl; sessions from createXAQueueSession and
 * createXASession are both wrapped as TCP0XAQueueSessionImpl.
 */
package oracle.j2ee.jms;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;

public class TCP0XAQueueConnectionImpl extends TCP0QueueConnectionImpl implements XAQueueConnection {

    TCP0XAQueueConnectionImpl(TCP0RemoteConnection tcpRemoteConnection) {
        super(tcpRemoteConnection);
    }

    // overide
    public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {
        // Overridden to send XA_QUEUE_CONNECTION with the request. The result is still a plain,
        // non-XA queue session.
        String sessionToken = tcpRemoteConnection.createSession("createQueueSession(transacted, acknowledgeMode)", TCP0RemoteConnection.XA_QUEUE_CONNECTION, transacted, acknowledgeMode);
        return new TCP0QueueSessionImpl(sessionToken, tcpRemoteConnection);
    }

    // XAQQueueConnection
    public XAQueueSession createXAQueueSession() throws JMSException {                
        // The two-argument createSession sends no transacted flag or acknowledge mode, unlike the
        // plain session call.
        String sessionToken = tcpRemoteConnection.createSession("createXAQueueSession()", TCP0RemoteConnection.XA_QUEUE_CONNECTION);
        return new TCP0XAQueueSessionImpl(sessionToken, tcpRemoteConnection);    
    }

    // XAQQueueConnection
    public XASession createXASession() throws JMSException {                
        // Matches createXAQueueSession except for the label, so a session obtained through
        // XASession can be cast to XAQueueSession.
        String sessionToken = tcpRemoteConnection.createSession("createXASession()", TCP0RemoteConnection.XA_QUEUE_CONNECTION);
        return new TCP0XAQueueSessionImpl(sessionToken, tcpRemoteConnection);
    }
}
