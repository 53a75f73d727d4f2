package bririvio.db;

import org.jdom.Document;
import org.jdom.Element;

/**
<yfdb version="1.0">
  <record-schema>
    <field name="field-name" length="30" type="varchar"/>
    <field name="log-fct" length="5" type="varchar"/>
    <field name="time" length="7" type="varchar"/>
    <field name="site-id" length="4" type="varchar"/>
    <field name="server-id" length="4" type="varchar"/>
    <field name="agent-id" length="4" type="varchar"/>
    <field name="agent-serial" length="4" type="varchar"/>
    <field name="trace-id" length="14" type="varchar"/>
    <field name="group-id" length="4" type="varchar"/>
    <field name="service-id" length="5" type="varchar"/>
    <field name="version" length="3" type="varchar"/>
    <field name="event-id" length="5" type="varchar"/>
    <field name="watcher-id" length="4" type="varchar"/>
    <field name="context-len" length="5" type="varchar"/>
    <field name="context" length="512" type="varchar"/>
  </record-schema>
  <unique-indexes>
    <index name="field-name"/>
  </unique-indexes>
  <property>
    <minimum-count value="10000"/>
    <enlarge-count value="100"/>
  </property>
  <status>
    <file-size value="1234"/>
    <record-length value="1"/>
    <path value="1"/>
    <empty-count value="117"/>
    <data-count value="152"/>
  </status>
</yfdb>
 *
 */
public class YFDBSchema {
  Document doc = null;
  /**
   * All four sections exist from construction, so the getChild lookups in the add methods find
   * their parent.
   */
  Element root = new Element("yfdb");

  public YFDBSchema() {
    root.setAttribute("version", "1.0");

    root.addContent(new Element("record-schema"));
    root.addContent(new Element("unique-indexes"));
    root.addContent(new Element("property"));
    root.addContent(new Element("status"));

    doc = new Document(root);
  }

  /**
   * Replaces only the field list; indexes, properties and status are kept. The new section is
   * appended after the others, which changes element order.
   */
  public void clearSchema() {
    try {
      root.removeChild("record-schema");
      Element e = new Element("record-schema");
      root.addContent(e);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void addField(String name, int max_len, String data_type) {
    Element e = new Element("field");

    e.setAttribute("name", name);
    e.setAttribute("length", String.valueOf(max_len));
    e.setAttribute("type", data_type);

    root.getChild("record-schema").addContent(e);
  }

  /**
   * More than one index can be added here, but YFDB refuses to load a schema with more than one.
   */
  public void addUniqueIndex(String index_name) {
    Element e = new Element("index");

    e.setAttribute("name", index_name);

    root.getChild("unique-indexes").addContent(e);
  }

  /**
   * Reuses an existing property element of that name, so repeated calls set attributes on one
   * element.
   */
  public void addProperty(String name, String attribute_name, String value) {
    Element e = root.getChild("property").getChild(name);

    if (e == null) {
      e = new Element(name);
      root.getChild("property").addContent(e);
    }

    e.setAttribute(attribute_name, value);
  }

  /**
   * Overwrites the value of an existing status entry instead of adding a duplicate, so repeated
   * header writes do not grow the status section.
   */
  public void addStatus(String name, String value) {
    Element e = root.getChild("status").getChild(name);

    if (e == null) {
      e = new Element(name);
      root.getChild("status").addContent(e);
    }

    e.setAttribute("value", value);
  }

  public Element getRoot() {
    return root;
  }

  public Document getDocument() {
    return doc;
  }

  public static void main(String[] args) {
    YFDBSchema schema = new YFDBSchema();

    schema.addField("SN", 40, "varchar");
    schema.addField("TXT_TP", 100, "varchar");
    schema.addUniqueIndex("SN");
    schema.addProperty("initial-size", "value", "134561");
    schema.addStatus("record-count", "3000");
    schema.addStatus("empty-size", "1111");
  }
}
