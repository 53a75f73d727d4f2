/*
 * Reads one comment from the page until a '>' that follows a '-', or until end of input. sbx
 * collects every consumed character, markup included, into parsedToken, while sb holds the text
 * without the '<!' and dash markers. Quotes toggle flags, and inside them '<', '>' and '-' stay as
 * text.
 */
package bririvio.html.elements;

import bririvio.html.page.Page;

public class CommentTagNode extends Node{
	

	private String commentString;
	
	public CommentTagNode( Page page )
	{
		this.commentString = "";
		this.page = page;
	}
	
	public String getCommentString()
	{
		return this.commentString;
	}
	
	
	public void parse()
	{
		char ch = 0;
		StringBuffer sb = new StringBuffer();
		
		//  all the character for parse
		StringBuffer sbx = new StringBuffer();
		
		boolean sqActive = false;
		boolean dqActive = false;
		
		while( (ch = page.getNextChar()) != (char) Page.EOF )
		{
			sbx.append( ch );
			if( ch == '<' )
			{
				if(sqActive == false && dqActive == false )
				{
					if( page.getCurrentChar() == '!')
					{
						// Skips the '!' and then every '-' after it.
						sbx.append( page.getNextChar() );
						while(page.getCurrentChar() == '-') sbx.append( page.getNextChar() );
					}
					else
					{
						sb.append( ch );
					}
				}
				else
				{
					sb.append( ch );
				}
				
			}
			else if( ch == '\'' )
			{
				// single quote
				if( sqActive == true )
				{
					sqActive = false;
				}
				else
				{
					sqActive = true;
				}
				sb.append( ch);
			}
			else if( ch == '\"' )
			{
				// double quote
				if( dqActive == true )
				{
					dqActive = false;
				}
				else
				{
					dqActive = true;
				}
				sb.append( ch);
			}
			else if( ch == '>' )
			{
				
				if( sqActive == true || dqActive == true )
				{
					sb.append( ch );
					continue;
				}
				
				// The character two behind the cursor is the one before this '>', so an end like
				// '-->' finishes the comment while a bare '>' stays in the text.
				if(page.getChar(page.getCursor() - 2) == '-')
				{
					// commentString is set only here, so input that ends before '-->' keeps the
					// constructor's empty string.
					this.commentString = sb.toString();
					break;
				}
				else
				{
					sb.append( ch );
					continue;
				}
			}
			else if( ch == '-' )
			{
				if( sqActive == true || dqActive == true )
				{
					sb.append( ch );
					continue;
				}
				
				int tempIndex = page.getCursor();			
				int iCheck = 0;
				final int maxCheck = 5;
				
				while(page.getChar(tempIndex++) != '>' && iCheck++ < maxCheck);
				
				// iCheck stays below 5 only when a '>' lies within five characters of the cursor,
				// so the dashes of '-->' are dropped.
				if(iCheck < maxCheck)
				{
					continue;
				}
				else
				{
					sb.append( ch );
					continue;
				}
			}
			else
			{
				sb.append( ch );
				continue;
			}
		}
		
		this.parsedToken = sbx.toString();
	}
	
}
