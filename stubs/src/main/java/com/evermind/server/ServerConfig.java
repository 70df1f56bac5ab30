// Stand-in for the host application server: the configuration of a server it hosts. Nothing of it
// is called, so it declares no member.
package com.evermind.server;

public interface ServerConfig {
}
