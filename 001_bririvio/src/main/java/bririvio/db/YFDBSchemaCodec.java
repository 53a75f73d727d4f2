package bririvio.db;

import java.io.InputStream;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

import bririvio.queue.RecordSchemaMaker;

/** Writes a YFDBSchema as XML for the YFDB file header and reads it back. */
public class YFDBSchemaCodec {

	public String encode(YFDBSchema schema) {
		return RecordSchemaMaker.encode(schema.getDocument());
	}

	/** The schema in the stream, or null when it does not parse. */
	public YFDBSchema decode(InputStream is) {
		try {
			SAXBuilder builder = new SAXBuilder();
			// do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Any parse or I/O error lands in the catch below.
			Document doc = builder.build(is);
			YFDBSchema schema = new YFDBSchema();
			schema.doc = doc;
			// root is taken from this same document, so both fields describe one tree.
			schema.root = doc.getRootElement();
			return schema;
		} catch (Exception e) {
			// Callers get null for every failure and cannot tell malformed XML from a read error.
			return null;
		}
	}
}
