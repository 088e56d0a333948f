package TORNEBEX;

import java.io.IOException;
import java.net.UnknownHostException;

/*
     The DatabaseConnection interface represents an implementation of a connection
     to an abstract data store. This connection can be used to submit abstract 
     queries to read the data store's structure as well as the stored data.
*/

public interface DatabaseConnection {

	/*
		This methods starts a connection to the data store. No input parameters
		are necessary and no output is generated.
	*/
	public void open() throws UnknownHostException,IOException;

	/*
		This method is used to close connection to a data store. It is a counter 
		part of the open() command.
	*/
	public void close();

	/*
		This method is used to query a database structure. The results are returned
		in an array of leaf names and their ids.
	*/
	public DataSourceTreeNode query(DataSource ds);

	/*
		This method is used to read the data and to return them in an object of class 
		SciData.
	*/
	public SciData getData(DbDataRequest dbd) throws DbException;

    /**
     * DbSession.getOverview hands this result straight back to its caller.
     */
    public long[][] getOverview(DbDataRequest dbd);


	/**
	 * DbSession.getRecursiveCont reads sections, secStart and secInterv from the result without a
	 * null check.
	 */
	public GetContRet getContent(DataSource ds);
	
}
