package priralio.mmsmo.api;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import bririvio.net.mime.Part;

/**
 * One part of a received MM7 request, with its sub-parts.
 */
public class Attachement
{
	Part mPart = null;
	byte[] mStream = null;
	List<Attachement> mChilds = new ArrayList<Attachement>();

	public Attachement(Part part, byte[] stream)
	{
		mPart = part;
		mStream = stream;
		// Children share the whole request stream; part offsets index into it.
		for (Part child : part.getChilds())
		{
			mChilds.add(new Attachement(child, stream));
		}
	}

	/**
	 * A header field, or a parameter of one written as "field-param", e.g. "Content-Type-name".
	 */
	public String getAttribute(String key)
	{
		String value = mPart.getHeader().getAttribute(key);
		// The key is split at the last '-', so "Content-Type-name" gives field "Content-Type" and
		// parameter "name". This is tried only when no header has the full key.
		int pos = key.lastIndexOf('-');
		if (value == null && pos > 0)
		{
			value = mPart.getHeader().getAttribute(key.substring(0, pos), key.substring(pos + 1));
		}
		return value;
	}

	/**
	 * The body of the part, without the line break that ends it before the next boundary.
	 */
	public ByteArrayOutputStream getData()
	{
		int offset = mPart.getDataOffsetInStream();
		// Clamped to the stream. For example, offset 100, size 50 in a 120-byte stream gives 20.
		int size = Math.max(0, Math.min(mPart.getDataSize(), mStream.length - offset));
		if (size >= 2 && mStream[offset + size - 2] == '\r' && mStream[offset + size - 1] == '\n')
		{
			size -= 2;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(mStream, offset, size);
		return out;
	}

	public List<Attachement> getChilds()
	{
		return mChilds;
	}

	public String toString()
	{
		return mPart.toString();
	}
}
