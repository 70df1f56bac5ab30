package oracle.j2ee.jms.oc4j;

import com.evermind.server.ServerConfig;
import com.evermind.server.jms.ServerConnectionFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * JMS Server config.
 *
 */
public interface JMSServerConfig extends ServerConfig {
  /**
   * Validate config prior to use by services.
   */
  public void validate()
    throws InstantiationException;
  /**
   * Interval between server service task invocations.
   */
  public long getTaskManagerInterval();
  /**
   * Whether the JMS server is enabled.
   */
  public boolean getEnabled();
  /**
   * Queue Mapping.
   */
  public Map getQueueMappings();
  /**
   * Topic Mapping.
   */
  public Map getTopicMappings();
  /**
   * Connection Factories.
   */
  public List getConnectionFactories();
  /**
   * Queue Connection Factories.
   */
  public List getQueueConnectionFactories();
  /**
   * Topic Connection Factories.
   */
  public List getTopicConnectionFactories();

  /**
   * HTTP/HTTPS tunnel authentication type.
   */
  public String getHttpTunnelAuthentication();
  /**
   * HTTP/HTTPS tunnel authorization.
   */
  public String getHttpTunnelAuthorization();
  /**
   * HTTP/HTTPS tunnel enable (true or false).
   */
  public boolean getHttpTunnelEnabled();
  /**
   * TCP relay enabled (true or false).
   */
  public boolean getTcpRelayEnabled();
  /**
   * TCP relay filter expression.
   */
  public String getTcpRelayFilter();
  /**
   * TCP relay timeout.
   */
  public int getTcpRelayTimeout();
  /**
   * TCP relay list.
   */
  public List getTcpRelayList();

  /**
   * Does config differ from last synced.
   */
  public boolean isDirty();
  /**
   * Return representation suitable for display or file writing.
   */
  public String list()
    throws IOException;
  /**
   * Synchronize the stored config (if dirty) and mark not dirty.
   */
  public void sync()
    throws IOException, InstantiationException;
  /**
   * Change enabled.
   */
  public void setEnabled(Boolean enabled);
  /**
   * Configure a global server-wide value.
   */
  public void server(String key, String value)
    throws InstantiationException;
  /**
   * Add factory to configuration.
   */
  public ServerConnectionFactory addFactory(int type, Map settings)
    throws InstantiationException;
  /**
   * Remove factory from configuration.
   */
  public void removeFactory(String name)
    throws InstantiationException;
  /**
   * Add destination to configuration.
   */
  public void addDestination(boolean queue, Map settings)
    throws InstantiationException;
  /**
   * Remove destination from configuration.
   */
  public void removeDestination(String name)
    throws InstantiationException;
  /**
   * Apply previous changes.
   */
  public void refresh()
    throws InstantiationException;
}
