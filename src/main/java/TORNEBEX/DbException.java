package TORNEBEX;

/*
 * Basic class of DB exceptions. Exceptions can be constructed from messages
 * stored in protocol code class.
 */


public class DbException extends Exception {

  /**
   * A fixed serialVersionUID keeps serialized instances readable across builds; changing it breaks
   * reading older ones.
   */
  private static final long serialVersionUID = 8518379773361888128L;
  
  public DbException() { 
    super(); 
  }
  
  public DbException(int errorNumber) { 
    // The message text is looked up by error number in ProtocolCode.DbErrorString.
    super(ProtocolCode.DbErrorString(errorNumber));
  }
  
  public DbException(String message) { 
    super(message); 
  }

  public DbException(Throwable cause) { 
    super(cause); 
  }

  public DbException(String message, Throwable cause) { 
    super(message, cause); 
  }
}
