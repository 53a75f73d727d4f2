package bririvio.html.elements;

import java.util.Vector;

import bririvio.html.page.Page;

/**
 * A token read from a Page. parse() consumes its characters from the page and keeps the raw text
 * in parsedToken.
 */
public abstract class Node
{
	protected Page page;
	/**
	 * Empty until parse runs, so toString of an unparsed node gives "".
	 */
	protected String parsedToken = "";

	/**
	 * Stays null until the first child is added, so callers of getSubNodes must check for null.
	 */
	private Vector<Node> v_subNodes = null;

	public abstract void parse();

	/** @return the child nodes, or null when there are none */
	public Vector<Node> getSubNodes()
	{
		return v_subNodes;
	}

	/** Adds this node to the parent's children, which is how the tree is built. */
	public void setParentNode( Node parentNode )
	{
		if( parentNode.v_subNodes == null ) parentNode.v_subNodes = new Vector<Node>();
		// A node added twice appears twice.
		parentNode.v_subNodes.add( this );
	}

	@Override
	public String toString()
	{
		return parsedToken;
	}
}
