/*
 * Tells the parser which nodes to leave out of the node tree.
 */
package bririvio.html.parser;

import bririvio.html.elements.Node;

public interface IParsingFilter {

	public boolean isFiltered(Node node) ;
}
