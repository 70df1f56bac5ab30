/*
 * Implements every ConnectionSource method with the same two steps: register opens and registers a
 * TCP0RemoteConnection, then the result is wrapped in the TCP0 class of the requested kind. Each
 * method passes register a fixed command string naming itself, with "(userName,password)" for the
 * forms with credentials. When registration throws a JMSException, the socket is shut down before
 * the exception reaches the caller, so no connection object is built for a failed registration.
 */
package oracle.j2ee.jms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XATopicConnection;

/**
 * Opens one TCP0 socket per connection to the factory's address and port, registers the
 * connection there with the name of the called method, and wraps it in the matching connection
 * class. The forms without credentials send none, so the factory's own apply.
 */
class RemoteConnectionSource implements ConnectionSource {

    RemoteConnectionSource() {
    }

    /**
     * Returns a registered connection or throws; the caller owns the returned connection, and
     * nothing is left open on failure. userName and password are null for the forms without
     * credentials.
     */
    private TCP0RemoteConnection register(ConnectionFactoryBase cf, String command, String userName, String password)
        throws JMSException {
        // A new TCP0RemoteConnection for each call; no socket is pooled or shared between
        // connections.
        TCP0RemoteConnection tcpRemoteConnection = new TCP0RemoteConnection(cf.address, cf.port);
        try {
            tcpRemoteConnection.registerConnection(cf, command, userName, password);
        }
        catch (JMSException ex) {
            // A refused connection does not keep its socket.
            try {
                // A failure while shutting down is swallowed, so the caller sees the registration
                // error and not the cleanup one.
                tcpRemoteConnection.shutdownConnection();
            }
            catch (JMSException ignore) {
            }
            // The same exception object is rethrown, so its error code and linked exception are
            // kept.
            throw ex;
        }
        return tcpRemoteConnection;
    }

    /**
     * Example: a plain factory call sends "createConnection()" with null credentials and returns a
     * TCP0ConnectionImpl.
     */
    public Connection createConnection(ConnectionFactoryBase cf) throws JMSException {
        return new TCP0ConnectionImpl(register(cf, "createConnection()", null, null));
    }

    public Connection createConnection(ConnectionFactoryBase cf, String userName, String password) throws JMSException {
        return new TCP0ConnectionImpl(register(cf, "createConnection(userName,password)", userName, password));
    }

    public QueueConnection createQueueConnection(ConnectionFactoryBase cf) throws JMSException {
        return new TCP0QueueConnectionImpl(register(cf, "createQueueConnection()", null, null));
    }

    /**
     * The forms with credentials pass userName and password as given, nulls included.
     */
    public QueueConnection createQueueConnection(ConnectionFactoryBase cf, String userName, String password) throws JMSException {
        return new TCP0QueueConnectionImpl(register(cf, "createQueueConnection(userName,password)", userName, password));
    }

    public TopicConnection createTopicConnection(ConnectionFactoryBase cf) throws JMSException {
        return new TCP0TopicConnectionImpl(register(cf, "createTopicConnection()", null, null));
    }

    public TopicConnection createTopicConnection(ConnectionFactoryBase cf, String userName, String password) throws JMSException {
        return new TCP0TopicConnectionImpl(register(cf, "createTopicConnection(userName,password)", userName, password));
    }

    /**
     * The XA forms follow the same pattern; only the command string and the wrapper class differ.
     */
    public XAConnection createXAConnection(ConnectionFactoryBase cf) throws JMSException {
        return new TCP0XAConnectionImpl(register(cf, "createXAConnection()", null, null));
    }

    public XAConnection createXAConnection(ConnectionFactoryBase cf, String userName, String password) throws JMSException {
        return new TCP0XAConnectionImpl(register(cf, "createXAConnection(userName,password)", userName, password));
    }

    public XAQueueConnection createXAQueueConnection(ConnectionFactoryBase cf) throws JMSException {
        return new TCP0XAQueueConnectionImpl(register(cf, "createXAQueueConnection()", null, null));
    }

    public XAQueueConnection createXAQueueConnection(ConnectionFactoryBase cf, String userName, String password) throws JMSException {
        return new TCP0XAQueueConnectionImpl(register(cf, "createXAQueueConnection(userName,password)", userName, password));
    }

    public XATopicConnection createXATopicConnection(ConnectionFactoryBase cf) throws JMSException {
        return new TCP0XATopicConnectionImpl(register(cf, "createXATopicConnection()", null, null));
    }

    public XATopicConnection createXATopicConnection(ConnectionFactoryBase cf, String userName, String password) throws JMSException {
        return new TCP0XATopicConnectionImpl(register(cf, "createXATopicConnection(userName,password)", userName, password));
    }
}
