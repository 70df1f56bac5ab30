// Stand-in for the host application server's naming service: an in-memory naming context (names
// such as "jms/demoQueue" go through subcontexts, as in the host's JNDI tree).
package com.evermind.naming;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * Keeps bindings in a hash map per context, and a compound name walks through nested MemoryContext
 * objects to its last atom; list and listBindings enumerate a copy taken when they are called. It
 * does less than the JNDI Context interface describes: lookupLink is plain lookup, getNameParser
 * returns the same CompositeName parser whatever name it is given, and close releases nothing.
 */
public class MemoryContext implements Context {
  private final Map       m_bindings = new HashMap();
  private final Hashtable m_env;
  private final String    m_nameInNamespace;

  public MemoryContext() {
    this(new Hashtable(), "");
  }

  private MemoryContext(Hashtable env, String nameInNamespace) {
    m_env = env;
    m_nameInNamespace = nameInNamespace;
  }

  private static final NameParser PARSER = new NameParser() {
      public Name parse(String name) throws NamingException {
        return new CompositeName(name);
      }
    };

  /**
   * The context holding the name's last component.
   */
  private MemoryContext parent(Name name) throws NamingException {
    if (name.isEmpty())
      throw new NamingException("empty name");
    MemoryContext ctx = this;
    for (int i = 0; i < name.size() - 1; i++) {
      Object obj = ctx.get(name.get(i));
      if (!(obj instanceof MemoryContext))
        throw new NotContextException(name.getPrefix(i + 1).toString());
      ctx = (MemoryContext)obj;
    }
    return ctx;
  }

  private synchronized Object get(String atom) throws NameNotFoundException {
    if (!m_bindings.containsKey(atom))
      throw new NameNotFoundException(atom);
    return m_bindings.get(atom);
  }

  private synchronized void put(String atom, Object obj, boolean replace)
    throws NameAlreadyBoundException {
    if (!replace && m_bindings.containsKey(atom))
      throw new NameAlreadyBoundException(atom);
    m_bindings.put(atom, obj);
  }

  private synchronized Object remove(String atom) {
    return m_bindings.remove(atom);
  }

  private static String last(Name name) {
    return name.get(name.size() - 1);
  }

  public Object lookup(Name name) throws NamingException {
    return name.isEmpty() ? this : parent(name).get(last(name));
  }

  public Object lookup(String name) throws NamingException {
    return lookup(new CompositeName(name));
  }

  public void bind(Name name, Object obj) throws NamingException {
    parent(name).put(last(name), obj, false);
  }

  public void bind(String name, Object obj) throws NamingException {
    bind(new CompositeName(name), obj);
  }

  public void rebind(Name name, Object obj) throws NamingException {
    parent(name).put(last(name), obj, true);
  }

  public void rebind(String name, Object obj) throws NamingException {
    rebind(new CompositeName(name), obj);
  }

  public void unbind(Name name) throws NamingException {
    parent(name).remove(last(name));
  }

  public void unbind(String name) throws NamingException {
    unbind(new CompositeName(name));
  }

  public void rename(Name oldName, Name newName) throws NamingException {
    Object obj = lookup(oldName);
    bind(newName, obj);
    unbind(oldName);
  }

  public void rename(String oldName, String newName) throws NamingException {
    rename(new CompositeName(oldName), new CompositeName(newName));
  }

  private synchronized NamingEnumeration entries(final boolean withObjects) {
    final Iterator iter = new HashMap(m_bindings).entrySet().iterator();
    return new NamingEnumeration() {
        public boolean hasMore() { return iter.hasNext(); }
        public boolean hasMoreElements() { return iter.hasNext(); }
        public Object nextElement() { return next(); }
        public void close() { }
        public Object next() {
          Map.Entry entry = (Map.Entry)iter.next();
          String name = (String)entry.getKey();
          Object obj = entry.getValue();
          String className = obj == null ? null : obj.getClass().getName();
          return withObjects ? new Binding(name, className, obj)
                             : new NameClassPair(name, className);
        }
      };
  }

  private MemoryContext context(Name name) throws NamingException {
    Object obj = lookup(name);
    if (!(obj instanceof MemoryContext))
      throw new NotContextException(name.toString());
    return (MemoryContext)obj;
  }

  public NamingEnumeration list(Name name) throws NamingException {
    return context(name).entries(false);
  }

  public NamingEnumeration list(String name) throws NamingException {
    return list(new CompositeName(name));
  }

  public NamingEnumeration listBindings(Name name) throws NamingException {
    return context(name).entries(true);
  }

  public NamingEnumeration listBindings(String name) throws NamingException {
    return listBindings(new CompositeName(name));
  }

  /**
   * Unlike the JNDI contract, a name that is not bound throws NameNotFoundException instead of
   * succeeding. A subcontext that still holds bindings is removed instead of raising
   * ContextNotEmptyException.
   */
  public void destroySubcontext(Name name) throws NamingException {
    context(name);
    unbind(name);
  }

  public void destroySubcontext(String name) throws NamingException {
    destroySubcontext(new CompositeName(name));
  }

  public Context createSubcontext(Name name) throws NamingException {
    MemoryContext parent = parent(name);
    MemoryContext sub = new MemoryContext(m_env, composeName(name.toString(), m_nameInNamespace));
    parent.put(last(name), sub, false);
    return sub;
  }

  public Context createSubcontext(String name) throws NamingException {
    return createSubcontext(new CompositeName(name));
  }

  public Object lookupLink(Name name) throws NamingException {
    return lookup(name);
  }

  public Object lookupLink(String name) throws NamingException {
    return lookup(name);
  }

  public NameParser getNameParser(Name name) {
    return PARSER;
  }

  public NameParser getNameParser(String name) {
    return PARSER;
  }

  public Name composeName(Name name, Name prefix) throws NamingException {
    return ((Name)prefix.clone()).addAll(name);
  }

  public String composeName(String name, String prefix) throws NamingException {
    return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
  }

  public Object addToEnvironment(String propName, Object propVal) {
    return m_env.put(propName, propVal);
  }

  public Object removeFromEnvironment(String propName) {
    return m_env.remove(propName);
  }

  public Hashtable getEnvironment() {
    return (Hashtable)m_env.clone();
  }

  public void close() {
  }

  public String getNameInNamespace() {
    return m_nameInNamespace;
  }
}
