/*
 * Stand-in for the XML element node of the jsoap SOAP library, which no registry serves. It wraps
 * a namespace-aware DOM element of a parsed Envelope.
 */
package de.fmui.spheon.jsoap;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Entry {
  final Element element;

  Entry(Element element) {
    this.element = element;
  }

  /** The tag name as written, prefix included. */
  public String getName() {
    return element.getTagName();
  }

  public String getLocalName() {
    return element.getLocalName();
  }

  public String getNamespaceURI() {
    return element.getNamespaceURI();
  }

  /** The text of the element's own text nodes, or null when it has none. */
  public String getValue() {
    StringBuilder text = null;
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        text = (text == null ? new StringBuilder() : text).append(n.getNodeValue());
      }
    }
    return text == null ? null : text.toString();
  }

  /** The child elements in document order. */
  public List<Entry> getChildren() {
    List<Entry> children = new ArrayList<Entry>();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        children.add(new Entry((Element) n));
      }
    }
    return children;
  }

  /** The first child element whose name as written is qname, or null. */
  public Entry getChild(String qname) {
    for (Entry child : getChildren()) {
      if (child.getName().equals(qname)) {
        return child;
      }
    }
    return null;
  }

  public Entry getFirstChild() {
    List<Entry> children = getChildren();
    return children.isEmpty() ? null : children.get(0);
  }

  /** The first child element with this namespace (any when null) and local name, or null. */
  Element child(String namespaceURI, String localName) {
    for (Entry child : getChildren()) {
      if (localName.equals(child.getLocalName())
          && (namespaceURI == null || namespaceURI.equals(child.getNamespaceURI()))) {
        return child.element;
      }
    }
    return null;
  }
}
