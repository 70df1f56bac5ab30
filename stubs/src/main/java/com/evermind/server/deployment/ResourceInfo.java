/*
 * Stand-in for the host application server's description of a resource a provider offers; the
 * project's code uses it only as a type.
 */
package com.evermind.server.deployment;

public interface ResourceInfo {
}
