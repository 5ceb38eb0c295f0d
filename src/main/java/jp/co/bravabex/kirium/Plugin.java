/*
 * Loads a plugin description from an XML file whose root element is kirium, reading name, a
 * language-specific name, url, img and target from its child elements. A wrong root, a missing
 * name, url or img, or any other parse failure surfaces as IOException. target falls back to _body
 * unless it is _blank.
 */
package jp.co.bravabex.kirium;

import java.io.File;
import java.io.IOException;

import jp.co.bravabex.util.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Kirium plugin information.
 */
public final class Plugin {
  private static final String KIRIUM = "kirium";

  private static final String NAME = "name";
  /**
   * Element name made of name- and Kirium.LANG_CODE; when present it wins over plain name,
   * whatever order the two appear in.
   */
  private static final String LOCAL_NAME = NAME + "-" + Kirium.LANG_CODE;
  private static final String URL = "url";
  private static final String IMG = "img";
  private static final String TARGET = "target";

  private String name = null;
  private String url = null;
  private String img = null;
  private String target = "_body";

  public Plugin(File file) throws IOException {
    try {
      String filename = file.getAbsolutePath();
      XMLDocument xml = new XMLDocument();
      Document document = xml.read(file);
      if (document == null) {
        throw new IOException("Failed to load file(" + filename + ")");
      }
      // getFirstChild returns the document's first node, so a comment or other node ahead of the
      // root element fails the name check below.
      Node rootNode = document.getFirstChild();

      String name = rootNode.getNodeName();
      if (!name.equals(KIRIUM)) {
        throw new IOException("Not plugin");
      }
      NodeList nodeList = rootNode.getChildNodes();
      for (int i = 0; i < nodeList.getLength(); i++) {
        Node node = nodeList.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          String nodeName = node.getNodeName();
          if (nodeName.equals(NAME)) {
            if (this.name == null) {
              this.name = xml.getValue(node);
            }
          } else if (nodeName.equals(LOCAL_NAME)) {
            this.name = xml.getValue(node);
          } else if (nodeName.equals(URL)) {
            url = xml.getValue(node);
          } else if (nodeName.equals(IMG)) {
            // The prefix is added here, so icon.png becomes plugin/icon.png; as a result, the
            // emptiness check on img below fails only when no img element exists.
            img = "plugin/" + xml.getValue(node);
          } else if (nodeName.equals(TARGET)) {
            target = xml.getValue(node);
          }
        }
      }

      if (this.name == null || this.name.length() == 0) {
        throw new IOException("name not defined (" + filename + ")");
      }
      if (url == null || url.length() == 0) {
        throw new IOException("url not defined (" + filename + ")");
      }
      if (img == null || img.length() == 0) {
        throw new IOException("img not defined (" + filename + ")");
      }
      if (!"_body".equals(target) && !"_blank".equals(target)) {
        target = "_body";
      }
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }

  public final String getName() {
    return name;
  }

  public final String getURL() {
    return url;
  }

  public final String getImg() {
    return img;
  }

  public final String getTarget() {
    return target;
  }
}
