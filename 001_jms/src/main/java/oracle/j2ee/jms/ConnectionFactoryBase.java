/*
 * Reads connection settings from a string map into fields that connectionSource later uses to open
 * connections; host resolves to an address, falling back to the local host, and port defaults to
 * 9127.
 */
package oracle.j2ee.jms;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

class ConnectionFactoryBase implements Serializable {
	/**
	 * Shared by every factory in the JVM; createConnection calls in subclasses go through
	 * whichever source is assigned here.
	 */
	static ConnectionSource connectionSource = new RemoteConnectionSource();
	
	InetAddress address;
	final int port;
	final String userName;
	final String password;
	final String clientId;
	final String tunnel;
    final String keystore;
    final String keystorePassword;
    final String truststore;
    final String truststorePassword;
    final String provider;
    
    ConnectionFactoryBase(Map settings)
    {
    	// port and host 
    	
    	String host = (String) settings.get("host");
    	try {
    		if(host != null)
    			address = InetAddress.getByName(host);
    		else
    			address = InetAddress.getLocalHost();
    	}
    	catch(UnknownHostException uhex) {
    		// A failed lookup is only printed, leaving address null.
    		uhex.printStackTrace();
    	}
		
    	String portText = (String) settings.get("port");
    	// A non-numeric port fails construction with NumberFormatException.
    	if(portText != null)
    		port = Integer.parseInt(portText);
    	else
    		port = 9127;
    	
    	userName = (String) settings.get("userName");
    	password = (String) settings.get("password");
    	clientId = (String) settings.get("clientId");
    	tunnel = (String) settings.get("tunnel");
    	keystore = (String) settings.get("keystore");
    	keystorePassword = (String) settings.get("keystorePassword");
    	truststore = (String) settings.get("truststore");
    	truststorePassword = (String) settings.get("truststorePassword");
    	provider = (String) settings.get("provider");
    }
    
}
