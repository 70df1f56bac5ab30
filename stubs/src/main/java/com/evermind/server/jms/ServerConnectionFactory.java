// Stand-in for the host application server: the type of a connection factory held in its JMS
// server configuration (only named as a return type here).
package com.evermind.server.jms;

public interface ServerConnectionFactory {
}
