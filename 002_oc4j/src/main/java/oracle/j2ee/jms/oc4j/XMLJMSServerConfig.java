package oracle.j2ee.jms.oc4j;

import com.evermind.server.ApplicationServer;
import com.evermind.server.OC4JServer;
import com.evermind.server.XMLApplicationServerConfig;
import com.evermind.server.XMLServerConfig;
import com.evermind.server.jms.JMSMessages;
import com.evermind.server.jms.ServerConnectionFactory;
import com.evermind.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.j2ee.jms.api.AdminConnection;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** This class takes care of serializing / deserializing jms-server.xml/jms.xml
 * and to serialize it to OC4J specific data-structures.
 * OC4J reads the config once, on startup, and applies it to the runtime.
 * It does not synchronize to disk (OC4J acts as a simple cache of the
 * JMS Provider)
 */
public final class XMLJMSServerConfig extends XMLServerConfig
                                          implements JMSServerConfig
{
  // Inherit compatibility with subclassed serializable class
  static final long serialVersionUID = -6556696856015797395L;

  // Constants for JMS servers which host to listen on
  private static final String ALL_HOST = "[ALL]";
  private static final String LOOPBACK_HOST = "127.0.0.1";
  private static final String ZERO_HOST = "0.0.0.0";
  public AdminConnection adminConnection = null;
  public JMSServer jmsServer = null;
  /**
   * Null until doesDestinationExists first runs. After that it holds store destinations keyed by
   * name.
   */
  private Map serverDestinationMap = null;

    /** Constructor
     */
    public XMLJMSServerConfig(XMLApplicationServerConfig aParentInfo)
    {
      super(aParentInfo);
    }

    /** Get this in readable text
     * @return text for this
     */
    public String toString()
    {
      return (new StringBuffer())
        .append("XMLJMSServerConfig[")
        .append(super.toString())
        .append("]")
        .toString();
    }

  private String m_version;

  // the value of the oc4j.jms.implementation flag, read once
  private static String whichJms = null;

  /**
   * destinationMap and connectionFactoryMap are keyed by JNDI location.
   */
  private final Map destinationMap = new HashMap();
  /**
   * destinationNames maps destination name to location and is used only for the name-uniqueness
   * check.
   */
  private final Map destinationNames = new HashMap();
  private final Map connectionFactoryMap = new HashMap();

  // ============================  Methods ================================

    /**
     * Sets the JMS server used to create the admin connection.
     */
    public void setJMSServer(JMSServer aJMSServer)
    {
      jmsServer = aJMSServer;
    }

    /**
     * We need to create an admin connection, followed by creating destinations
     * and connection factories.
     */
    public void configureJMSServer() throws Exception
    {
      try {
       // If this fails, nothing can be created, so the failure reaches the caller.
       adminConnection = jmsServer.createAdminConnection();
      } catch (Exception ex) {
        throw new Exception("unable to create the admin connection", ex);
      }
      try {
        if ( isFirstTimeStarted() ) {
          // add these to the plain maps
          addDefaultConnectionFactoriesToMap();
          addDefaultDestinationsToMap();
          // now send the admin connection the info
          createJMSObjects(connectionFactoryMap);
          createJMSObjects(destinationMap);
        }
      } catch (Exception ex) {
    	  // Failures here join m_exList and surface from postInit or validate as one
    	  // InstantiationException.
    	  m_exList.add(ex);
      }
    }

    /**
     * Reads in config from file.
     * @param url the URL of the config file
     * @exception InstantiationException
     * when an error occurs in parsing the config file
     * @exception IOException
     * when an error occurs in reading the config file
     */
    public synchronized void init(URL url)
      throws InstantiationException, IOException
    {
      super.init(url);
      final String portJms = getProperty(PORT_JMS);
      // Under OPMN with no port.jms property the port becomes PORT_DONTLISTEN (-1). Otherwise the
      // property is validated, falling back to 9127 when it is absent.
      if ( IN_OPMN && portJms == null )
        setPort(PORT_DONTLISTEN);
      else
        setPort(checkPort(portJms, DEFAULT_JMS_PORT));
    }

    /**
     * Verifies that the document type can be parsed and records the
     * version of the config file: "jms" is 10.1, "jms-server" is 10.0.
     *
     * @param docType the document type to verify for compatibility.
     * @exception InstantiationException
     * When the document type is unknown.
     */
    protected synchronized void verifyDocumentType(String docType)
      throws InstantiationException
    {
      // The parse methods call m_version.equals, so this must run before any node is parsed.
      if ( docType.equals("jms") )
          m_version = VERSION_10_1;
      else if ( docType.equals("jms-server") )
          m_version = VERSION_10_0;
      else {
        throw new InstantiationException(
          JMSMessages.getMessage("J2EE JMS-03200",this,docType));
      }
    }

    /**
     * Writes config to file.  If you are using sub-part elements, be sure
     * to chain into them.
     * @param out where the config is written
     * @exception IOException
     */
    protected synchronized void writeConfig(PrintWriter out)
      throws IOException
    {
      // header of document
      out.println("<?xml version=\"1.0\"?>");
      out.println("");

      // node
      out.println(
            (new StringBuffer())
            .append("<jms xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"http://www.oracle.com/technology/oracleas/schema/jms-server-10_1.xsd\" ")
            .append((getEnabled())
              ?"":"deactivated=\"true\" ")
            .append("schema-major-version=\"10\" schema-minor-version=\"1\">")
            .toString()
          );
      // Comment
      out.println(
            (new StringBuffer())
            .append(INDENT)
            .append("<!-- configuration auto-generated [")
            	.append(new Date())
            	.append("] -->")
            	.toString()
      	);
          // The host is written in normalized form. A null or "[ALL]" m_host comes out as
          // host="[ALL]".
          out.println(
            (new StringBuffer())
            .append(INDENT)
            .append("<jms-server host=\"")
            .append(normalize(m_host))
            .append("\" ")
            .append("port=\"")
            .append(m_port)
            .append("\">")
            .toString()
          );

          //global config properties
          out.println("\n");

          out.println("");
          // logConfig is written only when one is set.
          if ( logConfig != null )
            logConfig.write(out,"\t");
          out.println("");

      out.println(INDENT+"</jms-server>");
      out.println("</jms>");
    }

    /**
     * Override this to transform/correct any state.
     * Called after init()
     * @exception InstantiationException
     * When transformations cannot be accomplished
     */
    protected synchronized void postInit()
      throws InstantiationException
    {
      super.postInit();

      if  ( m_exList.size() != 0 )
        toInstantiationException(m_exList);
    }

    /**
     * Called after server()
     */
    protected synchronized void reset()
    {
      // empty method
    }

    /**
     * Resets all port values used
     * @return the default port value to be used.
     */
    protected synchronized int getDefaultPort()
    {
      return DEFAULT_JMS_PORT;
    }

    protected void createDMSState(String onsConf) {
        ApplicationServer.stateFactory().create(
            OC4JServer.getOpmnNoun(),
            "jms_log",
            "",
            "JMS log file path",
            onsConf);
    }

    protected synchronized void parseDeploymentRootNodeValue(
      String attributeName, String attributeValue)
      throws InstantiationException
    {
      if ( HOST.equals(attributeName) )
      {
        // A host attribute on the document element is accepted only in the 10.0 format. In 10.1,
        // host and port are attributes of the jms-server child.
        if( m_version.equals(VERSION_10_0) )
        {
          m_host = attributeValue;
        }
        else
        {
          throw new InstantiationException(
          JMSMessages.getMessage("J2EE JMS-03200",this, attributeName));
        }
      }
      else if ( PORT.equals(attributeName) )
      {
        if( m_version.equals(VERSION_10_0) )
        {
          m_port = attributeValue;
        }
        else
        {
          throw new InstantiationException(
          JMSMessages.getMessage("J2EE JMS-03200",this, attributeName));
        }
      }
      else if (DISABLED.equals(attributeName) )
      {
        // Boolean.valueOf is true only for "true" in any case. Any other value, including a typo,
        // leaves the server enabled.
        Boolean disable = Boolean.valueOf(attributeValue);
        setEnabled( new Boolean(!disable.booleanValue()) );
      }
      else
        super.parseDeploymentRootNodeValue(attributeName, attributeValue);
    }

    /**
     * Override this to deal with how you deal with elements that are immediate
     * sub-elements of the document element. The element can be either SAX
     * or DOM.  To fullfill proper support of 'required' and 'multiples', a
     * DOM is passed in. It is up to the subclass to determine this Node type.
     * @param node the node being parsed.
     */
    protected synchronized void parseDeploymentMainNode(Node node)
      throws InstantiationException
    {
      final String nodeName = node.getNodeName();
      try
      {
        // In 10.0 every child of the document element is a config element. In 10.1 they are nested
        // inside jms-server, and other top-level elements are ignored.
        if( m_version.equals(VERSION_10_0) )
        {
          parseJmsServerNode(node);
        }
        else
        {
            if ( nodeName.equals("jms-server") )
            {
              //Parse host and port from attributes
              NamedNodeMap attrs = node.getAttributes();
              if ( attrs != null )
              {
                for ( int x=0; x<attrs.getLength(); x++ )
                {
                  Node attr = attrs.item(x);
                  final String attrName = attr.getNodeName();
                  if ( HOST.equals(attrName) )
                    m_host = attr.getNodeValue();
                  else if ( PORT.equals(attrName) )
                    m_port = attr.getNodeValue();
                }
              }

              NodeList configNodes = node.getChildNodes();
              for(int i=0;i<configNodes.getLength();i++)
              {
                // Ignore empty nodes
                if(configNodes.item(i).getNodeName().startsWith( "#"))
                  continue;
                parseJmsServerNode(configNodes.item(i));
              }
            }
          }
      }
      catch(Throwable ex)
      {
        m_exList.add(ex);
      }
    }

    private void parseJmsServerNode(Node node)
      throws InstantiationException
    {
      final String nodeName = node.getNodeName();
      try
      {
        //Queue objects
        if ( nodeName.equals("queue") )
          parseDestinationNode(node, "javax.jms.Queue");

        //Topic objects
        else if ( nodeName.equals("topic") )
          parseDestinationNode(node, "javax.jms.Topic");

        // Pure connection factory
        else if ( nodeName.equals("connection-factory") )
          parseConnectionFactoryNode(node, "javax.jms.ConnectionFactory");

        // XA connection factory
        else if ( nodeName.equals("xa-connection-factory") )
          parseConnectionFactoryNode(node, "javax.jms.XAConnectionFactory");

        // Queue connection factory
        else if ( nodeName.equals("queue-connection-factory") )
          parseConnectionFactoryNode(node, "javax.jms.QueueConnectionFactory");

        // XA queue connection factory
        else if ( nodeName.equals("xa-queue-connection-factory") )
          parseConnectionFactoryNode(node, "javax.jms.XAQueueConnectionFactory");

        // Topic connection factory
        else if ( nodeName.equals("topic-connection-factory") )
          parseConnectionFactoryNode(node, "javax.jms.TopicConnectionFactory");

        // XA topic connection factory
        else if ( nodeName.equals("xa-topic-connection-factory") )
          parseConnectionFactoryNode(node, "javax.jms.XATopicConnectionFactory");

        // Vendor specific config properties
        else if ( nodeName.equals("config-properties") )
          setConfigProperties(node);

        // Tunneled communication is supported in OC4J JMS.
        else if ( nodeName.equals("http-tunnel") )
          parseHttpTunnelNode(node);

        // parse for default properties
        else
          super.parseDeploymentMainNode(node);
      }
      catch(Throwable ex)
      {
        m_exList.add(ex);
      }
    }

    private void parseHttpTunnelNode(Node node)
      throws InstantiationException
    {
      // Only one http-tunnel element is allowed. A second one throws JMS-03311.
      if (httpTunnelEnabled)
        throw new InstantiationException(
        		JMSMessages.getMessage("J2EE JMS-03311"));
      httpTunnelEnabled = true;

      NamedNodeMap attrs = node.getAttributes();
      if ( attrs != null ) {
        for ( int x=0; x<attrs.getLength(); x++ ) {
          Node attr = attrs.item(x);
          final String attrName = attr.getNodeName();
          if (AUTHORIZATION.equals(attrName))
            httpTunnelAuthorization = attr.getNodeValue();
          else if (AUTHENTICATION.equals(attrName))
            httpTunnelAuthentication = attr.getNodeValue();
        }
        // Both values must be "none" or "required". An attribute that is left out keeps its
        // default (authentication "required", authorization "none").
        if (! (httpTunnelAuthorization.equals("none") ||
               httpTunnelAuthorization.equals("required")) )
           throw new InstantiationException(
        		   JMSMessages.getMessage("J2EE JMS-03301",
        				   this, httpTunnelAuthorization));

        if (! (httpTunnelAuthentication.equals("none") ||
               httpTunnelAuthentication.equals("required")) )
           throw new InstantiationException(
        		   JMSMessages.getMessage("J2EE JMS-03300",
        				   this, httpTunnelAuthentication));
        // Authorization cannot be required without authentication.
        if (httpTunnelAuthorization.equals("required") &&
                httpTunnelAuthentication.equals("none") )
          throw new InstantiationException(
        		  JMSMessages.getMessage("J2EE JMS-03302",
        				  this, httpTunnelAuthentication));
      }

      NodeList configNodes = node.getChildNodes();
      int numberOfTcpRelays = 0;
      for(int i=0;i<configNodes.getLength();i++) {
        // Ignore empty nodes
        if(configNodes.item(i).getNodeName().startsWith( "#"))
          continue;
        // At most one non-text child is allowed. Any second element throws JMS-03310, even before
        // its name is checked.
        if (numberOfTcpRelays > 0)
          throw new InstantiationException(
        		  JMSMessages.getMessage("J2EE JMS-03310"));
        parseTcpRelayNode(configNodes.item(i));
        ++numberOfTcpRelays;
      }
    }

    private void parseTcpRelayNode(Node node)
      throws InstantiationException
    {
      NamedNodeMap attrs = node.getAttributes();
      if (!node.getNodeName().equals("tcp-relay"))
        throw new InstantiationException(
        		JMSMessages.getMessage("J2EE JMS-03303",
        				this, node.getNodeName()));
      // Once a tcp-relay element is present, the filter defaults to "list". The field's "auto"
      // default applies only when there is no tcp-relay element.
      tcpRelayEnabled = true;
      tcpRelayFilter = "list";
      if ( attrs != null ) {
        for ( int x=0; x<attrs.getLength(); x++) {
          Node attr = attrs.item(x);
          final String attrName = attr.getNodeName();
          if (FILTER.equals(attrName))
            tcpRelayFilter = attr.getNodeValue();
          else if (TIMEOUT.equals(attrName))
            try {
              tcpRelayTimeout = Integer.parseInt(attr.getNodeValue());
            } catch (NumberFormatException nfe ) {
                throw new InstantiationException(
                		JMSMessages.getMessage("J2EE JMS-03305",
                				this, attr.getNodeValue()));
            }
        }
        if (! (tcpRelayFilter.equals("list") ||
                tcpRelayFilter.equals("auto")) )
            throw new InstantiationException(
            		JMSMessages.getMessage("J2EE JMS-03304",
            				this, tcpRelayFilter));
        // The timeout must be a non-negative integer. If it is absent, the field keeps 5000.
        if (tcpRelayTimeout < 0 )
           throw new InstantiationException(
        		   JMSMessages.getMessage("J2EE JMS-03305",
        				   this, ""+tcpRelayTimeout));
      }
      // Target children are read only for the "list" filter. Under "auto" they are ignored, even
      // if present.
      if (tcpRelayFilter.equals("list"))
      {
         NodeList configNodes = node.getChildNodes();
         for(int i=0;i<configNodes.getLength();i++)
         {
           // Ignore empty nodes
           if(configNodes.item(i).getNodeName().startsWith( "#"))
             continue;
           parseTargetNode(configNodes.item(i));
         }
      }
    }

    private void parseTargetNode(Node node)
      throws InstantiationException
    {
      NamedNodeMap attrs = node.getAttributes();
      if (!node.getNodeName().equals("target"))
        throw new InstantiationException(
        		JMSMessages.getMessage("J2EE JMS-03306",
        				this, node.getNodeName()));
      if ( attrs != null )
      {
        String host = null;
        String port = null;
        for ( int x=0; x<attrs.getLength(); x++) {
          Node attr = attrs.item(x);
          final String attrName = attr.getNodeName();
          if (attrName.equals("host"))
            host = attr.getNodeValue();
          else if (attrName.equals("port"))
          {
            port = attr.getNodeValue();
            try
            {
              // The port only has to parse as an int. Its range is not checked, and the original
              // string is what gets stored.
              Integer.parseInt(port);
            }
            catch (NumberFormatException nfe )
            {
              throw new InstantiationException(
              	JMSMessages.getMessage("J2EE JMS-03307",
              	 this, port));
            }
        	}
        	if (host != null && port != null)
        	{
          	java.net.InetAddress inetHost = null;
          	try {
            	inetHost = InetAddress.getByName(host);
            	// Entries are stored as canonical host name, ":" and port. A host that does not
            	// resolve throws JMS-03308.
            	tcpRelayList.add(inetHost.getCanonicalHostName() + ":" + port);
          	} catch (UnknownHostException uhe) {
            	throw new InstantiationException(
            	JMSMessages.getMessage("J2EE JMS-03308",
            	 this, host));
          	}
          	// Clearing both lets the next host/port pair be collected.
          	host = null;
          	port = null;
        	}
        }
      }
    }

    private void setConfigProperties(Node node)
      throws Exception
    {
    }


    // =================  Begin JMSServerConfig interface  ==============

      /**
       * Queue mappings are not kept here.
       * @return always null
       */
      public synchronized Map getQueueMappings()
      {
        return null;
      }

      /**
       * Topic mappings are not kept here.
       * @return always null
       */
      public synchronized Map getTopicMappings()
      {
          return null;
      }

      /**
       * Connection factories are not kept here.
       * @return always null
       */
      public synchronized List getConnectionFactories()
      {
        return null;
      }

      /**
       * Queue connection factories are not kept here.
       * @return always null
       */
      public synchronized List getQueueConnectionFactories()
      {
        return null;
      }

      /**
       * Topic connection factories are not kept here.
       * @return always null
       */
      public synchronized List getTopicConnectionFactories()
      {
        return null;
      }

      /**
       * Gets the enable attribute of the jms-server element
       * @return the enable attribute
       */
      public synchronized boolean getEnabled()
      {
        return (true);
      }

      public synchronized String getHttpTunnelAuthentication()
      {
        return httpTunnelAuthentication;
      }

      public synchronized String getHttpTunnelAuthorization()
      {
        return httpTunnelAuthorization;
      }

      public synchronized boolean getHttpTunnelEnabled()
      {
          return httpTunnelEnabled;
      }

      public synchronized boolean getTcpRelayEnabled()
      {
        return tcpRelayEnabled;
      }

      public synchronized String getTcpRelayFilter()
      {
        return tcpRelayFilter;
      }

      public synchronized int getTcpRelayTimeout()
      {
        return tcpRelayTimeout;
      }

      public synchronized List getTcpRelayList()
      {
        return tcpRelayList;
      }

      /**
       * Checks if in memory state has changed from that of in disk state.
       * @return if changed -- nowhere to save so always return false
       */
      public boolean isDirty()
      {
        return false;
      }

      /**
       * Returns the JMS server configuration (as the configuration is
       * in XML, it returns XML to the developer)
       * @return the configuration of JMS server
       */
      public synchronized String list() throws IOException
      {
        PrintWriter  pw = null;
        StringWriter sw = null;
        try {
          sw = new StringWriter();
          pw = new PrintWriter(sw, true);
          writeConfig(pw);
          pw.flush();
          sw.flush();
          return sw.toString();
        } finally {
          // Both writers are in-memory, so closing only releases them. The text is already
          // captured.
          pw.close();
          sw.close();
        }
      }

      /**
       * Does nothing; the configuration is not saved.
       * @throws IOException
       * @throws InstantiationException
       */
      public synchronized void sync() throws IOException, InstantiationException
      {
      }

      /**
       * Configures the ip-address and port number of the in-VM
       * JMS provider.
       *
       * @param ip the IP address on which the server is listening
       * @param port the TCP port number of the jms server
       */
      public synchronized void server(String ip, String port) throws InstantiationException
      {
        // Only the format is checked, and the parsed value is discarded. The string is stored as
        // given, so "8000" is kept as "8000" and "abc" throws.
        checkPort(port, getPort()); // check port is valid format
        m_host = ip;
        m_port = port;
      }

      /**
       * Does nothing.
       */
      public synchronized void refresh() throws InstantiationException
      {
      }

      /**
       * Applies the configured host and, outside OPMN, the configured port,
       * then reports any errors collected while parsing.
       */
      public synchronized void validate() throws InstantiationException
      {
				// A null, empty or "[ALL]" host maps to 0.0.0.0. An unresolvable host gives a null
				// address, which is printed rather than thrown.
				setAddress(toAddress(m_host));
				// This uses OC4JServer.getOPMNEnabled(), not IN_OPMN. Under OPMN the port chosen
				// in init is left as it is and m_port is not rewritten.
				if ( !OC4JServer.getOPMNEnabled() ) {
					// use the configured port, or the default when none is set
					setPort(checkPort(m_port, DEFAULT_JMS_PORT));
					// m_port is replaced with the effective port so list() reports it. With no
					// port configured it becomes "9127".
					m_port = ""+getPort();
				}

          // report exceptions collected while parsing
        if  ( m_exList.size() != 0 )
          toInstantiationException(m_exList);
      }

      /**
       * Does nothing; the server is always enabled.
       * @param newValue ignored
       */
      public void setEnabled(Boolean newValue)
      {
      }


    // =================  End JMSServerConfig interface  ================

  /**
   * Not supported; always returns null.
   * @deprecated Use addFactoryToMap(...) instead
   */
  public synchronized ServerConnectionFactory addFactory(
    int aDomain, Map info)
    throws InstantiationException
      {
        return null;
      }

  /**
   * Does nothing.
   * @deprecated
   */
  public synchronized void removeFactory(String aLocation)
    throws InstantiationException
  {
  }

  /**
   * Does nothing.
   * @deprecated
   */
  public synchronized void addDestination(boolean aDomain, Map info)
    throws InstantiationException
  {
  }

  /**
   * Not supported; always throws.
   * @deprecated
   */
  public synchronized void removeDestination(String aName)
    throws InstantiationException
  {
    throw new InstantiationException(
    		JMSMessages.getMessage("J2EE JMS-03204",
                                        this,
                                        aName));
  }

  // =================  Private methods  ===============================
  private static String getProperty(final String prop)
  {
    // doPrivileged lets the property be read under a security manager even when calling code lacks
    // that permission.
    return (String)AccessController.doPrivileged (new PrivilegedAction(){
      public Object run() {
        return System.getProperty(prop);
      }
    }
                                                 );
  }

  /**
   * @return the boolean value of the static flag for which version family is
   * in use.
   *
   * Note, if we can't tell, we use the old one.
   */
  public static boolean useNewJMSServer()
  {
    // The flag value is cached after the first read. An unrecognised value is warned about only on
    // that read and is treated as the old family afterwards. A missing property is read again on
    // every call.
    if ( whichJms != null )
      return (whichJms.equals(PREFERED_NEW_JMS_SERVER_FLAG_VALUE)
              || whichJms.equals(ALTERNATIVE_NEW_JMS_SERVER_FLAG_VALUE)
              );

    whichJms = getProperty(JMS_SERVER_FLAG_NAME);
    if ( whichJms == null ) {
      return  false;
    } else if (whichJms.equals(PREFERED_NEW_JMS_SERVER_FLAG_VALUE)
               || whichJms.equals(ALTERNATIVE_NEW_JMS_SERVER_FLAG_VALUE) ) {
      return  true;
    } else if (whichJms.equals(OLD_JMS_SERVER_FLAG_VALUE) ) {
      return  false;
    } else {
      System.out.println("WARNING:  Illegal value for "+
                         JMS_SERVER_FLAG_NAME+", assuming "+
                         OLD_JMS_SERVER_FLAG_VALUE);
      return  false;
    }
  }

  private boolean isFirstTimeStarted() throws Exception {
    // TODO pre-populate the DB in .store
    return true;
  }

  /**
   * Adds the default connection factories.
   */
  private void addDefaultConnectionFactoriesToMap() {
  	try {
  	  addFactoryToMap("oracle.j2ee.jms.api.AdminConnectionFactory",
  	                  "jms/AdminConnectionFactory");
  	} catch ( InstantiationException e ) {
  	  // ignore
  	}
  	try {
  	  addFactoryToMap("javax.jms.QueueConnectionFactory",
  	                  "jms/QueueConnectionFactory");
  	} catch ( InstantiationException e ) {
  	  // ignore
  	}
    try {
  	  addFactoryToMap("javax.jms.TopicConnectionFactory",
  	                  "jms/TopicConnectionFactory");
    } catch ( InstantiationException e ) {
  	  // ignore
    }
    try {
  	  addFactoryToMap("javax.jms.ConnectionFactory",
  	                  "jms/ConnectionFactory");
    } catch ( InstantiationException e ) {
  	  // ignore
    }
    try {
  	  addFactoryToMap("javax.jms.XAQueueConnectionFactory",
  	                  "jms/XAQueueConnectionFactory");
    } catch ( InstantiationException e ) {
  	  // ignore
    }
   	try {
  	  addFactoryToMap("javax.jms.XATopicConnectionFactory",
  	                  "jms/XATopicConnectionFactory");
    } catch ( InstantiationException e ) {
  	  // ignore
    }
  	try {
  	  addFactoryToMap("javax.jms.XAConnectionFactory",
  	                  "jms/XAConnectionFactory");
  	} catch ( InstantiationException e ) {
  	  // ignore
  	}
  }

  /**
   * Adds the default destinations.
   */
  private void addDefaultDestinationsToMap() {

    try {
        addDestinationToMap("javax.jms.Queue", "jms/demoQueue", "Demo Queue");
    } catch ( InstantiationException e ) {
    	// ignore
    }
    try {
        addDestinationToMap("javax.jms.Topic", "jms/demoTopic", "Demo Topic");
    } catch ( InstantiationException e ) {
    	// ignore
    }
    try {
        addDestinationToMap("javax.jms.Queue", "jms/RAExceptionQueue", "jms/RAExceptionQueue");
    } catch ( InstantiationException e ) {
    	// ignore
    }

    // add these only for the older jms-server.xml format
    if ( m_version.equals(VERSION_10_0) ) {
        try {
            addDestinationToMap("javax.jms.Queue", "jms/events", "jms/events");
        } catch ( InstantiationException e ) {
        	// ignore
        }
        try {
            addDestinationToMap("javax.jms.Queue", "jms/jobstore", "jms/jobstore");
        } catch ( InstantiationException e ) {
        	// ignore
        }
        try {
            addDestinationToMap("javax.jms.Queue", "jms/notifications", "jms/notifications");
        } catch ( InstantiationException e ) {
        	// ignore
        }
        // After the 10.0-only destinations are added, the version is switched to 10.1 so later
        // code treats the config as the new format and does not add them again.
        m_version = VERSION_10_1;
    }
  }

  /**
   * Creates a Map of properties from the jms.xml,
   * checks for duplicate names, and puts the Map
   * into the destinationMap.
   * @param aDestNode a node in either jms.xml or jms-server.xml
   * @param aType must be javax.jms.Queue or javax.jms.Topic
   */
  private void parseDestinationNode(Node aDestNode, String aType)
    throws InstantiationException {

    String name             = XMLUtils.getNodeAttribute(aDestNode, "name");
    String location         = XMLUtils.getNodeAttribute(aDestNode, "location");
    String pfile            = XMLUtils.getNodeAttribute(aDestNode, "persistence-file");
    String description      = XMLUtils.getSubnodeValue(aDestNode,"description");
    if ( name == null || aType == null || location == null) {
      throw new InstantiationException("TODO something meaningful for required parseDestinationNode");
    }

    Map newDestination = new HashMap();

    newDestination.put("name",name);
    newDestination.put("type",aType);
    newDestination.put("location",location);

    // Only the presence of persistence-file matters. Its value is not stored, only "true" or
    // "false".
    if ( pfile != null )
        newDestination.put("persistent","true");
    else
        newDestination.put("persistent","false");

    // An absent description is stored as "" so it can be compared with equals against the store's
    // value.
    if ( description != null )
        newDestination.put("description",description);
    else
        newDestination.put("description","");

    addDestinationToMap(newDestination);
  }

  private void parseConnectionFactoryNode(Node aConnfactNode, String aType)
    throws InstantiationException {

    String location         = XMLUtils.getNodeAttribute(aConnfactNode, "location");
    String host             = XMLUtils.getNodeAttribute(aConnfactNode, "host");
    String port             = XMLUtils.getNodeAttribute(aConnfactNode, "port");
    String userName         = XMLUtils.getNodeAttribute(aConnfactNode, "username");
    String password         = XMLUtils.getNodeAttribute(aConnfactNode, "password");
    String clientID         = XMLUtils.getNodeAttribute(aConnfactNode, "clientID");
    String tunnel           = XMLUtils.getNodeAttribute(aConnfactNode, "tunnel");
    String keystore         = XMLUtils.getNodeAttribute(aConnfactNode, "keystore");
    String keystorePassword = XMLUtils.getNodeAttribute(aConnfactNode, "keystore-password");
    String truststore       = XMLUtils.getNodeAttribute(aConnfactNode, "truststore");
    String truststorePassword = XMLUtils.getNodeAttribute(aConnfactNode, "truststore-password");
    String provider         = XMLUtils.getNodeAttribute(aConnfactNode, "provider");

    // location is the only required attribute of a factory. The Map keys use their own spelling
    // ("userName", "clientId", "keystorePassword").
    if ( aType == null || location == null) {
      throw new InstantiationException("TODO something meaningful for required name/loc");
    }

    Map newFactory = new HashMap();

    newFactory.put("type",aType);
    newFactory.put("location",location);

    if ( host != null )
        newFactory.put("host",host);
    if ( port != null )
        newFactory.put("port",port);
    if ( userName != null )
        newFactory.put("userName",userName);
    if ( password != null )
        newFactory.put("password",password);
    if ( clientID != null )
        newFactory.put("clientId",clientID);

    // tunneling
    if ( tunnel != null ) {
        newFactory.put("tunnel",tunnel);
        boolean isSSL = false;
        if (tunnel.toLowerCase().startsWith("https://"))
          isSSL=true;
        else if (! tunnel.toLowerCase().startsWith("http://") )
          throw new InstantiationException("TODO something meaningful for bad tunnel prefix");

        // https requires keystore and keystore-password. A truststore requires
        // truststore-password, but a password alone is accepted.
        if (isSSL) {
          if ( keystore != null && keystorePassword != null ) {
            newFactory.put("keystore",keystore);
            newFactory.put("keystorePassword",keystorePassword);
          } else {
            throw new InstantiationException("TODO something meaningful keystore/password");
          }
          if ( truststore != null && truststorePassword == null )
            throw new InstantiationException("TODO something meaningful for truststore");
          if ( truststore != null )
            newFactory.put("truststore",truststore);
          if ( truststorePassword != null )
            newFactory.put("truststorePassword",truststorePassword);
          if ( provider != null )
            newFactory.put("provider",provider);
        }
    }

    addFactoryToMap(newFactory);
  }

  /**
   * Adds a Map of destination properties to a stand-in of the JMS Store.
   * @param newDest, a Map of properties for one Destination
   */
  private void addDestinationToMap(Map newDest) throws InstantiationException {
    String location         = (String)newDest.get("location");
    String name             = (String)newDest.get("name");

    // A JNDI location must be unique across destinations and factories together. A queue and a
    // factory both at "jms/x" make the second add throw.
    checkJndiDuplicates(location);

    // Names must be unique only among destinations. Both checks run before either put, so a
    // rejected destination leaves both maps unchanged.
    if ( destinationNames.containsKey(name) ) {
        throw new InstantiationException("ERROR found duplicate destination ["+name+"]");
    }
    destinationMap.put(location,newDest);
    destinationNames.put(name,location);
  }

  /**
   * Built with type, location and name, not persistent and with no description.
   */
  private void addDestinationToMap(String type, String location, String name) 
      throws InstantiationException {
    Map newDest = new HashMap();

    newDest.put("type",type);
    newDest.put("location",location);
    newDest.put("name",name);
    newDest.put("persistent","false");
    newDest.put("description","");
    
    addDestinationToMap(newDest);
  }

  /**
   * Adds a Map of connection factory properties to a stand-in of the JMS Store.
   * @param newFact a Map of properties for one connection factory
   */
  private void addFactoryToMap(Map newFact) throws InstantiationException {
    String location         = (String)newFact.get("location");

    checkJndiDuplicates(location);

    connectionFactoryMap.put(location,newFact);
  }

  private void addFactoryToMap(String type, String location) 
     throws InstantiationException {   
      Map newFactory = new HashMap();

      newFactory.put("type",type);
      newFactory.put("location",location);

      addFactoryToMap(newFactory);  
  }

  /**
   * Ensures that a destination or factory is not duplicated.
   * @param location the location of the object to be created, to check
   */
  private void checkJndiDuplicates(String location) throws InstantiationException {

    if ( destinationMap.containsKey(location) || connectionFactoryMap.containsKey(location) ) {
        throw new InstantiationException("ERROR found duplicate JNDI location ["+location+"]");
    }
  }

  /**
   * Sends the information to the admin connection.
   *
   * aMapOfThings holds Queues, Topics, or ConnectionFactories
   */
  private void createJMSObjects(Map aMapOfThings) throws Exception {
    // Each object is created in its own try, so one failure is printed and the rest are still
    // attempted.
    AdminConnection ac = adminConnection;
    Iterator iter = aMapOfThings.values().iterator();
    while ( iter.hasNext() ) {
      Map jmsobj = (Map)iter.next();
      try {
        String type = (String)jmsobj.get("type");
        // Only queues and topics are checked against the store. Factories are always sent to
        // create.
        if (type.equals("javax.jms.Queue") || type.equals("javax.jms.Topic")) {
          if (! doesDestinationExists(jmsobj)) {
            ac.create(jmsobj);
          }
        } else {
          ac.create(jmsobj);

        }
      } catch (Exception ex) {
        System.out.println(jmsobj.get("location") +
                                    " already defined in persistence file.");
      }
    }
  }

  /**
  * Returns true if the configuration's destination is already
  * defined in the persistent store, warning when its attributes differ.
  */
  private boolean doesDestinationExists(Map configDestination) throws Exception {
    // The store's destination list is fetched once per instance and cached by name. Later changes
    // in the store are not seen by this object.
    if (serverDestinationMap == null) {
      serverDestinationMap = new HashMap();
      List serverDestinationList = adminConnection.getDestinations();
      Iterator destinationIter = serverDestinationList.iterator();
      while (destinationIter.hasNext()) {
        Map serverDestination = (Map)destinationIter.next();
        String name = (String)serverDestination.get("name");
        serverDestinationMap.put(name, serverDestination);
      }
    }

    String newName = (String)configDestination.get("name");

    // Matching is by name only. Differing attributes only print a warning and still return true,
    // so the store's definition wins and nothing is created.
    Map serverDestination = (Map)serverDestinationMap.get(newName);
    if ( serverDestination == null) return false;

    String configType = (String)configDestination.get("type");
    String configLocation = (String)configDestination.get("location");
    String configPersistent = (String)configDestination.get("persistent");
    String configDescription = (String)configDestination.get("description");

    String serverType = (String)serverDestination.get("type");
    String serverLocation = (String)serverDestination.get("location");
    String serverPersistent = (String)serverDestination.get("persistent");
    String serverDescription = (String)serverDestination.get("description");

    // These equals calls expect every key to be present. parseDestinationNode and the defaults
    // always set persistent ("true" or "false") and description (possibly "").
    if (!configType.equals(serverType) ||
        !configLocation.equals(serverLocation) ||
        !configDescription.equals(serverDescription) ||
        !configPersistent.equals(serverPersistent)) {

      System.out.println("");
      System.out.println("Warning: destination " +
                         newName +
                         " already exists" +
                         " in JMS persistent store " +
                         "and it's attributes cannot be changed.");
      System.out.println("");
      printDestination(serverDestination,newName+" JMS Persistent Store Attributes:");
      System.out.println("");
      printDestination(configDestination,newName+" jms.xml Config File Attributes:");
      System.out.println("");
    }
    return true;
  }

  private void printDestination(Map destination,String header) {
    System.out.println(header);
    System.out.println("  name -> " + destination.get("name"));
    System.out.println("  type -> " + destination.get("type"));
    System.out.println("  location -> " + destination.get("location"));
    System.out.println("  persistent -> " + destination.get("persistent"));
    System.out.println("  description -> " + destination.get("description"));
  }

  private void toInstantiationException(List exList)
    throws InstantiationException
  {
     String msg = "";
      if ( exList != null && !exList.isEmpty() ) {
        // Only the first exception's message becomes the thrown message. All of them are printed.
        msg = ((Throwable)exList.get(0)).getMessage();
      }
      //log all exceptions for debugging
      Iterator iter = exList.iterator();
      while ( iter.hasNext() ) {
        Throwable nex = (Throwable)iter.next();
        System.out.println("TODO XMLJMSServerConfig ->" + nex.getMessage());
      }
    throw new InstantiationException(msg);
  }

// ==========================  Accumulated Data Fields  ==================
  private String    m_host = null;
  private String    m_port = null;

  // = Fields specific to http tunnel =
  private String        httpTunnelAuthentication = "required";
  private String        httpTunnelAuthorization = "none";
  private boolean       httpTunnelEnabled = false;

  // = Fields specific to tcp relay =
  private boolean       tcpRelayEnabled = false;
  private String        tcpRelayFilter = "auto";
  private int           tcpRelayTimeout = 5000;
  /**
   * Holds "host:port" strings. getTcpRelayList returns this same list.
   */
  private final List    tcpRelayList = new ArrayList();

  // exception list for accumulating errors
  private final List m_exList = new ArrayList();


// ================  static final fields ========================

  // flag used to indicate which family of JMS to use
  public static final String JMS_SERVER_FLAG_NAME = "oc4j.jms.implementation";
  public static final String PREFERED_NEW_JMS_SERVER_FLAG_VALUE = "oracle.j2ee.jms";
  public static final String ALTERNATIVE_NEW_JMS_SERVER_FLAG_VALUE = "oc4j.j2ee.jms";
  public static final String OLD_JMS_SERVER_FLAG_VALUE = "com.evermind.server.jms";

  public static final String PORT_JMS = "port.jms";
  private static final int DEFAULT_JMS_PORT = 9127;

  /** are we running in OPMN or non-OPMN mode? */
  public static final boolean IN_OPMN = (getProperty("OPMN") != null);

  // keywords
  private static final String AUTHENTICATION = "authentication";
  private static final String AUTHORIZATION = "authorization";
  private static final String FILTER = "filter";
  private static final String TIMEOUT = "timeout";
  private static final String HOST = "host";
  private static final String PORT = "port";
  private static final String DISABLED = "deactivated";
  private static final String VERSION_10_0 = "10.0";
  private static final String VERSION_10_1 = "10.1";

  // indent
  private static final String INDENT = "    ";

  /**
   * Typesafe way to indicate not listen
   */
  public static final int PORT_DONTLISTEN = -1;

// ==========================  static methods  ========================

  /**
   * Allow either an integer or OPMN to be set
   * @param prop port number or OPMN
   * @param def  default to be used if prop is null
   * @return port number
   *
   */
  private static int checkPort(String prop, int def)
    throws InstantiationException
  {
    int port = def;
    try {
      if ( prop != null )
        port = Integer.parseInt(prop);
    } catch (Throwable ex) {
      throw new InstantiationException( JMSMessages.getMessage(
        "J2EE JMS-02605", prop) );
    }
    // Zero and negative ports are rejected, except -1 when IN_OPMN. For example "0" always throws,
    // and "-1" throws unless the OPMN property is set.
    if ( port <= 0 ) {
      if (!IN_OPMN || port != PORT_DONTLISTEN){
        throw new InstantiationException( JMSMessages.getMessage(
          "J2EE JMS-02605", new Integer(port)) );
      }
    }
    return port;
  }


  /** Determines if a List is empty or not
   */
  private static boolean isListEmpty(List list)
  {
    if ( list == null || list.isEmpty() )
      return  true;
    return  false;
  }


  /** Normalize the host setting
   */
  private static String normalize(String host)
  {
    // If conversion throws, "[ALL]" is returned.
    String ret = ALL_HOST;
    try {
      ret = toHost(toAddress(host));
    } catch (Throwable ex) {
      System.out.println("TODO");
    }
    return  ret;
  }

  /** Normalize the address
   */
  private static InetAddress normalize(InetAddress addr)
  {
    try {
      // Loopback and wildcard addresses are replaced with the local host's address.
      if ( addr == null
            || addr.getHostAddress().equalsIgnoreCase(LOOPBACK_HOST)
            || addr.getHostAddress().equalsIgnoreCase(ZERO_HOST)
         )
        addr = InetAddress.getLocalHost();
    } catch (UnknownHostException ex) {
      System.out.println("TODO");
    }
    return  addr;
  }

  /** Convert the host to something we can store
   */
  private static String toHost(InetAddress addr)
  {
    return addr==null || addr.getHostAddress().equals(ZERO_HOST) ? ALL_HOST : addr.getHostName();
  }

  /** Convert the string host / IP to something usable
   */
  private static InetAddress toAddress(String host)
    throws InstantiationException
  {
    InetAddress addr = null;
    try {
      // An empty or "[ALL]" host means every interface, so it becomes the wildcard address.
      if ( host==null || host.equals("") || host.equals(ALL_HOST) )
        host = ZERO_HOST;
      addr = InetAddress.getByName(host);
    } catch (UnknownHostException ex) {
      System.out.println("TODO");
    }
    return  addr;
  }

}
