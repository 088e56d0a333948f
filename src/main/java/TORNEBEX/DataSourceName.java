package TORNEBEX;

import java.util.StringTokenizer;

/*
     This class is representing a data source name.
*/


public class DataSourceName {

	/**
	 * Fixed at seven slots, one per tree level; namedPath[0] holds the level 1 name.
	 */
	String namedPath[]; /* names on data source path */
	int    depth;       /* depth of path in the torneBex database (can be levels 1-7) */
	static final String delimiter = "/";
	
	
	/*
 	   	Constructor. Creates an empty names array of the size 7 and sets the data source 
		depth to zero meaning no names are stored.
	*/
	public DataSourceName() {
		namedPath = new String[7];
		depth 	  = 0;
	}

	/*
	*  Attempts to construct a name array from the given string.
	*/
	public DataSourceName(String name) {

		StringTokenizer st;              /* string tokenizer performing the string work */

		/* Initialize the array. */
		namedPath = new String[7];
		depth	  = 0;

		/* Tokenize the input string and convert tk into the name array */
		st = new StringTokenizer(name, delimiter, false);
		// Empty tokens are skipped, so "/a//b" gives depth 2. More than seven tokens throw
		// ArrayIndexOutOfBoundsException.
		while (st.hasMoreTokens()) {
			namedPath[depth++] = st.nextToken();
		}
	}	


	/*
		Returns a name of a data source at the specified depth level.
	*/
	public String getNameAtLevel(int level) {
		// level is 1-based. Levels 0 or above 7 throw, and levels above depth return null.
		return namedPath[(level - 1)];		
	}

	/*
		Sets a name of a data source at the specified depth level.
	*/
	public void setNameAtLevel(String name, int depth_name) {
		// depth only grows, so setting level 3 first leaves levels 1 and 2 null until they are
		// set.
		if (depth_name > depth) {
			depth = depth_name;
		}
		namedPath[depth_name - 1] = new String(name);	
	}

	/*
		Returns a depth of the data source within the torneBex database.
	*/
	public int getDepth() {
		return depth;
	}

	/*
		Retypes a full name path.
	*/
	public String toString() {
		int i;
		StringBuffer sb = new StringBuffer();
		// A name with depth 0 prints as the root "/".
		if (depth > 0) {
			for (i=0; i < depth; i++) {
	  			sb.append(delimiter+namedPath[i]);		
			} 
		} else {
			sb.append(delimiter);
		}
		return sb.toString();
	}

}
