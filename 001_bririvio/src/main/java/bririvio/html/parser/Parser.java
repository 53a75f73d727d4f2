/*
 * Builds a node tree from the token stream of a Lexer that reads bytes, a file or a Page. parse()
 * pulls tokens one by one and records each in the token list. It keeps a CheckStack of open tags:
 * each tag or text node is attached to the tag on top, or becomes a top-level node when the stack
 * is empty. An IParsingFilter set beforehand makes matching tags drop out of the tree. Both lists
 * are cleared at the start of each parse() and are read afterwards through the getters.
 */
package bririvio.html.parser;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import bririvio.html.elements.CommentNode;
import bririvio.html.elements.Node;
import bririvio.html.elements.ScriptValueNode;
import bririvio.html.elements.TagNode;
import bririvio.html.elements.TextNode;
import bririvio.html.lexer.Lexer;
import bririvio.html.page.Page;
import bririvio.util.Util;

public class Parser {

	private Lexer lexer = null;
	private Vector<Node> v_Nodes;
	/**
	 * Every token the lexer yields, in arrival order, filtered tags included.
	 */
	private Vector<Node> v_tokens;
	/**
	 * Open tags waiting for their closing tag; the top is the parent for the next node. A fresh
	 * stack is made on each parse().
	 */
	private CheckStack stack = null;

	private IParsingFilter filter = null;

	public Parser(byte[] ab) throws IOException {
		lexer = new Lexer(ab);
		v_Nodes = new Vector<Node>();
		v_tokens = new Vector<Node>(5000);
	}

	public Parser(File file) throws IOException {
		lexer = new Lexer(file);
		v_Nodes = new Vector<Node>();
		v_tokens = new Vector<Node>(5000);
	}

	public Parser(Page page) {
		lexer = new Lexer(page);
		v_Nodes = new Vector<Node>(2);
		v_tokens = new Vector<Node>(5000);
	}
	
	/**
	 * Takes effect only for parse() calls made after it; null turns filtering off.
	 */
	public void setFilter(IParsingFilter filter){
		this.filter = filter;
	}

	public Vector<Node> getTokenList(){
		return v_tokens;
	}
	
	/**
	 * 토큰을 하나씩 읽어 Tag/Text 노드의 부모-자식 관계를 구성한다.
	 * 최상위 노드는 getParsedList()로 얻는다.
	 * 
	 * @return 항상 null
	 */
	public Node parse() {

		v_Nodes.clear();
		v_tokens.clear();
		stack = new CheckStack();

		Node nd = null;

		while ((nd = lexer.getNextToken()) != null) {
			v_tokens.add(nd);
			
			// A filtered tag is skipped right after it is recorded, so it shows in getTokenList()
			// but gets no parent, never enters the top-level list and is never pushed.
			if (nd instanceof TagNode) {

				//** 관심 대상 Tag 그냥 지나간다. ///////////////////////////////////////
				if(filter != null && filter.isFiltered(nd)) continue;
				//**//////////////////////////////////////////////////////////////////////
				
				TagNode tag = (TagNode) nd;
				
				// A closing tag is handed to the stack to match against open tags and is never
				// placed in the tree itself.
				if(tag.isClosedTag()){
					stack.checkNode2(tag);
					continue;
				}			

				// empty stack;
				// Tag, Script
				if (stack.peek() == null) {
					v_Nodes.add(tag);
				} else {
					Node pNode = stack.peek();
					tag.setParentNode(pNode);
				}

				// A tag with isEndClosed() set is attached but not pushed, so later nodes keep the
				// parent it had. For example, in <div><br/>text the text goes under div, not br.
				if(filter != null){
					//** 관심 대상 Tag ///////////////////////////////////////
					if(!tag.isEndClosed() && !filter.isFiltered(nd)) stack.push(tag);
					continue;
				} else if(!tag.isEndClosed()) stack.push(tag);

			} else if (nd instanceof TextNode) {
				TextNode txNode = (TextNode) nd;
				if (stack.peek() == null) {
					v_Nodes.add(txNode);
				} else {
					Node pNode = stack.peek();
					txNode.setParentNode(pNode);
				}

			} else if (nd instanceof CommentNode) {
				// A comment is only printed and is never added to the tree; a token of any other
				// kind is skipped.
				CommentNode cmNode = (CommentNode) nd;
				System.out.println("comment>" + cmNode.getCommentString());
			}
		}

		System.out.println("Final Stack state..");
		stack.display();
		
		// Callers get the tree through getParsedList(), not from this return value.
		return null;
	}

