package bririvio.html.elements;

/**
 * The kinds of node the HTML parser builds.
 */
public enum ENodeType {
	//<div>  </div>
	TAG,
	
	//<br>
	CLOSED_TAG,//  <br/>
	
	TAG_VALUE,// between >hoho< ... hoho is TAG_VALUE
	
	COMMENT,  // <!-- ... --> <!cm ... >
	
	SCRIPT_VALUE // js codes, css codes ...
}
