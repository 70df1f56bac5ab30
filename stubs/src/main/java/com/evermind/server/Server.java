// Stand-in for the host application server: the base class of the servers it hosts (JMSServer
// extends it).
package com.evermind.server;

/**
 * A server the host runs; the host calls destroy when it shuts the server down.
 *
 */
public class Server {
  /**
   * The host's own last step of a shutdown. The stand-in holds nothing for a hosted server, so
   * there is nothing to release.
   */
  public void destroy(String reason) {
  }
}
