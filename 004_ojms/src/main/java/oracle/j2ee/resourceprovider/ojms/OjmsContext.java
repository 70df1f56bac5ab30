/*
 * Hands out JMS queues, topics and connection factories by name, as a server resource provider.
 * init reads url, datasource, username, password, searchbase and cacheDS from a property map and
 * checks that the LDAP-style and datasource-style settings agree. It then copies the map, minus
 * the password, into the provider's own properties. For a name with a known prefix, getResource
 * resolves the datasource through JNDI when one is configured, wraps it with the connection
 * settings in an OjmsResource and passes that to OjmsContextFactory. init must run before
 * getResource, or the settings stay null.
 */
package oracle.j2ee.resourceprovider.ojms;

import com.evermind.server.deployment.EnvironmentPropertyDescription;
import com.evermind.server.deployment.ResourceInfo;
import com.evermind.server.deployment.ResourceProvider;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class OjmsContext implements ResourceProvider {
    public OjmsContext() {
        m_fact = new OjmsContextFactory();
        // Put before init runs, so a JMS_PROVIDER_TYPE key in the map given to init overwrites
        // this entry through putAll.
        m_props.put(PROVIDER_TYPE, PROVIDER_TYPE_OJMS);
    }

    public String getDisplayName() {
        return "OjmsContext";
    }

    public String getDescription() {
        return "OJMS resource provider";
    }

    public final void setName(String name) {
        m_name = name;
    }

    public final String getName() {
        return m_name;
    }

    public final EnvironmentPropertyDescription[] getPropertyDescriptions() {
        return null;
    }

    public final Set getHandledTypes() {
        return new HashSet();
    }

    public final ResourceInfo getDefaultResource(String resourceName) {
        return null;
    }

    public final Set getResources(String typeName) {
        return new HashSet();
    }

    public Object getResource(String resourceName)
            throws InstantiationException {
        Object ret = null;

        if (DEBUG) {
            System.out.println("OjmsContext::getResource: begin");
        }
        // Only these eight prefixes produce a resource, and the match is case-sensitive:
        // "Queues/q1" is handled, while "queues/q1" falls through and returns null without
        // throwing.
        if ((resourceName != null)
                && (resourceName.startsWith("Queues/")
                        || resourceName.startsWith("ConnectionFactories/")
                        || resourceName.startsWith("XAConnectionFactories/")
                        || resourceName.startsWith("QueueConnectionFactories/")
                        || resourceName
                                .startsWith("XAQueueConnectionFactories/")
                        || resourceName.startsWith("Topics/") || resourceName
                            .startsWith("TopicConnectionFactories/") || resourceName
                        .startsWith("XATopicConnectionFactories/"))) {
            // Called outside the try, so its RuntimeException reaches the caller unwrapped. A null
            // result, given for LDAP-style setup or when no datasource is named, is passed on as
            // the datasource argument.
            Object dsobj = resolveURL();
            try {
                ret = m_fact
                        .getObjectInstance(	new OjmsResource( dsobj, m_url,
        												m_user, m_pass,
        												m_base, resourceName ),
        									null, null, null);
            } catch (Exception ex) {
                // Every failure from the factory, checked or not, surfaces as
                // InstantiationException, with the cause's toString in the message.
                throw new InstantiationException(
                        "unable to instantiate resource `" + resourceName
                                + "' due to: " + ex);
            }
        } else if (resourceName == null
                || resourceName.trim().equals(""))
            ret = m_props;

        // A null or all-whitespace name returns the m_props field itself rather than a copy; any
        // other unmatched name returns null.
        return ret;
    }

    /**
     * The cached object wins once stored. Otherwise each call repeats the JNDI lookup, so a
     * datasource that failed testDS is looked up again next time.
     */
    private Object resolveURL() throws RuntimeException {
    	if ( m_dsobj != null )
    		return m_dsobj;

        if( m_isLdap || isNull(m_dsname) )
        	return null;

		if( DEBUG == true )
			System.out.println("OjmsContext::resolveURL: get ds");

        Context ictx = null;
        Object obj = null;

		try {
            ictx = new InitialContext();
            obj = ictx.lookup(m_dsname);
        } catch (Throwable t) {
			if( DEBUG == true )
				System.out.println("OjmsContext::resolveURL: exc=" +t.getMessage());

            throw new RuntimeException(
                "unable to resolve datasource `" + m_dsname +
				"' into a URL, due to: " + t);
        } finally {
			// If the InitialContext constructor threw, ictx is still null here, and the resulting
			// NullPointerException is swallowed by this catch.
			try { ictx.close(); }
			catch( Exception ex ) {}
		}

        if (obj == null) {
            throw new RuntimeException(
                "unable to resolve datasource `" + m_dsname +
				"' into a URL, due to null object");
        }

        if (!(obj instanceof XADataSource) &&
			(!(obj instanceof DataSource))) {
            throw new RuntimeException(
                "unable to resolve datasource `" + m_dsname +
				"' into a URL, due to wrong type: " + obj);
        }

		// Caching is on unless cacheDS was set to something other than "true", and happens only
		// after a test connection opens.
		if (m_cacheDS == true && testDS(obj) == true)
			m_dsobj = obj;

        return obj;
    }

	/**
	 * Opens one connection, preferring XA when the object implements both interfaces, and closes
	 * it at once. It returns true only if opening succeeded; errors while closing are ignored.
	 */
	private boolean testDS(Object obj) {
		boolean pass = false;
		XAConnection xaconn = null;
		Connection conn = null;

		try {
			if (obj instanceof XADataSource )
				xaconn = ((XADataSource)obj).getXAConnection();
			else
				conn = ((DataSource)obj).getConnection();
			pass = true;
		} catch (Throwable t) {
			if( DEBUG == true )
				System.out.println("OjmsContext::testDS: exc=" +t.getMessage());
		} finally {
			try {
				if (xaconn != null)
					xaconn.close();
			} catch (Throwable t) {}
			try {
				if(conn != null)
					conn.close();
			} catch (Throwable t) {}
		}

		return pass;
	}

    public final void init(Map props) throws InstantiationException {
        // A missing key becomes null. Each value is cast to String, so a non-String value throws
        // ClassCastException.
        m_url = props.containsKey(CONFIG_URL) ? (String) props.get(CONFIG_URL)
                : null;
        m_dsname = props.containsKey(CONFIG_DS) ? (String) props.get(CONFIG_DS)
                : null;
        m_user = props.containsKey(CONFIG_USER) ? (String) props
                .get(CONFIG_USER) : null;
        m_pass = props.containsKey(CONFIG_PASS) ? (String) props
                .get(CONFIG_PASS) : null;
		/*
		 *  password can be plain or encoded; decode it when present
		 */
		if (m_pass != null && m_pass.equals("") == false )
			m_pass = decodePassword(m_pass);

        m_base = props.containsKey(CONFIG_BASE) ? (String) props
                .get(CONFIG_BASE) : null;
        // An absent key means true; any text other than "true" in any case, such as "yes", turns
        // caching off.
        m_cacheDS = props.containsKey(CONFIG_CACHE_DS) ?
			Boolean.valueOf(((String) props.get(CONFIG_CACHE_DS))).
			booleanValue() : true;

		m_isLdap = (isNull(m_url) == false) && (m_url.startsWith("ldap://"));

        // LDAP-style needs searchbase and forbids datasource. Otherwise url or datasource must be
        // non-empty; a JDBC url with no datasource passes.
        if (m_isLdap == true ) {
            if (isNull(m_base)) {
                throw new InstantiationException(
					"a search base `" + CONFIG_BASE +
					"' is required for LDAP-style configuration");
            }
            if (isNull(m_dsname) == false) {
                throw new InstantiationException(
                    "a datasource `" + CONFIG_DS + "' cannot be specified " +
                    "with LDAP-style configuration");
            }
		} else if (isNull(m_url) && isNull(m_dsname)) {
			throw new InstantiationException("at least one of `" +
				CONFIG_URL + "' or `" + CONFIG_DS + "' properties " +
				"must be specified");
        }

	    m_props.putAll(props);
        // m_props is what getResource returns for a blank name, so the password entry is dropped
        // from it.
        m_props.remove(CONFIG_PASS);
    }

    public static boolean isNull(String s) {
        // Only null and the empty string count; a string of spaces is not null here.
        return ((s == null) || s.equals("") ? true : false);
    }

    /*
     * decode the user password
     */
    private String decodePassword( String pass ) {
        // Loads the class by name through the thread's context class loader, gets an instance from
        // its static global(), and calls decode with the password as both arguments. Any failure
        // or a null result returns the input unchanged, so a plain password passes through.
        String result = null;
		try {
            ClassLoader appClassLoader = Thread.currentThread().
				getContextClassLoader();

			Class classSecuritySensitive = appClassLoader.loadClass(CLASSNAME_SecuritySensitive);

			Method globalMethod = classSecuritySensitive.getMethod("global");
			Object globalSecurity = globalMethod.invoke(null);

			Method decodeMethod = classSecuritySensitive.getMethod("decode",
                    new Class[] {String.class, String.class});
			result = (String)decodeMethod.invoke(globalSecurity, new Object[] {pass,pass});

        } catch (Throwable t) {
			if( DEBUG == true ) {
				System.out.println("Error in decode the user password");
				t.printStackTrace();
			}
        }

		if ( result == null )
			return pass;
		else
			return result;
    }

    /**
     * Holds the provider type plus the init map without the password.
     */
    private Map m_props = new HashMap();

    private String m_name = null;
    private String m_dsname = null;
    private String m_url = null;
    private String m_user = null;
    private String m_pass = null;
    private String m_base = null;
    private boolean m_cacheDS = true;

    private OjmsContextFactory m_fact = null;
    private boolean m_isLdap = false;
    /**
     * Set only by resolveURL after a successful test and never cleared, so a later init keeps the
     * old datasource.
     */
    private Object m_dsobj = null;

    private static final String CONFIG_URL = "url";
    private static final String CONFIG_DS = "datasource";
    private static final String CONFIG_USER = "username";
    private static final String CONFIG_PASS = "password";
    private static final String CONFIG_BASE = "searchbase";
    private static final String CONFIG_CACHE_DS = "cacheDS";

    private static final String PROVIDER_TYPE = "JMS_PROVIDER_TYPE";
    private static final String PROVIDER_TYPE_OJMS = "OJMS";

    private static final String CLASSNAME_SecuritySensitive =
			"com.evermind.security.SecuritySensitive";

    private static final boolean DEFAULT_DEBUG = false;

	/**
	 * Read once at class load from the OJMSProviderDebug system property; only "true", in any
	 * case, turns on the console output.
	 */
	static final boolean DEBUG = Boolean.valueOf(
		System.getProperty("OJMSProviderDebug",
		String.valueOf(DEFAULT_DEBUG))).booleanValue();
	
}
