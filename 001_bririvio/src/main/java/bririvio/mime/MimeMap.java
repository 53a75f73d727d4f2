/*
 * Loads extension-to-MIME-type mappings from an XML document of mime-mapping elements into two
 * static tables, and answers lookups in both directions. The class initializer fills the tables
 * from a bundled classpath resource. reloadFromFile or reload replace the contents later. Every
 * getter reads whatever the tables currently hold and returns "unknown" when its lookup throws.
 * Both tables are shared static state, so a reload changes the results for all callers.
 */
package bririvio.mime;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import bririvio.util.Filex;
import bririvio.util.Util;

// This class is for getting mime type
public class MimeMap {

    static String defaultMimeMappingFile = "/bririvio/repository/mime-mapping.xml";
    /**
     * Keyed by the extension text exactly as trimmed from the file, while the lookups lower-case
     * their argument, so only lowercase keys in the file can be found.
     */
    static Hashtable<String, Mime> mHtExtensionMimeType = new Hashtable<String, Mime>();
    /**
     * Keyed by the whole mime-type text. When several extensions share one type, the last entry in
     * the file wins, because put replaces the earlier value.
     */
    static Hashtable<String, String> mHtMimeTypeExtension = new Hashtable<String, String>();
    /**
     * Set only when a load fails and never cleared by a successful load, so it may describe an
     * earlier failure.
     */
    static String lastErrorMessageWhileLoad = null;

    static {
        reload(MimeMap.class.getResourceAsStream(defaultMimeMappingFile));
    }

    public static String lastErrorMessageWhileLoad() {
        return lastErrorMessageWhileLoad;
    }

    public static int reloadFromFile(String mime_file) {
        try {
            // When Filex.isFile rejects the path, the bundled resource is loaded instead, and the
            // return value reports the result of that load.
            if(Filex.isFile(mime_file)) {
                return reload(new FileInputStream(new File(mime_file)));
            } else {
                return reload(MimeMap.class.getResourceAsStream(defaultMimeMappingFile));
            }
        } catch(Exception e) {
            lastErrorMessageWhileLoad = e.toString();
        }
        return -1;
    }

    static int reload(InputStream is) {
        try {
            SAXBuilder builder = new SAXBuilder();
            // external entities and DTDs are not loaded
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = builder.build(is);
            Element root = doc.getRootElement();

            // The tables are cleared only after build has parsed the whole document, so a parse
            // failure leaves the previous mappings in place.
            mHtExtensionMimeType.clear();
            mHtMimeTypeExtension.clear();

            Mime mime = null;
            String extension = null;
            String media_type = null;
            String media_subtype = null;
            String media_info = null;

            Element e;
            List<Element> list = root.getChildren("mime-mapping");
            for(int i=0; i<list.size(); i++) {
                e = list.get(i);
                extension = e.getChildTextTrim("extension");
                media_info = e.getChildTextTrim("mime-type");

                // Entries missing either child element are skipped without any message.
                if(extension == null || media_info == null) continue;

                // Example: text/plain gives type text and subtype plain. If the split yields no
                // first element the entry is skipped, and with no second element the subtype
                // becomes empty.
                String[] arrs = Util.explode(media_info, "/");
                try {
                    media_type = arrs[0].trim();
                } catch(Exception e2) {
                    continue;
                }
                try {
                    media_subtype = arrs[1].trim();
                } catch(Exception e2) {
                    media_subtype = "";
                }

                mime = new Mime(media_type, media_subtype);
                mHtExtensionMimeType.put(extension, mime);
                mHtMimeTypeExtension.put(media_info, extension);
            }

            // Returns 0 on success and -1 on any failure, with the message kept in
            // lastErrorMessageWhileLoad.
            return 0;
        } catch(Exception e) {
            lastErrorMessageWhileLoad = e.toString();
        }
        return -1;
    }

    public static String getMimeTypeWithExtension(String extension) {
        try {
            // A null argument and an unmapped extension both end in a NullPointerException, which
            // the catch turns into unknown.
            return mHtExtensionMimeType.get(extension.toLowerCase()).toString();
        } catch(Exception e) {
            return "unknown";
        }
    }

    public static String getTypeWithExtension(String extension) {
        try {
            return mHtExtensionMimeType.get(extension.toLowerCase()).getType();
        } catch(Exception e) {
            return "unknown";
        }
    }

    public static String getSubtypeWithExtension(String extension) {
        try {
            return mHtExtensionMimeType.get(extension.toLowerCase()).getSubtype();
        } catch(Exception e) {
            return "unknown";
        }
    }

    public static String getExtensionWithMimeType(String mime_type) {
        try {
            // Only a null argument reaches the catch. An unmapped type makes Hashtable.get return
            // null, and that null is passed back as is.
            return mHtMimeTypeExtension.get(mime_type.toLowerCase());
        } catch(Exception e) {
            return "unknown";
        }
    }

    /**
     * Splits the given string directly without consulting the tables: getType of video returns
     * video, while getSubType of video has no index 1 and returns unknown.
     */
    public static String getType(String mime_type) {
        try {
            return mime_type.split("/")[0];
        } catch(Exception e) {
            return "unknown";
        }
    }
    public static String getSubType(String mime_type) {
        try {
            return mime_type.split("/")[1];
        } catch(Exception e) {
            return "unknown";
        }
    }

    public static void main(String[] args) {
        Util.llog(getExtensionWithMimeType("video/x-ms-asf"));

        Util.llog(getTypeWithExtension("xml"));
        Util.llog(getSubtypeWithExtension("html"));

        Util.llog(getSubtypeWithExtension("txt"));
        Util.llog(getType("text/plain"));
        Util.llog(getType("video"));
        Util.llog(getSubType("text/plain"));
        Util.llog(getSubType("video"));
        Util.llog(getMimeTypeWithExtension("jpg"));
        Util.llog(getMimeTypeWithExtension("jpeg"));
        Util.llog(getMimeTypeWithExtension("asf"));
        Util.llog(getMimeTypeWithExtension("htm"));
    }

}
