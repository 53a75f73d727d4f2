/*
 * Holds one node of a MIME message tree: a header, an optional payload described by dataType,
 * stream, offsets and size, and an ordered list of child parts. addPart links children and stamps
 * each with the boundary parameter taken from this part's Content-Type header, which MimeEncoder
 * later writes between them. getAllParts and toStringAllParts walk the tree depth-first, parent
 * before children.
 */
package bririvio.net.mime;

import java.util.ArrayList;

import bririvio.util.Util;

public class Part {

	/**
	 * Resets only the type, children and header; boundary, stream, dataUrl and the offsets keep
	 * their values.
	 */
	public void clear()
	{
		this.dataType = 0;
		this.childs.clear();
		this.header.clear();
	}

	public String getBoundary()
	{
		return boundary;
	}

	public void setBoundary(String boundary)
	{
		this.boundary = boundary;
	}

	public HeaderAbstract getHeader()
	{
		return header;
	}

	public void setHeader(HeaderAbstract header)
	{
		this.header = header;
	}

	/**
	 * Requires a header whose Content-Type carries a boundary parameter; without one the stack
	 * trace is printed, the child is not added and -1 is returned, otherwise 0.
	 */
	public int addPart(Part part) 
	{
		try {
			if (getHeader()==null)
				throw new Exception("header must be set before call addMultipart");

			String boundary = getHeader().getAttribute("Content-Type", "boundary");
			if (boundary == null) 
				throw new Exception("boundary is not set. this part must be multipart and has bouandry");

			part.setBoundary(boundary);

			childs.add(part);
		} catch (Exception ex){
			ex.printStackTrace();
			return -1;
		}
		return 0;
	}

	public ArrayList<Part> getChilds()
	{
		return childs;
	}

	String boundary = null;
	/**
	 * Every new part starts with a HeaderMime, so getHeader is non-null unless setHeader(null) is
	 * called.
	 */
	HeaderAbstract header = new HeaderMime();

	private ArrayList<Part> childs = new ArrayList<Part>();

	/**
	 * A dataType of 0, the default and the value clear() sets, matches none of these; MimeEncoder
	 * then writes no data for the part and relies on its children.
	 */
	public static final int T_BYTEARRAY = 1000;
	public static final int T_FILE = 1001;
	public static final int T_STRING = 1002;

	int dataType = 0;

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public String getDataUrl()
	{
		return dataUrl;
	}

	public void setDataUrl(String dataUrl)
	{
		this.dataUrl = dataUrl;
	}

	public byte[] getStream()
	{
		return stream;
	}

	public void setStream(byte[] stream)
	{
		this.stream = stream;
	}


	public int getDataOffsetInStream()
	{
		return dataOffsetInStream;
	}

	public void setDataOffsetInStream(int dataOffsetInStream)
	{
		this.dataOffsetInStream = dataOffsetInStream;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public int getHeaderOffsetInStream()
	{
		return headerOffsetInStream;
	}

	public void setHeaderOffsetInStream(int headerOffsetInStream)
	{
		this.headerOffsetInStream = headerOffsetInStream;
	}

	/**
	 * Pre-order list: for a root with children A (holding B) and C, the result is root, A, B, C.
	 */
	public ArrayList<Part> getAllParts() 
	{
		ArrayList<Part> parts = new ArrayList<Part>();

		parts.add(this);

		getAllMultipart(parts);

		return parts;
	}

	/**
	 * Appends each child and then, recursively, that child's descendants into the one shared list.
	 */
	void getAllMultipart(ArrayList<Part> inputPart) {
		for(int i=0; i<childs.size(); i++) {
			inputPart.add(childs.get(i));
			childs.get(i).getAllMultipart(inputPart);
		}
	}

	String dataUrl = "";
	byte[] stream = null;
	int headerOffsetInStream = 0;
	int dataOffsetInStream = 0;
	int dataSize = 0;

	@Override
	public String toString()
	{
		String s = "";

		s += "----------header----------" + Util.getLineSeparator();
		s += header.toString();
		s += "----------body info----------" + Util.getLineSeparator();
		s += "dataType \t\t\t\t" + this.dataType + Util.getLineSeparator();
		s += "dataUrl               " + this.dataUrl + Util.getLineSeparator();
		s += "headerOffsetInStream  " + this.headerOffsetInStream + Util.getLineSeparator();
		s += "dataOffsetInStream    " + this.dataOffsetInStream + Util.getLineSeparator();
		s += "dataSize              " + this.dataSize + Util.getLineSeparator();
	
		return s;
	}

	/**
	 * Concatenates this part's dump and every descendant's, in the same pre-order as getAllParts.
	 */
	public String toStringAllParts()
	{
		String s = "";

		s += this.toString();

		for(int i=0; i<childs.size(); i++) 
		{
			s +=  childs.get(i).toStringAllParts();
		}

		return s;
	}
}
