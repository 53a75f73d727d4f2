/*
 * Builds a JDOM document describing a record schema: a "record" root with version 1.0 that holds a
 * "record-schema" element of field entries and a "property" element of named settings.
 * RecordSchemaMaker.encode turns the document into XML text, and parseXml reads that text back
 * into "name:type:length" lines for Record.
 */
package bririvio.queue;

import org.jdom.Document;
import org.jdom.Element;

import bririvio.util.Util;

public class RecordSchema{
	Document doc;
	Element root = new Element("record");
	public RecordSchema(){
		root.setAttribute("version", "1.0");
		root.addContent(new Element("record-schema"));
		root.addContent(new Element("property"));	
		doc = new Document(root);
	}

	public void clearSchema(){
		try{
			// The rebuilt element is appended after "property", so the child order changes;
			// lookups by name still find it.
			root.removeChild("record-schema");
			Element e=new Element("record-schema");
			root.addContent(e);			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Type names are stored as given. Record later matches them case-insensitively, so "varchar"
	 * works.
	 */
	public void addField(String name, int max_len, String data_type){
		Element e = new Element("field");
		e.setAttribute("name", name);
		e.setAttribute("length", max_len+"");
		e.setAttribute("type", data_type);
		root.getChild("record-schema").addContent(e);
	}
	
	/**
	 * Reuses an existing child with the same name, so repeated calls add or overwrite attributes
	 * on that one element.
	 */
	public void addProperty(String name, String attribute_name, String value) {
		Element e = root.getChild("property").getChild(name);
		if(e == null) {
			e = new Element(name);
			root.getChild("property").addContent(e);}
		e.setAttribute(attribute_name, value);
	}

	public Element getRoot(){
		return root;
	}

	public Document getDocument(){
		return doc;
	}

	public static void main(String[] args) {
		RecordSchema schema = new RecordSchema();
		schema.addField("SN", 40, "varchar");
		schema.addField("TXT_TP", 100, "varchar");

		String xml = RecordSchemaMaker.encode(schema.getDocument());
		Util.llog("{}", xml);

		RecordSchemaMaker.parse(xml);
	}
}
