/*
 * Stand-in for the AQ client's factory (oracle.jms.AQjmsFactory): it hands out JMS connection factories
 * over a DataSource, an XADataSource or a JDBC url with properties. Each connection opens a JDBC
 * connection from that source; the database queues behind the client are not rebuilt.
 */
package oracle.jms;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * Each factory is built over one connection source, and every create method of every factory kind
 * goes through Factory.open. That method prefers an XADataSource, then a DataSource, then
 * DriverManager with the url and a copy of the properties, and it returns an AQjmsConnection. The
 * kind of connection asked for does not change what is opened, so an XA factory over a DataSource
 * opens a plain JDBC connection.
 */
public class AQjmsFactory {
    private AQjmsFactory() {
    }

    public static ConnectionFactory getConnectionFactory(DataSource ds) throws JMSException {
        return new Plain(ds, null, null, null);
    }

    public static ConnectionFactory getConnectionFactory(String url, Properties props) throws JMSException {
        return new Plain(null, null, url, props);
    }

    public static QueueConnectionFactory getQueueConnectionFactory(DataSource ds) throws JMSException {
        return new ForQueues(ds, null, null, null);
    }

    public static QueueConnectionFactory getQueueConnectionFactory(String url, Properties props) throws JMSException {
        return new ForQueues(null, null, url, props);
    }

    public static TopicConnectionFactory getTopicConnectionFactory(DataSource ds) throws JMSException {
        return new ForTopics(ds, null, null, null);
    }

    public static TopicConnectionFactory getTopicConnectionFactory(String url, Properties props) throws JMSException {
        return new ForTopics(null, null, url, props);
    }

    public static XAConnectionFactory getXAConnectionFactory(XADataSource xads) throws JMSException {
        return new XA(null, xads, null, null);
    }

    /** The resource factory would make the XA resources of the DataSource's connections; the stand-in keeps none. */
    public static XAConnectionFactory getXAConnectionFactory(DataSource ds, Object xaResourceFactory) throws JMSException {
        return new XA(ds, null, null, null);
    }

    public static XAConnectionFactory getXAConnectionFactory(String url, Properties props) throws JMSException {
        return new XA(null, null, url, props);
    }

    public static XAQueueConnectionFactory getXAQueueConnectionFactory(XADataSource xads) throws JMSException {
        return new XAForQueues(null, xads, null, null);
    }

    public static XAQueueConnectionFactory getXAQueueConnectionFactory(DataSource ds, Object xaResourceFactory) throws JMSException {
        return new XAForQueues(ds, null, null, null);
    }

    public static XAQueueConnectionFactory getXAQueueConnectionFactory(String url, Properties props) throws JMSException {
        return new XAForQueues(null, null, url, props);
    }

    public static XATopicConnectionFactory getXATopicConnectionFactory(XADataSource xads) throws JMSException {
        return new XAForTopics(null, xads, null, null);
    }

    public static XATopicConnectionFactory getXATopicConnectionFactory(DataSource ds, Object xaResourceFactory) throws JMSException {
        return new XAForTopics(ds, null, null, null);
    }

    public static XATopicConnectionFactory getXATopicConnectionFactory(String url, Properties props) throws JMSException {
        return new XAForTopics(null, null, url, props);
    }

    /** A factory kind's base: where its connections come from (one of ds, xads or url) and how they open. */
    static class Factory {
        private final DataSource m_ds;
        private final XADataSource m_xads;
        private final String m_url;
        private final Properties m_props;

        Factory(DataSource ds, XADataSource xads, String url, Properties props) {
            m_ds = ds;
            m_xads = xads;
            m_url = url;
            m_props = props;
        }

        /** Opens a database connection; a given user and pass replace the source's own credentials. */
        private AQjmsConnection open(String user, String pass) throws JMSException {
            try {
                if (m_xads != null)
                    return new AQjmsConnection(null, (user == null) ? m_xads.getXAConnection()
                            : m_xads.getXAConnection(user, pass));
                if (m_ds != null)
                    return new AQjmsConnection((user == null) ? m_ds.getConnection()
                            : m_ds.getConnection(user, pass), null);
                Properties props = new Properties();
                if (m_props != null)
                    props.putAll(m_props);
                if (user != null) {
                    props.put("user", user);
                    props.put("password", (pass == null) ? "" : pass);
                }
                return new AQjmsConnection(DriverManager.getConnection(m_url, props), null);
            } catch (SQLException e) {
                JMSException ex = new JMSException("unable to connect to the database: " + e.getMessage());
                ex.setLinkedException(e);
                throw ex;
            }
        }

        public AQjmsConnection createConnection() throws JMSException {
            return open(null, null);
        }

        public AQjmsConnection createConnection(String user, String pass) throws JMSException {
            return open(user, pass);
        }

        public AQjmsConnection createQueueConnection() throws JMSException {
            return open(null, null);
        }

        public AQjmsConnection createQueueConnection(String user, String pass) throws JMSException {
            return open(user, pass);
        }

        public AQjmsConnection createTopicConnection() throws JMSException {
            return open(null, null);
        }

        public AQjmsConnection createTopicConnection(String user, String pass) throws JMSException {
            return open(user, pass);
        }

        public AQjmsConnection createXAConnection() throws JMSException {
            return open(null, null);
        }

        public AQjmsConnection createXAConnection(String user, String pass) throws JMSException {
            return open(user, pass);
        }

        public AQjmsConnection createXAQueueConnection() throws JMSException {
            return open(null, null);
        }

        public AQjmsConnection createXAQueueConnection(String user, String pass) throws JMSException {
            return open(user, pass);
        }

        public AQjmsConnection createXATopicConnection() throws JMSException {
            return open(null, null);
        }

        public AQjmsConnection createXATopicConnection(String user, String pass) throws JMSException {
            return open(user, pass);
        }
    }

    static final class Plain extends Factory implements ConnectionFactory {
        Plain(DataSource ds, XADataSource xads, String url, Properties props) {
            super(ds, xads, url, props);
        }
    }

    static final class ForQueues extends Factory implements QueueConnectionFactory {
        ForQueues(DataSource ds, XADataSource xads, String url, Properties props) {
            super(ds, xads, url, props);
        }
    }

    static final class ForTopics extends Factory implements TopicConnectionFactory {
        ForTopics(DataSource ds, XADataSource xads, String url, Properties props) {
            super(ds, xads, url, props);
        }
    }

    static final class XA extends Factory implements XAConnectionFactory {
        XA(DataSource ds, XADataSource xads, String url, Properties props) {
            super(ds, xads, url, props);
        }
    }

    static final class XAForQueues extends Factory implements XAQueueConnectionFactory {
        XAForQueues(DataSource ds, XADataSource xads, String url, Properties props) {
            super(ds, xads, url, props);
        }
    }

    static final class XAForTopics extends Factory implements XATopicConnectionFactory {
        XAForTopics(DataSource ds, XADataSource xads, String url, Properties props) {
            super(ds, xads, url, props);
        }
    }
}
