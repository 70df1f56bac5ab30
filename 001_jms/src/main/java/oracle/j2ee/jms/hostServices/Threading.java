package oracle.j2ee.jms.hostServices;

/**
 * The host's threads: the JMS server runs each of its tasks through start.
 *
 */
public interface Threading {
  public void start(Runnable runnable, String threadName)
  throws Exception;
}
