/*
 * Orders strings by the text before their last "@", e.g. "a@9" precedes "b@1".
 */
package fbk.hlt.utility.archive;

import java.util.Comparator;

public class KeyComparator implements Comparator {
	@Override
	public int compare(Object o1, Object o2) {
		String s1=((String)o1).substring(0,((String)o1).lastIndexOf("@"));
		String s2=((String)o2).substring(0,((String)o2).lastIndexOf("@"));
		return s1.compareTo(s2);
	}
}
