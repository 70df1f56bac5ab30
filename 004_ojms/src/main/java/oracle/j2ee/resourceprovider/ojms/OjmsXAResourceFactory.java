package oracle.j2ee.resourceprovider.ojms;

/**
 * Handed to the AQ client together with a plain DataSource when an XA connection factory is
 * requested (an XADataSource is used directly instead).
 */
public class OjmsXAResourceFactory {
    public OjmsXAResourceFactory() {
    }
}
