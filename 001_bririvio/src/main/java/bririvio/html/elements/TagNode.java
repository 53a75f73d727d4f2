package bririvio.html.elements;

import bririvio.html.page.Page;

/**
 * A tag from '<' to '>': "<name attr=value ...>", a closing "</name>" or a self-closed
 * "<name/>" ("<?xml ...?>" counts as self-closed). A '>' inside a quoted value does not end it.
 */
public class TagNode extends Node
{
	private String tagName = "";
	private boolean closedTag = false;
	private boolean endClosed = false;

	public TagNode( Page page )
	{
		this.page = page;
	}

	public void parse()
	{
		char ch = 0;
		char prev = 0;
		StringBuffer sbx = new StringBuffer();
		StringBuffer sbName = new StringBuffer();
		boolean inName = true;
		boolean sqActive = false;
		boolean dqActive = false;

		// the leading '<'
		sbx.append( page.getNextChar() );
		// A '/' right after '<' marks a closing tag and is kept out of the name.
		if( page.getCurrentChar() == '/' )
		{
			closedTag = true;
			sbx.append( page.getNextChar() );
		}

		// An unterminated tag runs to the end of the page, with endClosed left false.
		while( (ch = page.getNextChar()) != (char) Page.EOF )
		{
			sbx.append( ch );
			// A quote of the other kind inside a quoted value is literal, as in title='say "hi"'.
			if( ch == '\'' && !dqActive ) sqActive = !sqActive;
			else if( ch == '\"' && !sqActive ) dqActive = !dqActive;
			else if( ch == '>' && !sqActive && !dqActive )
			{
				// prev skips white space, so "<br />" and "<?xml ... ?>" both count as
				// self-closed.
				endClosed = ( prev == '/' || prev == '?' );
				break;
			}

			// The name ends at the first white space or '/': "<br/>" gives "br", and "<a href=x>"
			// gives "a".
			if( inName && ( Character.isWhitespace( ch ) || ch == '/' ) ) inName = false;
			if( inName ) sbName.append( ch );
			if( !Character.isWhitespace( ch ) ) prev = ch;
		}

		this.tagName = sbName.toString();
		this.parsedToken = sbx.toString();
	}

	/** true for a closing tag such as "</div>" */
	public boolean isClosedTag()
	{
		return closedTag;
	}

	/** true for a tag that closes itself, such as "<br/>" */
	public boolean isEndClosed()
	{
		return endClosed;
	}

	public String getTagName()
	{
		return tagName;
	}
}
