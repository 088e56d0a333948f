package TORNEBEX;

/*
 * This class implements a complete database data request containing
 * a data source and time interval and all additional parameters.
 *
 */

public class DbDataRequest extends DataSource {

    /**
     * Both constructors copy the given Epochs, so later changes to the caller's objects do not
     * reach the request.
     */
    public Epoch start_tm;
    public Epoch interval_tm;
	
    public byte  units;       /* unit type of the returned data, 3 by default */
							   						
    public byte reduction;   /* data reduction mode, 1 by default */
									
    public byte gapFill;     /* gap filling technique, 0 by default */

    public byte pack;        /* packing mode, 1 by default */
							  
    public int	samples;	/* number of samples */
							 
    public byte matrixCall; /* call type, 0 by default */

	public byte fromSystem; /* reference of the system data is read from */
							 
	public byte toSystem;   /* reference of the system data is written to */

	public int segments;
	/**
	 * dataVersion defaults to -1 and segments to 0 in both constructors.
	 */
	public int dataVersion;

	
	/*
		Basic constructor.
	*/
    public DbDataRequest(DataSource dataSource, Epoch timeBegin, Epoch timeInterval) {
    	
	/* Copy construct the data source part. */
    	super(dataSource);

	/* Set the time parameters. */
	this.start_tm    = new Epoch(timeBegin);
	this.interval_tm = new Epoch(timeInterval);
	
	/* Default values. */
    	units 			= ProtocolCode.DbUN_PHYS;
		reduction 		= ProtocolCode.DbRED_NONE;
		gapFill 		= 0;
		pack 			= ProtocolCode.DbPACK_TIMETAG;
		samples 		= 0;
		matrixCall 		= 0;
		fromSystem		= 0;
		toSystem 		= 0;
		segments 		= 0;
		dataVersion 	= -1;
    }
	
	/*
		Basic constructor.
	*/
	public DbDataRequest(DataSource dataSource, TimeInterval interval) {
		
		/* Copy construct the data source part. */
    	super(dataSource);

		/* Set time parameters. */
		this.start_tm    = new Epoch(interval.start);
		this.interval_tm = new Epoch(interval.interval);

		/* Default values */
		units 			= ProtocolCode.DbUN_PHYS;
		reduction 		= ProtocolCode.DbRED_NONE;
		gapFill 		= 0;
		pack 			= ProtocolCode.DbPACK_TIMETAG;
		samples 		= 0;
		matrixCall 		= 0;
		fromSystem		= 0;
		toSystem 		= 0;
		segments 		= 0;
		dataVersion 	= -1;
	}
	
	
	/*
		Copy constructor.
	*/
    public DbDataRequest(DbDataRequest request) {
    	
		/* Copy construct the data source part. */
		super(request);
		
		/* The request specific stuff. */
		this.start_tm    	= new Epoch(request.start_tm);
		this.interval_tm 	= new Epoch(request.interval_tm);
		this.units 			= request.units;
		this.reduction 		= request.reduction;
		this.gapFill 		= request.gapFill;
		this.pack 			= request.pack;
		this.samples 		= request.samples;
		this.matrixCall 	= request.matrixCall;
		this.fromSystem 	= request.fromSystem;
		this.toSystem 		= request.toSystem;
		this.segments 		= request.segments;
		this.dataVersion 	= request.dataVersion;
    }
	
	/*
		Returns a string representation of the data request.
	*/
	
	public String toString() {
		// The start prints as a UTC timestamp with milliseconds and the interval as seconds, for
		// example "1 -> 2 2000-01-01T00:00:00.000Z 3.5".
		return super.toString() + " " + start_tm.toString() + " " + interval_tm.toDouble();
	}


 
}
