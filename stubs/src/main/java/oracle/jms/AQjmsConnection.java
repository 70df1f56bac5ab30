/*
 * Stand-in for the AQ client's JMS connection: it holds the database connection that AQjmsFactory
 * opened and gives AQjmsSession sessions; only the members the callers use do work.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;
import javax.sql.XAConnection;

/**
 * Holds the JDBC or XA database connection that AQjmsFactory opened and closes it on close,
 * wrapping any SQLException in a JMSException with the cause linked. Only close and the two
 * session creators do work; every other member throws, unlike the AQ client's connection.
 */
public class AQjmsConnection implements XAQueueConnection, XATopicConnection {
    private final Connection m_conn;
    private final XAConnection m_xaconn;

    /** One of conn or xaconn is the open database connection. */
    AQjmsConnection(Connection conn, XAConnection xaconn) {
        m_conn = conn;
        m_xaconn = xaconn;
    }

    /**
     * Here transacted and ackMode are ignored.
     */
    public QueueSession createQueueSession(boolean transacted, int ackMode) throws JMSException {
        return new AQjmsSession();
    }

    public TopicSession createTopicSession(boolean transacted, int ackMode) throws JMSException {
        return new AQjmsSession();
    }

    public void close() throws JMSException {
        try {
            if (m_conn != null)
                m_conn.close();
            if (m_xaconn != null)
                m_xaconn.close();
        } catch (SQLException e) {
            JMSException ex = new JMSException("unable to close the database connection: " + e.getMessage());
            ex.setLinkedException(e);
            throw ex;
        }
    }

    static JMSException unsupported() {
        return new JMSException("not supported by the AQ stand-in");
    }

    public Session createSession(boolean transacted, int ackMode) throws JMSException { throw unsupported(); }
    public XASession createXASession() throws JMSException { throw unsupported(); }
    public XAQueueSession createXAQueueSession() throws JMSException { throw unsupported(); }
    public XATopicSession createXATopicSession() throws JMSException { throw unsupported(); }
    public String getClientID() throws JMSException { throw unsupported(); }
    public void setClientID(String id) throws JMSException { throw unsupported(); }
    public ConnectionMetaData getMetaData() throws JMSException { throw unsupported(); }
    public ExceptionListener getExceptionListener() throws JMSException { throw unsupported(); }
    public void setExceptionListener(ExceptionListener l) throws JMSException { throw unsupported(); }
    public void start() throws JMSException { throw unsupported(); }
    public void stop() throws JMSException { throw unsupported(); }
    public ConnectionConsumer createConnectionConsumer(Destination d, String sel, ServerSessionPool p, int max) throws JMSException { throw unsupported(); }
    public ConnectionConsumer createConnectionConsumer(Queue q, String sel, ServerSessionPool p, int max) throws JMSException { throw unsupported(); }
    public ConnectionConsumer createConnectionConsumer(Topic t, String sel, ServerSessionPool p, int max) throws JMSException { throw unsupported(); }
    public ConnectionConsumer createDurableConnectionConsumer(Topic t, String name, String sel, ServerSessionPool p, int max) throws JMSException { throw unsupported(); }
}
