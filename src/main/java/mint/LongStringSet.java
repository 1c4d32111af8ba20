/*
 * String set that keeps only non-null elements of six or more characters and skips shorter ones.
 */
package mint;

import java.util.HashSet;

public class LongStringSet extends HashSet<String> {
	
	public LongStringSet(String[] elements)
	{
		for(String e : elements)
		{
			this.addIfLongEnough(e);
		}
	}
	
	public void addIfLongEnough(String element)
	{
		if(element != null && element.length() > 5)
				this.add(element);
	}

}
