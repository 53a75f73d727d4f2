package bririvio.html.lexer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import bririvio.html.elements.CommentNode;
import bririvio.html.elements.Node;
import bririvio.html.elements.ScriptValueNode;
import bririvio.html.elements.TagNode;
import bririvio.html.elements.TextNode;
import bririvio.html.page.Page;

/**
 * Cuts a Page into nodes, one per getNextToken() call: "<!" gives a CommentNode, '<' a TagNode,
 * the body of a script or style tag a ScriptValueNode (added under that tag, as the parser adds
 * only tags and text), other text a TextNode. Text of white space only is skipped.
 */
public class Lexer
{
	private Page page;

	// the open script or style tag whose body comes next
	private TagNode scriptTag = null;

	public Lexer( byte[] ab ) throws IOException
	{
		this( new Page( ab ) );
	}

	public Lexer( File file ) throws IOException
	{
		// Page decodes the bytes with the platform charset.
		this( Files.readAllBytes( file.toPath() ) );
	}

	public Lexer( Page page )
	{
		this.page = page;
	}

	/** @return the next node, or null at the end of the page */
	public Node getNextToken()
	{
		while( page.getCurrentChar() != (char) Page.EOF )
		{
			Node node;
			char ch = page.getCurrentChar();
			// Checked first, so a '<' inside a script body is read as body text, not as a tag.
			if( scriptTag != null )
			{
				node = new ScriptValueNode( page, scriptTag.getTagName() );
			}
			else if( ch == '<' && page.getChar( page.getCursor() + 1 ) == '!' )
			{
				node = new CommentNode( page );
			}
			else if( ch == '<' )
			{
				node = new TagNode( page );
			}
			else
			{
				node = new TextNode( page );
			}
			node.parse();

			if( node instanceof ScriptValueNode )
			{
				TagNode tag = scriptTag;
				// Cleared even for an empty body, so "<script></script>" moves straight on to the
				// closing tag.
				scriptTag = null;
				if( node.toString().length() == 0 ) continue;
				// The only place the lexer links nodes: the body hangs under its script or style
				// tag.
				node.setParentNode( tag );
				return node;
			}
			// White-space-only text is dropped and the loop reads on instead of returning.
			if( node instanceof TextNode && node.toString().trim().length() == 0 ) continue;
			// A closing or self-closed "script" tag does not start body mode.
			if( node instanceof TagNode && isScriptTag( (TagNode) node ) ) scriptTag = (TagNode) node;
			return node;
		}
		// Also null when the page ends after skipped white space.
		return null;
	}

	private boolean isScriptTag( TagNode tag )
	{
		return !tag.isClosedTag() && !tag.isEndClosed()
				&& ( tag.getTagName().equalsIgnoreCase( "script" ) || tag.getTagName().equalsIgnoreCase( "style" ) );
	}
}
