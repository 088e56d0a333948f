package TORNEBEX;

/*
  The children of one data source: for each entry its id in value[],
  its name in name[] and its group id in groupId[], all at the same index.
*/

public class DataSourceTreeNode {

    public int nrSections;     /* number of entries */
    public int value[];        /* ids of the entries */ 
    public String name[];      /* names of the value[] values */
    public int groupId[]; 

    /**
     * nrSections is set to the full capacity, so every slot counts as an entry whether filled or
     * not.
     */
    public DataSourceTreeNode(int maxbranches) {
		nrSections  = maxbranches;
		value 		= new int[maxbranches];
		name  		= new String[maxbranches];
		groupId 	= new int[maxbranches];
    }   
	
	/*
		Returns an internal data source names id from the given name string.
	*/
	public int getIDnumb(String iname) {
		// Returns 0 when no name matches, which cannot be told apart from a real id 0. A null
		// iname throws NullPointerException once nrSections is above 0.
		int i=0;

		/* Loop in the name table and find the desired id. */
		while (i < nrSections && ! ( iname.equals(name[i]) )) {
			i++;
		}
		if (i < nrSections) {
			return value[i];
		} else {
			return 0;
		}
	}	
}
