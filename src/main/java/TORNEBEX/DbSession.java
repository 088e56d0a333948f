package TORNEBEX;

/*
  Class DbSession represents a session on a database connection.
  Database session constuctor takes a database connection as a parameter.
*/

public class DbSession {

	DatabaseConnection dbConnection;


    /*
      Constructor
    */
	public DbSession(DatabaseConnection db) {
		// Every call is delegated to this connection; the session never opens or closes it.
		dbConnection = db;
	}
	
    /*
     * Returns start/interval pairs in nanoseconds of the continuous sections of
     * the data source. If a source of level 2 or less has no sections of its own,
     * the sections of all its children are collected recursively.
     */
    public long[] getRecursiveCont(DataSource to) {
  	    
    	/* Array for continuous sections and section table slot array index. */
    	long result[] = null;    
	    int index=0;

    	/* Local declarations. */
    	DataSource auxDs = null;
		GetContRet auxContArray = null;

		/* Create an auxiliary data source and craete working copies. */
		auxDs = new DataSource(to);
	
		/* Get continuous sections inside this data source. */
		auxContArray = dbConnection.getContent(auxDs);
		// Only sources at level 2 or above the tree fall back to their children. A deeper source
		// with no sections takes the else branch and yields an empty array.
		if(auxContArray.sections == 0 && auxDs.level <= 2) {
			// Starts empty so that each child's pairs can be appended in turn.
			result = new long[0];	

		 	/* Get all children directly connected to this level. */
	 		DataSourceTreeNode qr = dbConnection.query(auxDs);
		
	 		/* Pass through the children and build their continuous sections. */
	 		for (int i=0; i < qr.nrSections; i++) {
	  			long[] arHelp1 = null;
		
				/* Build an overview of the present continuous sections. */
				DataSource childDs = new DataSource(auxDs);
				// The child is built on a copy, so auxDs stays at the parent level for the next
				// child.
				childDs.appendLeaf(qr.value[i]);
				arHelp1 = this.getRecursiveCont(childDs);

				
				/* Get size of arrays to be connected. */
				long[] arHelp2 = new long[result.length];
				// Appends this child's pairs after the earlier ones, in query order and without
				// sorting or merging. Example: children giving [a0,a1] and [b0,b1] give
				// [a0,a1,b0,b1].
				System.arraycopy(result,0,arHelp2,0,result.length);
	   	 		result = new long[result.length+arHelp1.length];
	   	 		System.arraycopy(arHelp2,0,result,0,arHelp2.length);
	   	 		System.arraycopy(arHelp1,0,result,arHelp2.length,arHelp1.length);
			}
		} else {
			// Pairs are interleaved: result[2k] is the start and result[2k+1] the interval, both
			// in nanoseconds.
			result = new long[auxContArray.sections * 2];

			/* Start of sections copy sections in proper arrays. */
			index = 0;
			while(index < auxContArray.sections) {
				result[2*index]  	= auxContArray.secStart[index].toLongNs();
				result[2*index+1] 	= auxContArray.secInterv[index].toLongNs();
				index++;
			}
		}
		return result;
    }


    /*
     * Return resulting continuous data section table of the data source.
     */
    public GetContRet getFileContents(DataSource ds) {
    
    	/* Return the continuous sections. */
		return dbConnection.getContent(ds);
	
    }

	
    /*
     * Returns SciData objects depending on the data request parameters stored
     * in the DbDataRequest object.
     */
    public SciData getSciData(DbDataRequest dbd) throws DbException {
		
		return dbConnection.getData(dbd);
		
	}
	

	/*
     * Gets symbolic name of the source.
     */
    public String nameThisSource(DataSource ds) {
	
		// Works on a copy so the caller's source is not changed. Dropping one level gives the
		// parent, whose children include ds itself.
		DataSource auxDs = new DataSource(ds);
	
		/* Get the leafs tree node info. */
		auxDs.removeLevels(1);
		DataSourceTreeNode dth = this.dbConnection.query(auxDs);
	
		
		/* Loop through data source list to find appropriate name */
		for (int i=0; i < dth.nrSections; i++) {
		    // The name is matched by ds's own id at its level; null is returned when no child
		    // matches.
		    if(dth.value[i] == ds.getIDatLevel(ds.level)) return dth.name[i];
		}
		return null;
	}

	/*
		Creates a connection between an internal DataSource and his symbolic name form.
	*/
	public DataSource SourceName2ID(DataSourceName name) {
		
		DataSource dSource = new DataSource();

		/* Cycle through the levels of the full name and build the appropriate data source. */
		for (int i=1; i <= name.getDepth(); ++i) {
			DataSourceTreeNode dTree = dbConnection.query(dSource);
			for (int j=0; j < dTree.value.length; ++j) {
				if ((dTree.name[j]).equals(name.getNameAtLevel(i))) {
					dSource.appendLeaf(dTree.value[j]);
					break;
				}
			}		
		}

		/* Return the complete data source. */
		return dSource;
	}

	/*
     * Return the data source names from the top of the tree down to the source.
    */
	public DataSourceName nameThisSourceFully(DataSource source) {
	
		/* Create a new full data source name. */
	   	DataSourceName fstr = new DataSourceName();
	
		DataSourceTreeNode dth;
		DataSource ds;

		/* Build the full symbolic name of the source level by level. */
		for(int i=1; i <= source.level; ++i) {
	    	// Trimming to level i-1 gives the parent of the level i id. Example for 4 -> 9 -> 2:
	    	// the empty source names 4, "4" names 9, and "4 -> 9" names 2.
	    	ds = new DataSource(source);
	    	ds.removeLevelsAfter(i-1);
	    	dth = this.dbConnection.query(ds);
	    	for(int j = 0; j < dth.value.length; j++) {
				if(dth.value[j] == source.getIDatLevel(i)) {
					// A level whose id is not found stays null in the result.
					fstr.setNameAtLevel(dth.name[j],i);
					break;
				}
	    	}
		}	
	   	return fstr;
	}



    /*
     * Returns the overview data for the given request.
     */
    public long[][] getOverview(DbDataRequest dbd)
	{
    	return this.dbConnection.getOverview(dbd);
	}

    

    /*
	* Returns the members of the specified level of the data source hierarchy. 
	* These are known as children.
	*/

	public DataSourceTreeNode getDataSourceChildren(DataSource dataSource) {
		/* Returns the leafs tree node info. */
		DataSourceTreeNode dTreeNode =  this.dbConnection.query(dataSource);
		return 	dTreeNode;	
	}
	
}
