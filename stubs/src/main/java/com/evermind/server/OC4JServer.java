// Stand-in for the host application server's process: whether it runs under a process manager
// (OPMN), and the name it is known by there. Both come from the system property "OPMN", the one
// that XMLJMSServerConfig also reads.
package com.evermind.server;

public final class OC4JServer {
  private OC4JServer() {
  }

  public static boolean getOPMNEnabled() {
    return getOpmnNoun() != null;
  }

  /**
   * The process manager's name for this process, or null outside a process manager.
   */
  public static String getOpmnNoun() {
    return System.getProperty("OPMN");
  }
}
