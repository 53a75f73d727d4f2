/*
 * Key names used in the per-file JSON header maps shared by the encoder, the decoder and the file
 * list maker; OFFSET is filled in by the decoder.
 */
package bririvio.net.packet;

public class YPacketFileField {
	public static String FILEPATH = "filepath";
	public static String NAME = "name";
	public static String LENGTH = "length";
	public static String TYPE = "type";
	public static String ENCODING = "encoding";
	public static String ID = "id";
	
	public static String OFFSET = "offset";
	
	
}
