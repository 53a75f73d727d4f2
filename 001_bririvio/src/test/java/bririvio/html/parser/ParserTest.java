/*
 * Parses an HTML fragment in which a closing div arrives while a p inside it is still open, and
 * checks the tree that results: two top-level nodes, the p nested in the div, and br as a
 * childless leaf.
 */
package bririvio.html.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

import bririvio.html.elements.Node;
import bririvio.html.elements.TagNode;

public class ParserTest
{
	@Test
	public void closingTagAlsoClosesTheUnclosedTagInside() throws Exception
	{
		Parser parser = new Parser( "<div><p>a<br/></div><i>b</i>".getBytes() );
		parser.parse();

		Vector<Node> top = parser.getParsedList();
		// The closing div also ends the open p, so only the div and the i after it are at the top
		// level.
		assertEquals( 2, top.size() );
		assertEquals( "i", ( (TagNode) top.get( 1 ) ).getTagName() );
		Node p = top.get( 0 ).getSubNodes().get( 0 );
		assertEquals( "p", ( (TagNode) p ).getTagName() );
		// the self-closed br stays a leaf under p
		Node br = p.getSubNodes().get( 1 );
		assertEquals( "br", ( (TagNode) br ).getTagName() );
		assertNull( br.getSubNodes() );
	}
}
