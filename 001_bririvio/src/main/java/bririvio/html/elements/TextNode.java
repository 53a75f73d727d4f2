package bririvio.html.elements;

import bririvio.html.page.Page;

/**
 * The text between tags, read up to the next '<'.
 */
public class TextNode extends Node
{
	public TextNode( Page page )
	{
		this.page = page;
	}

	public void parse()
	{
		StringBuffer sb = new StringBuffer();
		// The '<' is left unread for the next TagNode.
		while( page.getCurrentChar() != '<' && page.getCurrentChar() != (char) Page.EOF )
		{
			sb.append( page.getNextChar() );
		}
		this.parsedToken = sb.toString();
	}

	/** The text with the common character entities replaced by their characters. */
	public String getParsedText()
	{
		// "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;", not "<".
		return parsedToken.replace( "&nbsp;", " " ).replace( "&lt;", "<" ).replace( "&gt;", ">" )
				.replace( "&quot;", "\"" ).replace( "&amp;", "&" );
	}
}
