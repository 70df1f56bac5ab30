/*
 * Tests OjmsContext's configuration check and its name lookup, against an in-memory JNDI, an H2
 * in-memory database and an in-memory LDAP server. The JNDI is a dynamic Proxy over the static
 * BOUND map, installed as the initial context factory. The data sources are bound once before all
 * tests. Each test builds an OjmsContext from a flat key/value list through context and asks
 * getResource for destinations, connection factories of each kind, or other names.
 */
package oracle.j2ee.resourceprovider.ojms;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.sql.XADataSource;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

public class OjmsContextTest {
    /**
     * Shared by every test and every proxied context, and filled once in bind.
     */
    static final Map BOUND = new HashMap();

    /** In-memory JNDI: every InitialContext looks names up in BOUND. */
    public static class Jndi implements InitialContextFactory {
        public Context getInitialContext(Hashtable env) {
            // Only lookup answers, with the bound object or null for an unknown name; every other
            // Context method returns null.
            return (Context) Proxy.newProxyInstance(Jndi.class.getClassLoader(), new Class[] {Context.class},
                    (p, m, a) -> m.getName().equals("lookup") ? BOUND.get(a[0]) : null);
        }
    }

    @BeforeClass
    public static void bind() {
        // Set as a system property, so an InitialContext created without its own environment uses
        // Jndi.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
        JdbcDataSource ds = new JdbcDataSource(); // both a DataSource and an XADataSource
        ds.setURL("jdbc:h2:mem:ds");
        BOUND.put("jdbc/ds", ds);
        // Implements only XADataSource and forwards each call to ds, so this binding is not a
        // plain DataSource.
        BOUND.put("jdbc/xa", Proxy.newProxyInstance(XADataSource.class.getClassLoader(),
                new Class[] {XADataSource.class}, (p, m, a) -> m.invoke(ds, a)));
    }

    static OjmsContext context(String[] kv) throws InstantiationException {
        Map props = new HashMap();
        // kv alternates keys and values; an odd-length array would fail at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2)
            props.put(kv[i], kv[i + 1]);
        OjmsContext ctx = new OjmsContext();
        ctx.init(props);
        return ctx;
    }

    @Test
    public void initChecksTheConfiguration() throws Exception {
        // Each bad entry must make init throw InstantiationException: a username alone, an LDAP
        // url without a searchbase, and an LDAP url with a searchbase plus a datasource. The last
        // line shows that url and searchbase alone are accepted.
        String[][] bad = {{"username", "u"}, {"url", "ldap://localhost/"},
                {"url", "ldap://localhost/", "searchbase", "dc=x", "datasource", "jdbc/ds"}};
        for (int i = 0; i < bad.length; i++) {
            try {
                context(bad[i]);
                fail("accepted configuration " + i);
            } catch (InstantiationException e) {
            }
        }
        context(new String[] {"url", "ldap://localhost/", "searchbase", "dc=x"});
    }

    /**
     * KINDS and PREFIXES are parallel: lookups under PREFIXES[k] must give a factory of KINDS[k].
     */
    static final Class[] KINDS = {ConnectionFactory.class, QueueConnectionFactory.class,
            TopicConnectionFactory.class, XAConnectionFactory.class, XAQueueConnectionFactory.class,
            XATopicConnectionFactory.class};
    static final String[] PREFIXES = {"ConnectionFactories/", "QueueConnectionFactories/",
            "TopicConnectionFactories/", "XAConnectionFactories/", "XAQueueConnectionFactories/",
            "XATopicConnectionFactories/"};

    /** Checks that each factory prefix from first on gives exactly its kind, and that it connects. */
    static void assertFactories(OjmsContext ctx, int first) throws Exception {
        for (int k = first; k < PREFIXES.length; k++) {
            Object f = ctx.getResource(PREFIXES[k] + "f");
            // f must be an instance of KINDS[i] exactly when KINDS[i] is a supertype of KINDS[k].
            // For example, a QueueConnectionFactory must also be a ConnectionFactory, but not a
            // TopicConnectionFactory.
            for (int i = 0; i < KINDS.length; i++)
                assertEquals(PREFIXES[k] + " is " + KINDS[i].getName(), KINDS[i].isAssignableFrom(KINDS[k]),
                        KINDS[i].isInstance(f));
            // XA factories are connected through createXAConnection, and the result is cast to
            // Connection only to close it.
            Object c = (f instanceof XAConnectionFactory) ? ((XAConnectionFactory) f).createXAConnection()
                    : ((ConnectionFactory) f).createConnection();
            ((Connection) c).close();
        }
    }

