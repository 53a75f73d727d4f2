package bririvio.db.element;

/**
 * Describes one column. mType holds a DataType TYPE_* code, and 0 means the type is not set, since
 * the codes start at 1.
 */
public class Field {

	// a title of the field
	public String mTitle = "";
	
	// a DataType of the field 
	public int mType = 0;
	
	// a length of the field
	public int mLen = 0;
	
	// whether the field is cached or not.
	public boolean mIsCache = false;
	
	
	
	public Field(  )
	{
		
	}
	
	/**
	 * Prints the type as its number. DataType.int2str gives the name.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder()
		.append( "Title=[" ).append( mTitle ).append("] ")
		.append( "Type=[" ).append( mType ).append("] ")
		.append( "Length=[" ).append( mLen ).append("] ")
		.append( "Cache=[" ).append( mIsCache ).append("]");

		return sb.toString();
	}
}
