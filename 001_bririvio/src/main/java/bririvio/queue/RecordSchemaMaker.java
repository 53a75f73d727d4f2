/*
 * Produces the "TITLE:TYPE:LENGTH" lines that Record's constructor consumes. The lines can come
 * from XML made by RecordSchema, from plain text, from a file, or from Field objects. parse picks
 * the XML or the text path by looking for an XML declaration, and getSchema reads a file and hands
 * its text to parse. Both parsers return null instead of an empty list, and on any error.
 */
package bririvio.queue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import bririvio.db.element.DataType;
import bririvio.db.element.Field;
import bririvio.template.InnerMsg;
import bririvio.util.Filex;
import bririvio.util.Util;

public class RecordSchemaMaker  extends InnerMsg{

	public static ArrayList<String> parseXml(String xml){
		if(xml == null) return null;
		// The string is turned into bytes with the platform default charset before parsing.
		return parseXml(new ByteArrayInputStream(xml.getBytes()));
	}

	public static ArrayList<String> parseXml(InputStream is){
		ArrayList<String> record_schema = new ArrayList<String>();
		try{
			SAXBuilder builder = new SAXBuilder();
			// do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(is);
			Element root = doc.getRootElement();
			// Only the direct children of "record-schema" count, and their element names are not
			// checked.
			List<Element> list = root.getChild("record-schema").getChildren();
			for(int i=0 ; i < list.size() ; i++){ //Field element
				Element e = list.get(i);
				// Attributes are joined in name, type, length order so the line matches Record's
				// layout. A missing attribute becomes the text "null".
				record_schema.add(e.getAttributeValue("name")+":"+e.getAttributeValue("type")+":"+e.getAttributeValue("length"));
			}
			if(record_schema.size() < 1){
				return null;
			}
				return record_schema;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public static String encode(Document doc){
		try{
			XMLOutputter outter = new XMLOutputter();
			Format format = Format.getPrettyFormat();
			outter.setFormat(format);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			outter.output(doc, baos);

			// XMLOutputter writes UTF-8 by default, so the bytes are decoded the same way.
			return baos.toString("UTF-8");
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public static ArrayList<String> parse(String schema_string){
		// Text counts as XML only if it contains "<?xml" somewhere. Output from encode carries
		// that declaration, which is how RecordSchema.main takes this path.
		if(schema_string.indexOf("<?xml") >= 0)
			return parseXml(schema_string);
		else return parsePlainText(schema_string);
	}
	public static ArrayList<String> parsePlainText(String schema){
		ArrayList<String> list = new ArrayList<String>();
		String arrs[] = Util.explode(schema.replaceAll("\r\n","\n"),"\n");
		for(int i=0; i < arrs.length; i++){
			// Everything from the first "#" on a line is treated as a comment, and lines left
			// empty after trimming are skipped.
			if(arrs[i].indexOf("#") >= 0) arrs[i] = arrs[i].substring(0,arrs[i].indexOf("#"));
			arrs[i] = arrs[i].trim();
			if(arrs[i].length() < 1 ) continue;

			// split drops trailing empty parts, so "A1:CHAR:" has two parts and the whole schema
			// is rejected with null. Spaces around the colons are kept here and trimmed later by
			// Record.
			if(arrs[i].split(":").length != 3) {
				Util.llog("wrong RecordSchema line={}. valid format is FIELD : TYPE : LENGTH", arrs[i]);
				return null;
			}
			list.add(arrs[i]);
		}
		
		if(list.size() <1 ) return null;

		return list; 
	}
	public static ArrayList<String> getSchema(String filename) {
		String text = Filex.getText(filename);
		if(text == null) {
			Util.llog("can't read file=[{}]", filename);
			return null;
		}

		return parse(text);
	}
	
	public static ArrayList<String> getSchemaForRecord(ArrayList<Field> fields_info) { 
		ArrayList<String> array_list = new ArrayList<String>();

		for(int i=0; i < fields_info.size(); i++)  {
			Field field = fields_info.get(i);
			// The type text comes from DataType.toString and must be a name Record recognises.
			array_list.add(""+field.mTitle+":"+DataType.toString(field.mType)+":"+field.mLen);  
		}
		
		return array_list; 
	} 
	
	public static void main(String args[]) {
		RecordSchemaMaker maker = new RecordSchemaMaker();
		ArrayList<String> list = maker.getSchema("C:/program/eclipse-kepler/ws/bririvio2.0/sample/record.text.plain.schema");
		for(int i = 0; i <  list.size(); i++) {
			Util.llog(list.get(i));
		}
	}
}
