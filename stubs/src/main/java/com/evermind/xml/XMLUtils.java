// Stand-in for the host application server's XML helpers: reading attributes and child text of
// DOM nodes.
package com.evermind.xml;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XMLUtils {
  private XMLUtils() {
  }

  /**
   * The value of the node's attribute, or null when it has none.
   */
  public static String getNodeAttribute(Node node, String attribute) {
    if (node.getAttributes() == null)
      return null;
    Node attr = node.getAttributes().getNamedItem(attribute);
    return attr == null ? null : attr.getNodeValue();
  }

  /**
   * The text of the node's first child element of that name, or null when there is none.
   */
  public static String getSubnodeValue(Node node, String child) {
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node sub = children.item(i);
      if (sub.getNodeType() == Node.ELEMENT_NODE && child.equals(sub.getNodeName()))
        return sub.getTextContent().trim();
    }
    return null;
  }
}
