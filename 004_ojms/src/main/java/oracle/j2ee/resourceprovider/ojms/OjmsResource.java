package oracle.j2ee.resourceprovider.ojms;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.naming.Context;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.sql.DataSource;
import javax.sql.XADataSource;

import oracle.jms.AQjmsFactory;
import oracle.jms.AQjmsSession;

public final class OjmsResource
implements Serializable, Referenceable
{
    /**
     * The constructor sets exactly one of m_dsobj and m_xadsobj, unless dsobj is null; then both
     * stay null and the builders fall back to m_url.
     */
    private final DataSource m_dsobj;
    private final XADataSource m_xadsobj;
    private final String m_url;
    private final String m_user;
    private final String m_pass;
    /**
     * Directory suffix appended to the lookup name; only initLdap reads it.
     */
    private final String m_base;
    /**
     * Resource name with a type prefix such as "Queues/orders": the prefix picks the kind of
     * object built, and for queues and topics the rest is the destination name.
     */
    private final String m_name;
    /**
     * Set only in the constructor. It is true only when both user and password are non-null, so a
     * user without a password sends no credentials to the AQ factories.
     */
    private boolean m_useCredentials = false;

    // AQ Resource Types
    public static final String Q_PREFIX = "Queues/";
    /**
     * No prefix is the start of another ("Queues/" and "QueueConnectionFactories/" already differ
     * at the sixth character), so at most one matches any name and the order of checks in
     * getResourceType does not change its result.
     */
    public static final String T_PREFIX = "Topics/";
    public static final String CF_PREFIX = "ConnectionFactories/";
    public static final String XACF_PREFIX = "XAConnectionFactories/";
    public static final String QCF_PREFIX = "QueueConnectionFactories/";
    public static final String XAQCF_PREFIX = "XAQueueConnectionFactories/";
    public static final String TCF_PREFIX = "TopicConnectionFactories/";
    public static final String XATCF_PREFIX = "XATopicConnectionFactories/";

    // LDAP URL prefix
    public static final String LDAP_URL_PREFIX = "ldap://";

    // LDAP entries for Oracle AQ
    private static final String OID_D_CONTAINER = ",cn=OracleDBQueues,";
    /**
     * Both container strings have leading and trailing commas, so they join "cn=<name>" directly
     * to m_base in initLdap.
     */
    private static final String OID_CF_CONTAINER = ",cn=OracleDBConnections,";

    /**
     * Any dsobj that is not a DataSource is cast to XADataSource, so an object of another type
     * fails here with ClassCastException. A null dsobj passes the cast and leaves both data-source
     * fields null.
     */
    OjmsResource(Object dsobj,
                 String url,
                 String user,
                 String pass,
                 String base,
                 String name)
    {
        if(dsobj instanceof DataSource)
        {
            m_dsobj = (DataSource)dsobj;
            m_xadsobj = null;
        }
        else
        {
            m_xadsobj = (XADataSource)dsobj;
            m_dsobj = null;
        }

        m_url = url;
        m_user = user;
        m_pass = pass;
        m_base = base;
        m_name = name;

        // explicit credentials are used only when both user and password are given
        m_useCredentials = (m_user != null && m_pass != null);
    }

    /**
     * The Reference carries no addresses, only this class name and the factory class name.
     */
    public Reference getReference()
    {
        return new Reference(getClass().getName(),
                             OjmsContextFactory.class.getName(), null);
    }

    /**
     * Serialization calls this after reading the fields and uses its return value in place of this
     * instance. Because readResolve may throw only ObjectStreamException, any failure in init is
     * rethrown as NotSerializableException carrying the cause's text.
     */
    private Object readResolve()
    throws ObjectStreamException
    {
        Object ret = null;
        try
        {
            ret = init();
        }
        catch(Exception e)
        {
            throw new NotSerializableException("failed to resolve: " + e);
        }
        return ret;
    }

    Object init()
    throws JMSException
    {
        Object ret = null;
        if(OjmsContext.DEBUG)
        {
            System.out.println("OjmsResource::init: begin");
        }

        try
        {
            ret = ((m_url != null && m_url.startsWith(LDAP_URL_PREFIX))
                   ? initLdap()
                   : initAQ());
        }
        catch(JMSException e)
        {
            if(OjmsContext.DEBUG)
            {
                System.out.println("OjmsResource::init: jms exc=" + e.getMessage());
            }
            throw e;
        }
        catch(Exception e)
        {
            if(OjmsContext.DEBUG)
            {
                System.out.println("OjmsResource::init: exc=" + e.getMessage());
            }

            throw new JMSException("unable to use url=" + m_url +
                                   " to resolve resource=" + m_name +
                                   ", due to: " + e);
        }

        if(OjmsContext.DEBUG)
        {
            System.out.println("OjmsResource::init: end; ret=" +
                               ((ret == null) ? "null" : "!null"));
        }
        return ret;
    }

    /**
     * Builds a fresh JNDI environment with simple authentication for each call. Principal and
     * credentials are added independently, unlike m_useCredentials, so a user given alone is still
     * sent.
     */
    private Object initLdap()
    throws Exception
    {
        Hashtable env = new Hashtable();

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, m_url);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");

        if(m_user != null)
            env.put(Context.SECURITY_PRINCIPAL, m_user);

        if(m_pass != null)
            env.put(Context.SECURITY_CREDENTIALS, m_pass);

        DirContext ctx = null;
        Object ret = null;
        try
        {
            ctx = new InitialDirContext(env);
            // Example: m_name "Queues/orders" with m_base "cn=db1,cn=OracleContext" looks up
            // "cn=orders,cn=OracleDBQueues,cn=db1,cn=OracleContext". A name such as
            // "QueueConnectionFactories/qcf" uses the OracleDBConnections container instead. The
            // prefix is stripped by its length, so every resource kind works here, not only queues
            // and topics.
            ret = ctx.lookup("cn=" + m_name.substring(getResourceType(m_name).length()) +
                             toLdap(getResourceType(m_name)) +
                             m_base);
        }
        finally
        {
            // The context is closed whether or not the lookup succeeded. A failure while closing
            // is discarded, so it cannot replace the lookup's own exception.
            try
            {
                ctx.close();
            }
            catch(Exception ee)
            {}
        }
        return ret;
    }

    /**
     * Returns the matching prefix constant itself, so callers can compare it with equals and use
     * its length to strip it. It returns null when no prefix matches.
     */
    private static String getResourceType(String n)
    {
        if(n.startsWith(Q_PREFIX))
            return Q_PREFIX;
        if(n.startsWith(CF_PREFIX))
            return CF_PREFIX;
        if(n.startsWith(XACF_PREFIX))
            return XACF_PREFIX;
        if(n.startsWith(QCF_PREFIX))
            return QCF_PREFIX;
        if(n.startsWith(XAQCF_PREFIX))
            return XAQCF_PREFIX;
        if(n.startsWith(T_PREFIX))
            return T_PREFIX;
        if(n.startsWith(TCF_PREFIX))
            return TCF_PREFIX;
        if(n.startsWith(XATCF_PREFIX))
            return XATCF_PREFIX;
        return null;
    }

    /**
     * Only queue and topic names yield a destination name here. Every factory prefix gives null,
     * and only initQ and initT use the result.
     */
    private static String getResourceName(String n)
    {
        if(n.startsWith(Q_PREFIX))
            return n.substring(Q_PREFIX.length());
        if(n.startsWith(T_PREFIX))
            return n.substring(T_PREFIX.length());
        return null;
    }

    /**
     * Maps a prefix from getResourceType to its directory container: both destination kinds sit
     * under OracleDBQueues, and all six factory kinds sit under OracleDBConnections.
     */
    private static String toLdap(String n)
    {
        if(n.equals(Q_PREFIX) || n.equals(T_PREFIX))
            return OID_D_CONTAINER;

        if(n.equals(QCF_PREFIX) || n.equals(TCF_PREFIX) ||
           n.equals(CF_PREFIX) || n.equals(XACF_PREFIX) ||
           n.equals(XAQCF_PREFIX) || n.equals(XATCF_PREFIX))
            return OID_CF_CONTAINER;

        return null;
    }

    /**
     * The name after the prefix is passed on only for Queues/ and Topics/. The six factory
     * builders read only the data-source, URL and credential fields.
     */
    private Object initAQ()
    throws Exception
    {
        if(OjmsContext.DEBUG)
        {
            System.out.println("OjmsResource::initAQ: begin");
            System.out.println("  resource_name = " + m_name);
        }
        String type = getResourceType(m_name);
        String name = getResourceName(m_name);
        if(type.equals(Q_PREFIX))
            return initQ(name);

        if(type.equals(T_PREFIX))
            return initT(name);

        if(type.equals(CF_PREFIX))
            return initCF();

        if(type.equals(QCF_PREFIX))
            return initQCF();

        if(type.equals(TCF_PREFIX))
            return initTCF();

        if(type.equals(XACF_PREFIX))
            return initXACF();

        if(type.equals(XAQCF_PREFIX))
            return initXAQCF();

        if(type.equals(XATCF_PREFIX))
            return initXATCF();

        return null;
    }

    private Object initQ(String name)
    throws Exception
    {
        if(OjmsContext.DEBUG)
        {
            System.out.println("OjmsResource::initQ: begin; name=" + name);
        }
        Queue q = null;
        QueueConnection qc = null;
        QueueSession qs = null;

        try
        {
            // Gets the factory from initQCF, so it follows the same data-source, URL and
            // credential rules as a direct QueueConnectionFactories/ lookup.
            QueueConnectionFactory qcf =
                (QueueConnectionFactory)initQCF();

            // With a DataSource the connection is opened without a user or password. Otherwise
            // they are passed only when m_useCredentials holds.
            if(m_dsobj != null)
            {
                qc = qcf.createQueueConnection();
            }
            else
            {
                qc = (m_useCredentials)
                     ? qcf.createQueueConnection(m_user, m_pass)
                     : qcf.createQueueConnection();
            }

            // A transacted session is opened only so that the AQ createQueue can resolve the queue
            // by name. The cast on the next line requires the session to be an AQjmsSession.
            qs = qc.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
            q = ((AQjmsSession)qs).createQueue(name);
            if(OjmsContext.DEBUG)
            {
                System.out.println("OjmsResource::initQ: q=" +
                                   ((q == null) ? "null" : "!null"));
            }
        }
        catch(Exception exc)
        {
            // This message is printed even when debugging is off. Stack traces, including any
            // linked exception, appear only when OjmsContext.DEBUG is set. The exception is then
            // rethrown unchanged, so init decides whether to wrap it.
            System.out.println("Error initializing the Oracle JMS Resource provider for Queues: " +
                               exc.getMessage());
            if(OjmsContext.DEBUG)
            {
                System.out.println("OjmsResource::initQ: exc ");
                exc.printStackTrace();
                if(exc instanceof JMSException)
                {
                    JMSException jmsexc = (JMSException)exc;
                    if(jmsexc.getLinkedException() != null)
                        jmsexc.getLinkedException().printStackTrace();
                }
            }
            throw exc;
        }
        finally
        {
            // The session and then the connection are closed on every path. Each close has its own
            // catch, so a reference left null by an earlier failure, or an error while closing,
            // neither masks the original exception nor skips closing the connection. The queue
            // returned afterwards is used without its session.
            try
            {
                qs.close();
            }
            catch(Exception e)
            {}

            try
            {
                qc.close();
            }
            catch(Exception e)
            {}
        }
        return q;
    }

    /**
     * A DataSource takes precedence over the URL. With only a URL, getProperties supplies the user
     * and password, or null when the credentials are incomplete.
     */
    private Object initCF()
    throws Exception
    {
        if(OjmsContext.DEBUG)
        {
            System.out.println("OjmsResource::initCF: begin");
        }
        ConnectionFactory cf = null;
        if(m_dsobj != null)
            cf = AQjmsFactory.getConnectionFactory(m_dsobj);
        else
            cf = AQjmsFactory.getConnectionFactory(m_url, getProperties());

        return cf;
    }

    /**
     * Uses the same precedence as initCF. initQ also calls it to obtain the factory behind a queue
     * lookup.
     */
    private Object initQCF()
    throws Exception
    {
        if(OjmsContext.DEBUG)
        {
            System.out.println("OjmsResource::initQCF: begin");
        }
        QueueConnectionFactory qcf = null;
        if(m_dsobj != null)
            qcf = AQjmsFactory.getQueueConnectionFactory(m_dsobj);
        else
            qcf = AQjmsFactory.getQueueConnectionFactory(m_url, getProperties());

        return qcf;
    }

    /**
     * Tries sources in this order: an XADataSource directly, then a plain DataSource paired with a
     * new OjmsXAResourceFactory, then the URL with getProperties. With none of them it prints a
     * message and returns null instead of throwing.
     */
    private Object initXACF()
    throws Exception
    {
        if(OjmsContext.DEBUG)
        {
            System.out.println("OjmsResource::initXACF: begin");
        }
        XAConnectionFactory xacf = null;
        if(m_xadsobj != null)
            xacf = AQjmsFactory.getXAConnectionFactory(m_xadsobj);
        else if(m_dsobj != null)
            xacf = AQjmsFactory.getXAConnectionFactory(m_dsobj, new OjmsXAResourceFactory());
        else if(m_url != null)
            xacf = AQjmsFactory.getXAConnectionFactory(m_url, getProperties());
        else
            System.out.println("Error initializing the Oracle JMS Resource provider for " +
                               XACF_PREFIX + ":" +
                               " Need XADataSource or URL to initialize " +
                               XACF_PREFIX);
        return xacf;
    }

    /**
     * Uses the same source precedence as initXACF and produces an XAQueueConnectionFactory, or
     * null after the printed message when no source is set.
     */
    private Object initXAQCF()
    throws Exception
    {
        if(OjmsContext.DEBUG)
        {
            System.out.println("OjmsResource::initXAQCF: begin");
        }
        XAQueueConnectionFactory xaqcf = null;
        if(m_xadsobj != null)
            xaqcf = AQjmsFactory.getXAQueueConnectionFactory(m_xadsobj);
        else if (m_dsobj != null)
              xaqcf = AQjmsFactory.getXAQueueConnectionFactory(m_dsobj, new OjmsXAResourceFactory());
        else if(m_url != null)
            xaqcf = AQjmsFactory.getXAQueueConnectionFactory(m_url, getProperties());
        else
            System.out.println("Error initializing the Oracle JMS Resource provider for " +
                               XAQCF_PREFIX + ":" +
                               " Need XADataSource or URL to initialize " +
                               XAQCF_PREFIX);
        return xaqcf;
    }

    /**
     * Mirrors initQ for topics: it builds the factory through initTCF, opens a transacted session
     * only to call the AQ createTopic, and closes the session and then the connection before
     * returning the topic.
     */
    private Object initT(String name)
    throws Exception
    {
        if(OjmsContext.DEBUG)
        {
            System.out.println("OjmsResource::initT: begin; name=" + name);
        }
        Topic t = null;
        TopicConnection tc = null;
        TopicSession ts = null;

        try
        {
            TopicConnectionFactory tcf =
                (TopicConnectionFactory)initTCF();

            if(m_dsobj != null)
            {
                tc = tcf.createTopicConnection();
            }
            else
            {
                tc = (m_useCredentials)
                     ? tcf.createTopicConnection(m_user, m_pass)
                     : tcf.createTopicConnection();
            }

            ts = tc.createTopicSession(true, Session.AUTO_ACKNOWLEDGE);
            t = ((AQjmsSession)ts).createTopic(name);
        }
        catch(Exception exc)
        {
            // Printed unconditionally. Stack traces, including any linked exception, appear only
            // in debug mode, and the exception is rethrown unchanged.
            System.out.println("Error initializing the Oracle JMS Resource provider for Topics: " +
                               exc.getMessage());
            if(OjmsContext.DEBUG)
            {
                System.out.println("OjmsResource::initT: exc ");
                exc.printStackTrace();
                if(exc instanceof JMSException)
                {
                    JMSException jmsexc = (JMSException)exc;
                    if(jmsexc.getLinkedException() != null)
                        jmsexc.getLinkedException().printStackTrace();
                }
            }
            throw exc;
        }
        finally
        {
            // Each close is guarded separately, as in initQ, so the connection is still closed
            // when the session close fails or the session was never created.
            try
            {
                ts.close();
            }
            catch(Exception e)
            {}

            try
            {
                tc.close();
            }
            catch(Exception e)
            {}
        }
        return t;
    }

    /**
     * A DataSource is used first, otherwise the URL with getProperties. initT also calls this to
     * get the factory behind a topic lookup.
     */
    private Object initTCF()
    throws Exception
    {
        if(OjmsContext.DEBUG)
        {
            System.out.println("OjmsResource::initTCF: begin");
        }
        TopicConnectionFactory tcf = null;
        if(m_dsobj != null)
            tcf = AQjmsFactory.getTopicConnectionFactory(m_dsobj);
        else
            tcf = AQjmsFactory.getTopicConnectionFactory(m_url, getProperties());

        return tcf;
    }

    /**
     * Uses the same source precedence as initXACF, producing an XATopicConnectionFactory, or null
     * after a printed message when no source is set.
     */
    private Object initXATCF()
    throws Exception
    {
        if(OjmsContext.DEBUG)
        {
            System.out.println("OjmsResource::initXATCF: begin");
        }
        XATopicConnectionFactory xatcf = null;
        if(m_xadsobj != null)
            xatcf = AQjmsFactory.getXATopicConnectionFactory(m_xadsobj);
        else if(m_dsobj != null)
            xatcf = AQjmsFactory.getXATopicConnectionFactory(m_dsobj, new OjmsXAResourceFactory());
        else if(m_url != null)
            xatcf = AQjmsFactory.getXATopicConnectionFactory(m_url, getProperties());
        else
            System.out.println("Error initializing the Oracle JMS Resource provider for " +
                               XATCF_PREFIX + ":" +
                               " Need XADataSource or URL to initialize " +
                               XATCF_PREFIX);
        return xatcf;
    }

    /**
     * Uses the keys "user" and "password". When m_useCredentials is false it returns null rather
     * than an empty Properties, so the URL-based factory calls receive null in that case.
     */
    private Properties getProperties()
    {
        Properties prop = null;
        if(m_useCredentials)
        {
            prop = new Properties();
            prop.put("user", m_user);
            prop.put("password", m_pass);
        }
        return prop;
    }

}
