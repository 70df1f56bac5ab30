// Stand-in for the host application server's part for the OJMS resource provider: it does the
// host's part only. It makes the host's naming context the initial context of the process, binds a
// DataSource there when the properties name a datasource, creates the provider, calls init with
// the properties given as key=value arguments (the default is an H2 in-memory url), resolves each
// other argument as a resource name, opens a connection from each factory and prints what each
// name gave.
package com.evermind.server;

import com.evermind.naming.ContextUtils;
import com.evermind.naming.MemoryContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.jms.XAConnectionFactory;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.InitialContextFactoryBuilder;
import javax.naming.spi.NamingManager;

import oracle.j2ee.resourceprovider.ojms.OjmsContext;

import org.h2.jdbcx.JdbcDataSource;

public final class OjmsStart {
  private OjmsStart() {
  }

  public static void main(String[] args) throws Exception {
    final Context ctx = new MemoryContext();
    NamingManager.setInitialContextFactoryBuilder(new InitialContextFactoryBuilder() {
        public InitialContextFactory createInitialContextFactory(Hashtable env) {
          return new InitialContextFactory() {
              public Context getInitialContext(Hashtable env) {
                return ctx;
              }
            };
        }
      });
    Map props = new HashMap();
    List names = new ArrayList();
    for (int i = 0; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      if (eq < 0)
        names.add(args[i]);
      else
        props.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    String url = props.containsKey("url") ? (String)props.get("url") : "jdbc:h2:mem:ojms";
    if (props.containsKey("datasource")) {
      JdbcDataSource ds = new JdbcDataSource();
      ds.setURL(url);
      Map bindings = new HashMap();
      bindings.put(props.get("datasource"), ds);
      ContextUtils.bind(ctx, bindings, false);
      System.out.println("bound " + props.get("datasource") + ": DataSource over " + url);
    } else {
      props.put("url", url);
    }
    OjmsContext provider = new OjmsContext();
    provider.init(props);
    for (int i = 0; i < names.size(); i++) {
      String name = (String)names.get(i);
      Object resource = provider.getResource(name);
      String gave = String.valueOf(resource);
      if (resource instanceof Queue)
        gave = "queue " + ((Queue)resource).getQueueName();
      else if (resource instanceof Topic)
        gave = "topic " + ((Topic)resource).getTopicName();
      else if (resource instanceof ConnectionFactory || resource instanceof XAConnectionFactory) {
        Connection c = resource instanceof XAConnectionFactory
          ? ((XAConnectionFactory)resource).createXAConnection()
          : ((ConnectionFactory)resource).createConnection();
        gave = resource.getClass().getName() + ", opened " + c.getClass().getName();
        c.close();
      }
      System.out.println(name + ": " + gave);
    }
  }
}
