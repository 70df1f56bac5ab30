package oracle.j2ee.jms.hostServices;

import javax.naming.NamingException;

/**
 * The host's naming service: where the JMS server binds what it creates.
 *
 */
public interface JNDI {
  public void bindLocalJVM(String name, Object object)
  throws NamingException;

  public void unbindLocalJVM(String name);
}
