/*
 * Keeps added words in order and joins them with single spaces or with no separator, and reset
 * empties the list for reuse.
 */
package bririvio.sql;

import java.util.ArrayList;

public class CombinedWord {
	ArrayList<String> words = new ArrayList<String>();
	public void reset(){
		words.clear();
	}
	public void add(String word){
		words.add(word);
	}
	public String getWords(){
		String res = "";
		for(int i=0; i<words.size();i++){
			// A space goes before every word except the first, so ["CREATE","TABLE"] gives "CREATE
			// TABLE" with no leading or trailing space.
			if(i>0){
				res = res + " ";
			}
			res = res + words.get(i);
		}
		return res;
	}
	public String getWordsWithoutSpace(){
		String res = "";
		for(int i=0; i<words.size();i++){
			res = res + words.get(i);
		}
		return res;
	}
}