	public Vector<Node> getParsedList() {
		return v_Nodes;
	}

	/**
	 * Demo that parses a fixed markup sample and dumps the subtree under each top-level tag.
	 */
	public static void main(String... v) {
		System.out.println("Parser 가동..");
		try {

			String html = "<?xml version=\"2.0\" encoding=\"ksc5601\"?>"
					+ "		<xt xmlns=\"http://www.w3.org/1999/xhtml\">"
					+ "		<head>"
					+ "		<style type=\"text/css\">"
					+ "		<!-- "
					+ "		color1{color:0,0,0;}"
					+ "		-->" + "		</style>" + "		</head>"
					+ "		<body bgcolor=\"#ffffff\">" + "		<div>"
					+ "		<color1>&nbsp;지금금정역인데요</color1>" + "		</div>"
					+ "		<div>"
					+ "		<color1>성북행열차&nbsp;장난하는것도아니고</color1>"
					+ "		</div>" + "		<div>"
					+ "		<color1>10분넘게안오네요&nbsp;무슨방송이라도하던가</color1>"
					+ "		</div>" + "		<div>"
					+ "		<color1>이런식으로밖에못하나요?</color1>" + "		</div>"
					+ "		<div>"
					+ "		<color1>맞은편&nbsp;4호선&nbsp;당고개행&nbsp;열차</color1>"
					+ "		</div>" + "		<div>"
					+ "		<color1>3대나&nbsp;지나가고&nbsp;사람이&nbsp;얼마나&nbsp;많은데&nbsp;출근길에&nbsp;제발&nbsp;좀</color1>"
					+ "		</div>" + "		<div>"
					+ "		<color1>시간표대로&nbsp;운행합니다</color1>" + "		</div>"
					+ "		<div>" + "		<color1>한&nbsp;두번도&nbsp;아니고</color1>"
					+ "		</div>" + "		<div>"
					+ "		<color1>눈도와서&nbsp;가뜩이나&nbsp;사람&nbsp;많은데</color1>"
					+ "		</div>" + "		</body>" + "		</xt>";

			// getBytes() uses the platform default charset, so the bytes of the Korean text depend
			// on the JVM settings.
			byte[] b = html.getBytes();

			Parser parser = new Parser(b);
			parser.parse();

			Vector<Node> v_node = parser.getParsedList();
			
			System.out.println("Parsing Nodes :" + v_node.size());
			
			
			// Top-level text nodes are counted in the size above but not dumped.
			for(Node nd : v_node){
				if(nd instanceof TagNode){
					TagNode tagNode = (TagNode)nd;
					dspNode(tagNode);		
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}//end of main()
	
	
    /**
     * Depth-first dump that prints each child and recurses into tag children. The node passed in
     * is not printed, and a null child list ends that branch.
     */
    public static void dspNode(Node node)
    {
    	Vector<Node> v_subNodes = node.getSubNodes();
    	
    	if(v_subNodes == null) return;
    	
    	for(Node sNode : v_subNodes){
    		if(sNode instanceof TagNode){
    			TagNode tNode = (TagNode)sNode;
    			Util.llog(tNode.toString());
    			dspNode(sNode);
    		} else if(sNode instanceof TextNode){
    			TextNode txNode = (TextNode)sNode;
    			Util.llog(txNode.toString());    		
    		} else if(sNode instanceof ScriptValueNode){
    			ScriptValueNode scpNode = (ScriptValueNode)sNode;
    			Util.llog(scpNode.toString());    		
    		}
    	}
    }
}
