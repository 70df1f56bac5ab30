package oracle.j2ee.jms.hostServices;

/**
 * The host's users. authenticate throws a SecurityException when the user is refused.
 *
 */
public interface Security {
  public void authenticate(String name, String password);
}
