package TORNEBEX;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/*
 *  This class manages time during manipulation with the torneBex database.
 */

public class Epoch {

	/**
	 * An int seconds value times this constant overflows int, so products are taken in long or
	 * double.
	 */
	private final static int nanosecondsInSeconds = 1000000000;
	final static String formatPattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	public int s;
    public int ns;

	/*
	 * Zero constructor.
	 */
    public Epoch() {
    	this.s = 0;
    	this.ns = 0;
    }


    /*
     * The Epoch specific constructor. Both seconds and nanosconds are
     * specified separately, see parameters.
     * params:
     * s - epoch seconds
     * ns - epoch nanoseconds
     */
    public Epoch(int s, int ns) {
		// Brings ns into 0..999999999 by carrying whole seconds into s. Example: (5, -300000000)
		// becomes (4, 700000000).
		if (ns < nanosecondsInSeconds && ns >= 0) {
	    	this.s = s;
	    	this.ns = ns;
		}		
		else if (ns < nanosecondsInSeconds) {
	    	this.s = s + Math.floorDiv(ns, nanosecondsInSeconds);
	    	this.ns = Math.floorMod(ns, nanosecondsInSeconds);
		}
		else {
	    	// Example: (1, 1500000000) becomes (2, 500000000).
	    	this.s = s + ns/nanosecondsInSeconds;
	    	this.ns = ns%nanosecondsInSeconds;
		}
    }

	/*
	 * Constructs an r-initailized epoch object from a string in form: 
	 * year-month-dayThours:minutes:seconds.milisecondsZ
	 * param:
	 * timeStamp - form year-month-dayThours:minutes:seconds.milisecondsZ
	 */
	public Epoch(String timeStamp) throws ParseException {
			
			/* Parse the stamp string as UTC */
			SimpleDateFormat sdf = new SimpleDateFormat(formatPattern);
			// Parsed as UTC; a string not matching the pattern throws ParseException.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = sdf.parse(timeStamp);
			
			final int milisInSeconds = 1000;
			// Only millisecond precision survives. For example ".123" becomes ns 123000000.
			s = (int)(date.getTime()/milisInSeconds);

			/* Milliseconds converted to nanoseconds. */
			ns = (int)((date.getTime()%milisInSeconds)*1000000L);
}

	
	
    /*
     * Copy constructor.
     * params:
     * epoch - the sample copy of epoch
     */
    public Epoch(Epoch epoch) {
    	this.s = epoch.s;
    	this.ns = epoch.ns;
    }
	
	/*
	 *  Constructor from nanoseconds as a long.
	 */
	public Epoch(long nanoseconds) {
		this((int) (nanoseconds / nanosecondsInSeconds), (int) (nanoseconds % nanosecondsInSeconds));
	}

	/*
	 *  Constructor, that takes a double argument and reversevly constructs epoch.
	 */
	public Epoch(double d_epoch) {
		
		/* Construct a epoch object from seconds as a double. */
		this.s = (int) d_epoch;
    	// The fraction is truncated to whole nanoseconds. For example 12.25 gives s 12 and ns
    	// 250000000.
    	this.ns = (int) ((d_epoch - this.s) * nanosecondsInSeconds);
    }

	/*
	 * Return if this epoch is before ther given Epoch.s
	 * params:
	 * epoch - the given epoch
	 */
	public boolean isEarlierThan(Epoch epoch) {

		// Seconds decide first and nanoseconds only break ties, so equal epochs are neither
		// earlier nor later.
		boolean earlierThanEpoch = (this.s < epoch.s);
		boolean earlierInNs = (this.s == epoch.s) & (this.ns < epoch.ns);
		return earlierThanEpoch | earlierInNs;
		
	}

	/*
	 * Return if this epoch is after the given epoch.
	 * params:
	 * epoch - the given epoch
	 */
	public boolean isLaterThan(Epoch epoch) {

		boolean laterThanEpoch = (this.s > epoch.s);
		boolean laterInNs = (this.s == epoch.s) & (this.ns > epoch.ns);
		return laterThanEpoch | laterInNs;
		
	}

	
	/*
	 * Returns an array consisting of lefmost and rightmost points of
	 * space occupied by epochs. Epoch arrays must be of equal size and
	 * must hold pairwise start/interval epochs.
	 * params:
	 * epochs - the array of epoch start points of the sections.
	 * intervals -  the array of epoch intervals of the sections.
	 */
	public static Epoch[] extrema(Epoch epochs[], Epoch intervals[]) {

		// These start values are replaced by any real section. With empty arrays the result is
		// (MAX_VALUE s, MIN_VALUE s). intervals must be at least as long as epochs. Example:
		// starts 10 and 20 with intervals 5 and 1 give [10, 21].
		Epoch leftMost = new Epoch(Integer.MAX_VALUE, 0);
		Epoch rightMost = new Epoch(Integer.MIN_VALUE, 0);

		for(int i = 0; i < epochs.length; i++) {
			if(epochs[i].isEarlierThan(leftMost)) {
				leftMost = epochs[i];
			}
			
			Epoch availableInterval = add(epochs[i], intervals[i]);

			if(rightMost.isEarlierThan(availableInterval)) {
				rightMost = availableInterval;
			}
		}

		/* Dealt to LeftMost and RightMost extremums */
		Epoch extremums[] = new Epoch[2];
		// Copies are returned so the result never shares objects with the input arrays.
		extremums[0] = new Epoch(leftMost);
		extremums[1] = new Epoch(rightMost);

		return extremums;
	}