    @Test
    public void resolvesDestinationsAndFactoriesByUrlAndByDatasource() throws Exception {
        // Both ways of reaching the database: a JDBC url with credentials, and a DataSource looked
        // up in BOUND.
        OjmsContext[] ctxs = {context(new String[] {"url", "jdbc:h2:mem:url", "username", "sa", "password", "pw"}),
                context(new String[] {"datasource", "jdbc/ds"})};
        for (int i = 0; i < ctxs.length; i++) {
            assertEquals("X", ((Queue) ctxs[i].getResource("Queues/X")).getQueueName());
            assertEquals("X", ((Topic) ctxs[i].getResource("Topics/X")).getTopicName());
            assertFactories(ctxs[i], 0);
        }
        // jdbc/xa is only an XADataSource, so it is checked only with the three XA prefixes, from
        // index 3.
        assertFactories(context(new String[] {"datasource", "jdbc/xa"}), 3);
    }

    @Test
    public void otherNamesGiveThePropertiesOrNothing() throws Exception {
        OjmsContext ctx = context(new String[] {"url", "jdbc:h2:mem:url", "username", "sa", "password", "pw"});
        // A name outside the known prefixes, here a single space, gives the properties with
        // JMS_PROVIDER_TYPE added and the password left out, while "Other/X" gives null.
        Map props = (Map) ctx.getResource(" ");
        assertEquals("jdbc:h2:mem:url", props.get("url"));
        assertEquals("OJMS", props.get("JMS_PROVIDER_TYPE"));
        assertFalse(props.containsKey("password"));
        assertNull(ctx.getResource("Other/X"));
    }

    @Test
    public void aDestinationThatCannotBeResolvedIsAnError() throws Exception {
        // No driver takes this url, so each lookup must throw InstantiationException carrying the
        // "No suitable driver" text.
        OjmsContext ctx = context(new String[] {"url", "jdbc:none:x"});
        String[] names = {"Queues/X", "Topics/X"};
        for (int i = 0; i < names.length; i++) {
            try {
                ctx.getResource(names[i]);
                fail("resolved " + names[i]);
            } catch (InstantiationException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("No suitable driver"));
            }
        }
    }

    @Test
    public void ldapFindsFactoriesAndDestinationsByTheirNames() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=x");
        // A null schema turns off schema checking, so the bare entries with only objectClass top
        // are accepted.
        config.setSchema(null);
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=x", "objectClass: domain", "dc: x");
        // Queues sit under cn=OracleDBQueues and connection factories under cn=OracleDBConnections
        // below the search base; the test only checks that each lookup returns something.
        String[] dns = {"cn=OracleDBQueues,dc=x", "cn=q,cn=OracleDBQueues,dc=x",
                "cn=OracleDBConnections,dc=x", "cn=qcf,cn=OracleDBConnections,dc=x"};
        for (int i = 0; i < dns.length; i++)
            ldap.add("dn: " + dns[i], "objectClass: top");
        ldap.startListening();
        try {
            OjmsContext ctx = context(new String[] {"url", "ldap://localhost:" + ldap.getListenPort() + "/",
                    "searchbase", "dc=x"});
            assertNotNull(ctx.getResource("Queues/q"));
            assertNotNull(ctx.getResource("QueueConnectionFactories/qcf"));
        } finally {
            // Passing true also closes connections still open to the server.
            ldap.shutDown(true);
        }
    }

    @Test
    public void referenceNamesTheContextFactory() {
        // The Reference must name OjmsContextFactory, so that a JNDI lookup of the resource goes
        // through its getObjectInstance.
        assertEquals(OjmsContextFactory.class.getName(),
                new OjmsResource(null, "u", null, null, null, "Queues/X").getReference().getFactoryClassName());
    }
}
