package oracle.j2ee.jms.api;

import java.util.List;
import java.util.Map;

/**
 * Administration of a JMS server: creates factories and destinations, and lists the destinations.
 *
 */
public interface AdminConnection {
  /**
   * Creates the factory or destination that the map describes ("type", "location", ...) and binds
   * it at its location.
   */
  public Object create(Map description)
  throws Exception;

  /**
   * The destinations, each a Map with "name", "type", "location", "persistent" and "description".
   */
  public List getDestinations()
  throws Exception;
}
