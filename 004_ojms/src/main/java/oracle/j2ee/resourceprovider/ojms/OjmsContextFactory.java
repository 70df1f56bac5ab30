package oracle.j2ee.resourceprovider.ojms;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

/**
 * Object factory for OJMS resources: an OjmsResource resolves, through its init, to the AQ
 * factory, Queue or Topic it describes. Any other object yields null.
 */
public class OjmsContextFactory implements ObjectFactory {
    public OjmsContextFactory() {
    }

    public Object getObjectInstance(Object obj, Name name, Context nameCtx,
            Hashtable environment) throws Exception {
        if (obj instanceof OjmsResource)
            return ((OjmsResource) obj).init();
        return null;
    }
}
