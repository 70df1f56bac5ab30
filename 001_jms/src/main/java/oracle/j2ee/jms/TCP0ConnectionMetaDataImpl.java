/*
 * Stores the JMS and provider version numbers and strings, the provider name and the JMSX property
 * names it is given, and returns them unchanged through the ConnectionMetaData getters.
 */
package oracle.j2ee.jms;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;

/**
 * The values the remote side reported for the connection. The JMSX names are copied, so each
 * call of getJMSXPropertyNames starts a new enumeration.
 */
public class TCP0ConnectionMetaDataImpl implements ConnectionMetaData {

    final int jmsMajorVersion;
    final int jmsMinorVersion;
    final String jmsProviderName;
    final String jmsVersion;
    final Vector jmsxPropertyNames = new Vector();
    final int providerMajorVersion;
    final int providerMinorVersion;
    final String providerVersion;

    /**
     * No argument is checked: null strings are stored as given, while a null enumeration fails
     * with a NullPointerException at the loop below.
     */
    TCP0ConnectionMetaDataImpl(int jmsMajorVersion, int jmsMinorVersion, String jmsProviderName, String jmsVersion,
                               Enumeration jmsxPropertyNames, int providerMajorVersion, int providerMinorVersion,
                               String providerVersion) {
        this.jmsMajorVersion = jmsMajorVersion;
        this.jmsMinorVersion = jmsMinorVersion;
        this.jmsProviderName = jmsProviderName;
        this.jmsVersion = jmsVersion;
        // Reads the given enumeration to its end, so the caller cannot reuse it afterwards; names
        // keep their order, and an empty enumeration leaves the vector empty.
        while (jmsxPropertyNames.hasMoreElements())
            this.jmsxPropertyNames.addElement(jmsxPropertyNames.nextElement());
        this.providerMajorVersion = providerMajorVersion;
        this.providerMinorVersion = providerMinorVersion;
        this.providerVersion = providerVersion;
    }

    public int getJMSMajorVersion() {
        return jmsMajorVersion;
    }

    public int getJMSMinorVersion() {
        return jmsMinorVersion;
    }

    public String getJMSProviderName() {
        return jmsProviderName;
    }

    public String getJMSVersion() {
        return jmsVersion;
    }

    public Enumeration getJMSXPropertyNames() {
        // Vector.elements() builds a new enumeration over the stored names, starting at the first
        // name.
        return jmsxPropertyNames.elements();
    }

    public int getProviderMajorVersion() {
        return providerMajorVersion;
    }

    public int getProviderMinorVersion() {
        return providerMinorVersion;
    }

    public String getProviderVersion() {
        return providerVersion;
    }
}
