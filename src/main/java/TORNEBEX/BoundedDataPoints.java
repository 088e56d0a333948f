package TORNEBEX;

/*
     Holds a data matrix of limit data: min and max values for each point
     together with the start time of each point.
*/

public class BoundedDataPoints {
    public int allocatedPoints;
    public int storedPoints;

    // store alocated data here.
    public float minData[],maxData[];
    public float recordMin, recordMax;   // record minimum/maximum

    // start times of each point are stored here.
    public long time[];

    /**
     * All three arrays share the capacity maxCount, so valid indices run 0 to maxCount - 1;
     * storedPoints starts at 0 and a negative maxCount throws NegativeArraySizeException.
     */
    public BoundedDataPoints(int maxCount) {
	minData = new float[maxCount];
	maxData = new float[maxCount];
	time  = new long[maxCount];

	allocatedPoints = maxCount;    // remember allocated size.
	storedPoints = 0;                   // no points stored in yet.
    }
}
