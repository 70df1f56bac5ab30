package oracle.j2ee.jms.api;

/**
 * The factory bound at jms/AdminConnectionFactory: gives an admin connection to the server that
 * made it.
 */
public interface AdminConnectionFactory {
  public AdminConnection createAdminConnection()
  throws Exception;
}
