/*
 * Presents an XML tree as IConfiguration nodes. The public constructor parses a file and keeps its
 * root element. getChilds wraps matching child elements in new instances, and getAttributes copies
 * the current element's attributes into a map.
 */
package jp.co.telranex.util.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XMLファイルの設定（DOM）
 */
public class DOMConfiguration implements IConfiguration {
  Element elem;

  /**
   * @param file XMLファイル。ルート要素を保持する
   */
  public DOMConfiguration(String file) throws Exception {
    this(DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File(file)).getDocumentElement());
  }

  /**
   * Package-private so that getChilds can wrap each child element without parsing again.
   */
  DOMConfiguration(Element elem) {
    this.elem = elem;
  }

  /**
   * Scans only direct children and skips text and comment nodes; matching is by exact node name,
   * and a name with no match yields an empty iterator.
   */
  public Iterator<IConfiguration> getChilds(String name) {
    List<IConfiguration> list = new ArrayList<IConfiguration>();
    NodeList nodes = elem.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node instanceof Element && node.getNodeName().equals(name)) {
        list.add(new DOMConfiguration((Element) node));
      }
    }
    return list.iterator();
  }

  public Map<String, String> getAttributes() {
    // Builds a new map on each call, so changing it does not change the DOM.
    Map<String, String> map = new HashMap<String, String>();
    NamedNodeMap attrs = elem.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Node attr = attrs.item(i);
      map.put(attr.getNodeName(), attr.getNodeValue());
    }
    return map;
  }
}
