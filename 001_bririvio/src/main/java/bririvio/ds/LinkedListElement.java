/*
 * A node of a doubly linked list that holds one value plus links to the next and previous nodes.
 * Both links are null until set through the setters.
 */
package bririvio.ds;

public class LinkedListElement<TYPE> 
{
	// object of TYPE
	TYPE data;
	
	// point to next LinkedListElement
	LinkedListElement<TYPE> pnext;
	
	// point to previous LinkedListElement
	LinkedListElement<TYPE> pprev;
	
	public LinkedListElement(TYPE d)
	{
		pnext = null;
		pprev = null;
		data = d;
	}
	
	public TYPE getData() {
		return data;
	}

	public void setData(TYPE data) {
		this.data = data;
	}

	public LinkedListElement<TYPE> getPnext() {
		return pnext;
	}


	public void setPnext(LinkedListElement<TYPE> pnext) {
		this.pnext = pnext;
	}

	public LinkedListElement<TYPE> getPprev() {
		return pprev;
	}

	public void setPprev(LinkedListElement<TYPE> pprev) {
		this.pprev = pprev;
	}


	/**
	 * Prints the neighbours' data around its own, with null at a list end; the last node shows as
	 * (a b null).
	 */
	public String toString()
	{
		return String.format("(%s %s %s)",
				 this.pprev == null? null: this.pprev.getData(),
				 this.data, 
				 this.pnext == null? null: this.pnext.getData());
	}
}
