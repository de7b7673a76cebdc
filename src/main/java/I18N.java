import java.awt.Font;
import java.util.Hashtable;
import java.util.StringTokenizer;

// CUSTOM FONTS FOR acore'S face SETTING: get("F:" + TAG) GIVES THE FONT OF A TAG "name" OR
// "name:style:size", PLAIN AND SIZE 14 WHEN NOT GIVEN
public class I18N extends Hashtable {

	public synchronized Object get(Object key) {
		String s = "" + key;
		if (!s.startsWith("F:"))
			return super.get(key);
		// EMPTY FIELDS ARE SKIPPED, SO "F:Serif::20" READS 20 AS THE STYLE; A BARE "F:" THROWS.
		StringTokenizer st = new StringTokenizer(s.substring(2), ":");
		String name = st.nextToken();
		// "F:Serif:1" GIVES SERIF BOLD 14.
		int style = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : Font.PLAIN;
		int size = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : 14;
		return new Font(name, style, size);
	}
}
