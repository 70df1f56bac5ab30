// Stand-in for the host application server: its own configuration, the parent of the
// configurations of the servers it hosts. It holds the interval of the host's task manager.
package com.evermind.server;

public class XMLApplicationServerConfig {
  private final long m_taskManagerInterval;

  /**
   * @param taskManagerInterval milliseconds between two runs of the host's task manager
   */
  public XMLApplicationServerConfig(long taskManagerInterval) {
    m_taskManagerInterval = taskManagerInterval;
  }

  public long getTaskManagerInterval() {
    return m_taskManagerInterval;
  }
}
