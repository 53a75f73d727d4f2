package bririvio.html.elements;

import bririvio.html.page.Page;

/**
 * The body of a script or style tag, read as it stands up to the tag's closing "</name".
 */
public class ScriptValueNode extends Node
{
	private String tagName;

	public ScriptValueNode( Page page, String tagName )
	{
		this.page = page;
		this.tagName = tagName;
	}

	public void parse()
	{
		StringBuffer sb = new StringBuffer();
		// With no closing tag the body runs to the end of the page.
		while( page.getCurrentChar() != (char) Page.EOF && !isAtEndTag() )
		{
			sb.append( page.getNextChar() );
		}
		this.parsedToken = sb.toString();
	}

	private boolean isAtEndTag()
	{
		int cursor = page.getCursor();
		// Only the name's characters are compared after "</"; what follows them is not checked.
		if( page.getChar( cursor ) != '<' || page.getChar( cursor + 1 ) != '/' ) return false;
		for( int i = 0; i < tagName.length(); i++ )
		{
			// The match ignores case, so "</SCRIPT" ends a "script" body.
			if( Character.toLowerCase( page.getChar( cursor + 2 + i ) ) != Character.toLowerCase( tagName.charAt( i ) ) ) return false;
		}
		return true;
	}
}
