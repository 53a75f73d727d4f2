/*
 * Checks the order of nodes that Lexer gives for a small page: a tag, text, a closing tag, a
 * comment, a script and trailing text, then null.
 */
package bririvio.html.lexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bririvio.html.elements.CommentNode;
import bririvio.html.elements.Node;
import bririvio.html.elements.ScriptValueNode;
import bririvio.html.elements.TagNode;
import bririvio.html.elements.TextNode;

public class LexerTest
{
	@Test
	public void givesTagCommentScriptAndTextInOrder() throws Exception
	{
		Lexer lexer = new Lexer( "<a href=\"x>y\">A&amp;B</a> <!--abc--><script>if (a<b) go();</script>end".getBytes() );

		TagNode a = (TagNode) lexer.getNextToken();
		assertEquals( "a", a.getTagName() );
		// The '>' inside the quoted href does not end the tag, so the raw text keeps it.
		assertEquals( "<a href=\"x>y\">", a.toString() );
		assertEquals( "A&B", ( (TextNode) lexer.getNextToken() ).getParsedText() );
		// The single space before the comment is white space only, so the lexer skips it and the
		// comment comes next.
		assertTrue( ( (TagNode) lexer.getNextToken() ).isClosedTag() );
		assertEquals( "abc", ( (CommentNode) lexer.getNextToken() ).getCommentString() );
		TagNode script = (TagNode) lexer.getNextToken();
		assertEquals( "script", script.getTagName() );
		Node body = lexer.getNextToken();
		assertTrue( body instanceof ScriptValueNode );
		// The '<' in "a<b" stays in the body because only "</script" ends it.
		assertEquals( "if (a<b) go();", body.toString() );
		// The body is expected to be the first child of the script tag.
		assertSame( body, script.getSubNodes().get( 0 ) );
		assertEquals( "script", ( (TagNode) lexer.getNextToken() ).getTagName() );
		assertEquals( "end", ( (TextNode) lexer.getNextToken() ).getParsedText() );
		assertNull( lexer.getNextToken() );
	}
}
