package oracle.j2ee.jms;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XAConnection;
import javax.jms.XASession;

// XAConnection

public class TCP0XAConnectionImpl extends TCP0ConnectionImpl implements XAConnection {

    TCP0XAConnectionImpl(TCP0RemoteConnection tcpRemoteConnection) {
        super(tcpRemoteConnection);
    }

    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {               
        // A plain session can still come from an XA connection. Both kinds are created remotely
        // with this class's constant XA_CONNECTION.
        String sessionToken = tcpRemoteConnection.createSession("createSession(transacted,acknowledgeMode", TCP0RemoteConnection.XA_CONNECTION, transacted, acknowledgeMode);
        return new TCP0SessionImpl(sessionToken, tcpRemoteConnection);
    }

    public XASession createXASession() throws JMSException {               
        // The XA form sends no transacted flag or acknowledge mode.
        String sessionToken = tcpRemoteConnection.createSession("createXASession()", TCP0RemoteConnection.XA_CONNECTION);
        return new TCP0XASessionImpl(sessionToken, tcpRemoteConnection);
    }    
}
