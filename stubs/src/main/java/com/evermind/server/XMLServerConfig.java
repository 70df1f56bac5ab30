// Stand-in for the host application server: the base of a hosted server's XML configuration. It
// reads the document with the JDK's DOM and hands its parts to the subclass's hooks; it keeps the
// port and address the server listens on and the host's log settings.
package com.evermind.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XMLServerConfig implements ServerConfig {
  private final XMLApplicationServerConfig m_parent;
  private URL         m_url = null;
  private int         m_port = -1;
  private InetAddress m_address = null;

  /**
   * The host's log settings, from a log element; null when there is none.
   */
  protected LogConfig logConfig = null;

  protected XMLServerConfig(XMLApplicationServerConfig parent) {
    m_parent = parent;
  }

  /**
   * Reads the document: verifyDocumentType with the root element's name, then
   * parseDeploymentRootNodeValue for each root attribute, parseDeploymentMainNode for each child
   * element of the root, and postInit last.
   */
  public void init(URL url)
    throws InstantiationException, IOException {
    m_url = url;
    Document doc;
    InputStream in = url.openStream();
    try {
      doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new InstantiationException("cannot parse " + url + ": " + e.getMessage());
    } finally {
      in.close();
    }
    Element root = doc.getDocumentElement();
    verifyDocumentType(root.getNodeName());
    NamedNodeMap attrs = root.getAttributes();
    for (int x = 0; x < attrs.getLength(); x++)
      parseDeploymentRootNodeValue(attrs.item(x).getNodeName(), attrs.item(x).getNodeValue());
    NodeList children = root.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
        parseDeploymentMainNode(children.item(i));
    }
    postInit();
  }

  /**
   * Checks the root element's name.
   */
  protected abstract void verifyDocumentType(String docType)
    throws InstantiationException;

  /**
   * The root attributes the host itself knows are the XML schema ones; any other is refused.
   */
  protected void parseDeploymentRootNodeValue(String name, String value)
    throws InstantiationException {
    if (!(name.startsWith("xmlns") || name.startsWith("xsi:")
          || name.equals("schema-major-version") || name.equals("schema-minor-version")))
      throw new InstantiationException("unknown attribute " + name + "=\"" + value + "\"");
  }

  /**
   * The host knows the log element; any other element is refused.
   */
  protected void parseDeploymentMainNode(Node node)
    throws InstantiationException {
    if (!node.getNodeName().equals("log"))
      throw new InstantiationException("unknown element <" + node.getNodeName() + ">");
    logConfig = new LogConfig(node);
  }

  /**
   * Runs after the whole document has been read.
   */
  protected void postInit()
    throws InstantiationException {
  }

  public void setPort(int port) {
    m_port = port;
  }

  public int getPort() {
    return m_port;
  }

  public void setAddress(InetAddress address) {
    m_address = address;
  }

  /**
   * The address to listen on; null when the configured host did not resolve.
   */
  public InetAddress getAddress() {
    return m_address;
  }

  public long getTaskManagerInterval() {
    return m_parent.getTaskManagerInterval();
  }

  public String toString() {
    return "url=" + m_url + ", address=" + m_address + ", port=" + m_port;
  }

  /**
   * The log element as read; written back as it was.
   */
  public static class LogConfig {
    private final Node m_node;

    LogConfig(Node node) {
      m_node = node;
    }

    public void write(PrintWriter out, String indent)
      throws IOException {
      StringWriter sw = new StringWriter();
      try {
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(m_node), new StreamResult(sw));
      } catch (Exception e) {
        throw new IOException("cannot write log settings: " + e.getMessage());
      }
      out.println(indent + sw);
    }
  }
}
