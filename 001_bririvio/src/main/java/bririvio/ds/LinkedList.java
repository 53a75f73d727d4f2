package bririvio.ds;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import bririvio.util.Util;

/**
 * A doubly linked list in insertion order. mHt maps each data value to its node, so the values
 * must be unique and usable as Hashtable keys, which means never null.
 */
public class LinkedList<TYPE> 
{
	//	root node
	LinkedListElement<TYPE> mRoot;
	
	//	the last node
	LinkedListElement<TYPE> mLast;
	
	//	hashtable for find easily
	Hashtable<TYPE, LinkedListElement<TYPE>> mHt;
	
	public LinkedList()
	{
		mRoot = null;
		mLast = null;
		
		mHt = new Hashtable<TYPE, LinkedListElement<TYPE>>();
	}
	
	/**
	 * the number of element
	 * @return the number of element
	 */
	public int count()
	{
		// The count comes from the hashtable, so it stays right only while every node in the chain
		// has exactly one entry in it.
		return mHt.size();
	}

	/**
	 * add the data into the list
	 * @param data data to be added into the list
	 */
	public void add(TYPE data) 
	{
		// The node is built outside the lock. If the data is already present the node is simply
		// dropped.
		LinkedListElement<TYPE> element = new LinkedListElement<TYPE>(data);
		
		synchronized(this)
		{
			// Duplicates are refused so that one key never points at two nodes.
			if( mHt.containsKey(data) )
			{
				Util.llog("ERROR {} exists");
				return;
			}
			mHt.put(data, element);
			
			if( mLast == null )
			{
				mRoot = element;
				mLast = element;
			}
			else
			{
				element.setPprev(mLast);
				mLast.setPnext(element);
				mLast = element;
			}
		}
		
	}
	
	/**
	 * retrieve the first data 
	 * @return data which is the first element in the list 
	 */
	public TYPE poll()
	{
		LinkedListElement<TYPE> link = null;
		synchronized(this)
		{
			if( mRoot == null )
			{
				return null;
			}
			link = mRoot;
			
			// With a single node, both ends are cleared together so mLast never points at a
			// removed node.
			if( mRoot.equals(mLast) )
			{
				mRoot = null;
				mLast = null;
			}
			else
			{
				// mHt.remove is called with the removed node's own data, so the map and the chain
				// stay in step.
				mRoot = mRoot.getPnext();
				mRoot.setPprev(null);
			}
			mHt.remove(link.getData());
			
			return link.getData();			
		}
	}
	
	/**
	 * Runs in constant time, because the node is found through mHt instead of by walking the list.
	 */
	public void remove(TYPE data)
	{
		synchronized(this)
		{
			LinkedListElement<TYPE> element = mHt.get(data);
			
			if( element == null )
			{
				return;
			}
			
			// The ends are moved first, and then the neighbours are relinked around the node.
			if( mRoot.equals(element) )
			{
				mRoot = mRoot.getPnext();
				if( mRoot != null )
				{
					mRoot.setPprev(null);
				}
			}	
			if( mLast.equals(element) )
			{
				mLast = mLast.getPprev();
			}
			
			LinkedListElement<TYPE> prev = element.getPprev();
			if( prev != null )
			{
				prev.setPnext(element.getPnext());
			}
			
			LinkedListElement<TYPE> next = element.getPnext();
			if( next != null )
			{
				next.setPprev(element.getPprev());
			}
			
			mHt.remove(data);	
		}
	}
	
	/**
	 * list all data in the list 
	 * @return list which contains all data in the list 
	 */
	public List<TYPE> elements()
	{
		// Returns a new list, so changing it does not touch this list.
		synchronized(this)
		{
			List<TYPE> list = new ArrayList<TYPE>();
			
			LinkedListElement<TYPE> ptr = mRoot;
			
			while( ptr != null )
			{
				list.add( ptr.getData() );
				ptr = ptr.getPnext();
			}
			return list;
		}
	}
}
