/*
 * Stand-in for the host application server's resource provider interface: the host makes a provider,
 * names it, calls init with its configured properties and then resolves resources by name.
 */
package com.evermind.server.deployment;

import java.util.Map;
import java.util.Set;

public interface ResourceProvider {
    String getDisplayName();

    String getDescription();

    void setName(String name);

    String getName();

    EnvironmentPropertyDescription[] getPropertyDescriptions();

    Set getHandledTypes();

    ResourceInfo getDefaultResource(String resourceName);

    Set getResources(String typeName);

    Object getResource(String resourceName) throws InstantiationException;

    void init(Map props) throws InstantiationException;
}
