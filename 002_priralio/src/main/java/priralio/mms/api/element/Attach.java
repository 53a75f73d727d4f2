package priralio.mms.api.element;

import java.io.File;

import bririvio.util.Filex;

/**
 * One MMS attachment: a file given by its path, or a stream such as the text of a message longer
 * than the body field. The name is what is sent; it starts as the file's base name.
 */
public class Attach
{
	String mFileName = null;
	String mName = "";
	String mType = "";
	byte[] mStream = null;

	public void setAttachFileName(String path)
	{
		mFileName = path;
		// Only the base name is sent, for example "/data/a/img.jpg" gives "img.jpg", in a 20-byte
		// field.
		mName = new File(path).getName();
	}

	public String getAttachFileName()
	{
		return mFileName;
	}

	public String getAttachName()
	{
		return mName;
	}

	public void setAttachName(String name)
	{
		mName = name;
	}

	public void setAttachStream(byte[] stream)
	{
		mStream = stream;
	}

	/**
	 * The set stream, or else the content of the file; null when the file can't be read.
	 */
	public byte[] getAttachStream()
	{
		// A set stream wins over the file. The file is read again on every call.
		if (mStream == null && mFileName != null)
		{
			return Filex.getFile(mFileName);
		}
		return mStream;
	}

	public String getAttachType()
	{
		return mType;
	}

	public void setAttachType(String type)
	{
		mType = type;
	}
}
