package bririvio.html.elements;

/**
 * The states of the tag tokenizer, listed in the order a tag is read.
 */
public enum ETagType {
	
	NOT_PARSED,
	TAG_START,
	CLOSED_TAG,
	TAG_NAME,
	TAG_NAME_END,
	ATTR_NAME,
	ATTR_NAME_END,   //type 7 for space... 
	ATTR_NAME_END_HAVE_VALUE,
	ATTR_VALUE,
	ATTR_VALUE_END,   // =\"haha\" -> (  \" is one token )   =\"haha : two tokens
	TAG_END

}
