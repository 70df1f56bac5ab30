// Stand-in for the host application server's naming helpers: binding a set of objects into a
// naming context, creating the subcontexts their names need.
package com.evermind.naming;

import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public final class ContextUtils {
  private ContextUtils() {
  }

  /**
   * Binds each name (e.g. "jms/demoQueue") to its object in ctx, creating the subcontexts on the
   * way. With rebind, an object already bound at a name is replaced.
   */
  public static void bind(Context ctx, Map bindings, boolean rebind)
    throws NamingException {
    Iterator iter = bindings.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry)iter.next();
      Name name = ctx.getNameParser("").parse((String)entry.getKey());
      Context sub = ctx;
      for (int i = 0; i < name.size() - 1; i++) {
        try {
          sub = (Context)sub.lookup(name.get(i));
        } catch (NameNotFoundException e) {
          sub = sub.createSubcontext(name.get(i));
        }
      }
      if (rebind)
        sub.rebind(name.get(name.size() - 1), entry.getValue());
      else
        sub.bind(name.get(name.size() - 1), entry.getValue());
    }
  }
}
