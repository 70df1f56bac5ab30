/*
 * Declares twelve factory operations: a plain form and a form with a user name and password for
 * each of six connection kinds, namely plain, queue and topic connections and their XA
 * counterparts. The factory itself comes in as cf, as QueueConnectionFactoryImpl does with this,
 * so one source can serve factories of any kind; RemoteConnectionSource opens a TCP0 socket per
 * call.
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
 * Makes the connections of every factory kind from the factory's settings. The forms with a user
 * name and password pass them instead of the factory's own.
 */
interface ConnectionSource {

    /**
     * cf carries the settings the connection is built from; RemoteConnectionSource reads its
     * address and port.
     */
    Connection createConnection(ConnectionFactoryBase cf) throws JMSException;

    Connection createConnection(ConnectionFactoryBase cf, String userName, String password) throws JMSException;

    QueueConnection createQueueConnection(ConnectionFactoryBase cf) throws JMSException;

    QueueConnection createQueueConnection(ConnectionFactoryBase cf, String userName, String password) throws JMSException;

    TopicConnection createTopicConnection(ConnectionFactoryBase cf) throws JMSException;

    TopicConnection createTopicConnection(ConnectionFactoryBase cf, String userName, String password) throws JMSException;

    XAConnection createXAConnection(ConnectionFactoryBase cf) throws JMSException;

    XAConnection createXAConnection(ConnectionFactoryBase cf, String userName, String password) throws JMSException;

    XAQueueConnection createXAQueueConnection(ConnectionFactoryBase cf) throws JMSException;

    XAQueueConnection createXAQueueConnection(ConnectionFactoryBase cf, String userName, String password) throws JMSException;

    /**
     * Failure to make the connection is reported as a JMSException.
     */
    XATopicConnection createXATopicConnection(ConnectionFactoryBase cf) throws JMSException;

    XATopicConnection createXATopicConnection(ConnectionFactoryBase cf, String userName, String password) throws JMSException;
}
