// Stand-in for the host application server's JMS message catalogue: the host's texts are not
// available, so a message is its key followed by its arguments.
package com.evermind.server.jms;

public final class JMSMessages {
  private JMSMessages() {
  }

  /**
   * The key, then each argument, e.g. "J2EE JMS-02605: abc".
   */
  public static String getMessage(String key, Object... args) {
    StringBuffer sb = new StringBuffer(key);
    for (int x = 0; x < args.length; x++)
      sb.append(x == 0 ? ": " : ", ").append(args[x]);
    return sb.toString();
  }
}
