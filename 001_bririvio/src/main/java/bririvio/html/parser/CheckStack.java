package bririvio.html.parser;

import java.util.ArrayDeque;

import bririvio.html.elements.Node;
import bririvio.html.elements.TagNode;

/**
 * The open tags while parsing; the top one is the parent of the nodes that follow.
 */
class CheckStack
{
	private ArrayDeque<TagNode> stack = new ArrayDeque<TagNode>();

	void push( TagNode tag )
	{
		stack.push( tag );
	}

	/** @return the open tag on top, or null when none is open */
	Node peek()
	{
		return stack.peek();
	}

	/**
	 * Pops the open tags down to and including the one the closing tag names, so tags left open
	 * inside it are closed too. A closing tag that matches no open tag changes nothing.
	 */
	void checkNode2( TagNode closing )
	{
		// ArrayDeque iterates from the top, so the innermost open tag of that name is the one
		// closed.
		for( TagNode tag : stack )
		{
			if( tag.getTagName().equalsIgnoreCase( closing.getTagName() ) )
			{
				while( stack.pop() != tag );
				// Returning right after the pops keeps the iterator off the changed deque, which
				// would throw ConcurrentModificationException.
				return;
			}
		}
	}

	/** Prints the tags still open, innermost first. */
	void display()
	{
		for( TagNode tag : stack )
		{
			System.out.println( tag );
		}
	}
}
