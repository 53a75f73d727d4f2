package bririvio.html.elements;

import bririvio.html.page.Page;

/**
 * Reads a comment from the page, both the "<!-- ... -->" form and the "<!name ... >" form, and
 * stores the raw text it reads in parsedToken.
 */
public class CommentNode extends Node
{
	
	
	private String commentString;
	
	// if tag is in the comment node, isTag = true;
	// it is for <!c ommen T> classification
	private boolean isTag = false;
	
	public CommentNode( Page page )
	{
		this.commentString = "";
		this.page = page;
	}
	
	
	
	public String getCommentString()
	{
		return this.commentString;
	}
	
	
	/*
	 * the string started with '<'
	 * I don't consider the '<' is in the tag-string. it is code problem not html-validating problem
	 * 
	 */
	public void parse()
	{
		char ch = 0;
		//  token for check the comment
		StringBuffer sb = new StringBuffer();
		
		//  token for parse all for parsed token   
		StringBuffer sbx = new StringBuffer();
		
		// While a quote is open, '<', '>' and '-' count as plain text.
		boolean sqActive = false;
		boolean dqActive = false;
		
		while( (ch = page.getNextChar()) != (char) Page.EOF )
		{
			sbx.append( ch );
			if( ch == '<' )
			{
				if(sqActive == false && dqActive == false )
				{
					// <!...> <!-- ...
					if( page.getCurrentChar() == '!')
					{	
						// Skips the '!'. If a '-' follows, every '-' in the run is used up.
						sbx.append( page.getNextChar() );
						if(page.getCurrentChar() == '-')
						{
							
							while(page.getCurrentChar() == '-') sbx.append( page.getNextChar() );
						}
						else
						{
							this.isTag = true;
						}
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
				
				if(this.isTag == true)
				{
					break;
				}
				
				// The cursor has already moved past '>', so cursor - 2 is the character just
				// before it. The comment ends only on "->".
				if(page.getChar(page.getCursor() - 2) == '-')
				{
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
				
				// Looks at up to 5 following characters for a '>'. If one is found, the '-'
				// belongs to the closing marker and is kept out of sb.
				int tempIndex = page.getCursor();			
				int iCheck = 0;
				final int maxCheck = 5;
				
				while(page.getChar(tempIndex++) != '>' && iCheck++ < maxCheck);
				
				if(iCheck < maxCheck)
				{
					// it ignore several(maxCheck) '-';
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
		
		this.commentString = sb.toString();
		this.parsedToken = sbx.toString();
	}
}
