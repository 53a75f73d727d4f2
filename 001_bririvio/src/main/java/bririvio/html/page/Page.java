package bririvio.html.page;

/**
 * The characters of an HTML document and the read cursor the lexer and the nodes share.
 * Reads outside the text give (char) EOF instead of throwing.
 */
public class Page
{
	public static final int EOF = -1;

	private char[] chars;
	private int cursor = 0;

	public Page( byte[] ab )
	{
		// The bytes are decoded with the platform charset.
		this.chars = new String( ab ).toCharArray();
	}

	/** The character at the cursor; the cursor then moves past it. */
	public char getNextChar()
	{
		char ch = getChar( cursor );
		// At the end the cursor stays put, so repeated reads keep giving EOF.
		if( ch != (char) EOF ) cursor++;
		return ch;
	}

	public char getCurrentChar()
	{
		return getChar( cursor );
	}

	public char getChar( int index )
	{
		if( index < 0 || index >= chars.length ) return (char) EOF;
		return chars[index];
	}

	public int getCursor()
	{
		return cursor;
	}
}
