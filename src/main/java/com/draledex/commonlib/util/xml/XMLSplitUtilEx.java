/*
 * Adds to XMLSplitUtil a lookup of a node's direct children by name, ignoring case.
 */
package com.draledex.commonlib.util.xml;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLSplitUtilEx extends XMLSplitUtil {
	/**
	 * Only direct children are scanned, and names are compared ignoring case, so "Item" matches
	 * "ITEM". Matches are returned in document order, or null when there are none.
	 */
	public Node[] getChildNodeArray(Node node, String lowerCaseNodeName) {
		NodeList nodeList = node.getChildNodes();
		int nodeListCount = nodeList.getLength();

		Vector vec = new Vector();
		for (int i = 0; i < nodeListCount; i++) {
			if (nodeList.item(i).getNodeName().equalsIgnoreCase(lowerCaseNodeName))
				vec.add(nodeList.item(i));
		}
		
		if (vec.size() == 0)
			return null;
		else
			return (Node[])vec.toArray(new Node[vec.size()]);
	}
}
