package mpipeline.utils;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads attributes of saved diagram elements.
 */
public class MXMLUtils {

	/**
	 * @param curVer the version this program writes
	 * @param fileVer the version of the file being read
	 * @return the attribute as an integer, or 0 when the element has no such attribute (an
	 *         older file)
	 */
	public static int getIntegerFromNode(String name, NamedNodeMap nm, float curVer, float fileVer) {
		String s = getStringFromNode(name, nm, curVer, fileVer);
		return s == null ? 0 : Integer.parseInt(s);
	}

	/** @return the attribute's text, or null when the element has no such attribute */
	public static String getStringFromNode(String name, NamedNodeMap nm, float curVer, float fileVer) {
		Node n = nm.getNamedItem(name);
		return n == null ? null : n.getNodeValue();
	}
}
