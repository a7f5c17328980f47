package mpipeline.canvas;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a block, by name, in the order they were put.
 */
public class MParameterList extends LinkedHashMap<String, String> {

	/** The parameters as an HTML table of names and values, as a tooltip shows it. */
	public String toHTMLtable() {
		StringBuilder s = new StringBuilder("<html><table>");
		for (Map.Entry<String, String> e : entrySet()) {
			s.append("<tr><td>").append(e.getKey()).append("</td><td>").append(e.getValue()).append("</td></tr>");
		}
		return s.append("</table></html>").toString();
	}
}