    /**
     * Returns the sum of the constants for the epoch.
     * s to s and ns to ns.
     * params:
     * epoch1 - the sum of first epoch
     * epoch 2 - the sum of second epoch
     */
    public static Epoch add(Epoch epoch1, Epoch epoch2) {
    	// Two ns values below one second sum to at most 1999999998, which fits in an int; the
    	// constructor then carries into s.
    	return new Epoch(epoch1.s + epoch2.s, epoch1.ns + epoch2.ns);
    }


    /**
     * Returns the difference of the constants for the epoch.
     * s to s and ns to ns.
     * params:
     * epoch1 - the first epoch
     * epoch 2 - the second epoch
     */
    public static Epoch subtract(Epoch epoch1, Epoch epoch2) {
    	// A negative ns difference borrows one second. Example: (5, 100) minus (2, 300) gives (3,
    	// -200), which becomes (2, 999999800).
    	return new Epoch(epoch1.s - epoch2.s, epoch1.ns - epoch2.ns);
    }




    /**
     * Returns the ratio of the two epochs, both taken in nanoseconds.
     * params:
     * epoch1 - the first epoch
     * epoch 2 - the second epoch
     */
    public static double divide(Epoch epoch1, Epoch epoch2) {

		// Taken in double to avoid int overflow. A zero divisor gives Infinity or NaN rather than
		// an exception.
		return	(((double)epoch1.s)*nanosecondsInSeconds + ((double)epoch1.ns))/
			(((double)epoch2.s)*nanosecondsInSeconds + ((double)epoch2.ns));
    }



   /*
    * Return a long representation of an epoch.
    */
	public long toLongNs() {
    	// Example: (2, 5) gives 2000000005.
    	return  (long)s*(long)nanosecondsInSeconds+(long)ns;
    }

	/*
    * Return a Double representation of epoch.
    */
	public double toDouble() {
    	// A double keeps about 53 bits, so with s near 1e9 the step is roughly 120 ns and
    	// nanoseconds are not kept exactly.
    	return  (double)s + ((double)ns)/nanosecondsInSeconds;
    }

	/*
	 * Returns an array of doubles from the array of Epochs.
	 * params:
	 * epochs - the array of epochs to transform to the Epoch values.
	 */
	public static double[] toDoubleArray(Epoch epochs[])
	{
		double doubleSerie[] = new double[epochs.length];

		for(int epochIndex = 0; epochIndex < epochs.length; epochIndex++) {
			doubleSerie[epochIndex] = epochs[epochIndex].toDouble();
		}
		
		return doubleSerie;
	}


    /*
    * Return the time in nanoseconds as a long.
    * params:
 	 * seconds - the seconds till epoch
	 * nanoSeconds - the nanoseconds since the last epoch seconds
    */
	public static long toLongNs(int seconds, int nanoSeconds) {
    	return  (long)seconds*(long)nanosecondsInSeconds + (long)nanoSeconds;
    }


	
    /*
     * Return a String representation of epoch:
     * seconds.nanoseconds with nanoseconds zero-padded to 9 digits.
     */
	public String internalToString() {
    	// Example: s 3 and ns 42 give "3.000000042".
    	String supportNsString = new String(Integer.toString(ns));
    	int differenceBeforCount = 9 - supportNsString.length();
    	StringBuffer intermediateString = new StringBuffer();
    	for(int countIndex = 0; countIndex < differenceBeforCount; countIndex++){
    		intermediateString.append("0");
    	}
    	return s+"."+intermediateString+supportNsString;
    }


    /*
     * Return a String representation of raw epoch.
	 * String epoch output is formated to following unified form:
	 * yyyy-MM-ddTHH:mm:ss.SSSZ
     */
	public String toString() {
		
    	/* Convert from epoch representation to Date representation */
		long time = (long)s*1000L + (long)ns/1000000L;
    	// ns is truncated to milliseconds, so ns 999999999 prints as .999.
    	Date retDate = new Date(time);
    	
    	/* Format string out of the Date */
    	SimpleDateFormat sdf = new SimpleDateFormat(formatPattern);

		/* UTC timezone */
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    	return sdf.format(retDate);
    }

	/*
	 * Return s and ns values stored in an epoch.
	 */
	public String toSecNs() {

	return  "s:" + s + " ns:" + ns;

	}
}
