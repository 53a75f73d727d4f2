/*
 * Filters out hr, br and img tags. isFiltered compares a tag node's trimmed name with this list,
 * ignoring case, and returns false for a node that is not a tag.
 */
package bririvio.html.parser;

import java.util.ArrayList;

import bririvio.html.elements.Node;
import bririvio.html.elements.TagNode;

public class ParsingFilter implements IParsingFilter {

	private ArrayList<String> al_tag = null;
	
	public ParsingFilter(){
		al_tag = new ArrayList<String>();
		loadTagData();
	}
	
	private void loadTagData(){
		al_tag.add("hr");
		al_tag.add("br");
		al_tag.add("img");
	}
	
	@Override
	public boolean isFiltered(Node node) {
		
		if(node instanceof TagNode){
			TagNode tNode = (TagNode)node;
			String tagName = tNode.getTagName();
			// Trimming lets a name with surrounding spaces, such as " BR", still match.
			tagName = tagName.trim();
			for(String tName : al_tag){
				if(tagName.equalsIgnoreCase(tName)) return true;
			}
		}
		
		return false;
	}

}
