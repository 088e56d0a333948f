/*
 * A time span given as a start Epoch plus a duration, whose end is their sum; the pair (0, -1)
 * built by forever marks an unbounded span.
 */
package TORNEBEX;

public class TimeInterval {
	Epoch start;
	Epoch interval; 
	
	public TimeInterval(){
		start = new Epoch();
		interval = new Epoch();
	};
	
	public TimeInterval(Epoch start, Epoch interval){
		this.start = new Epoch (start);
		this.interval = new Epoch (interval);
	};
	
	public TimeInterval(TimeInterval t){
		start = new Epoch (t.start);
		interval = new Epoch (t.interval);
	};
	
	public TimeInterval(long start, long interval){
	this.start = new Epoch (start);
	this.interval = new Epoch (interval);
	};
	
	/**
	 * Returns the stored start object itself, so a caller that changes it also alters this
	 * interval.
	 */
	public Epoch earliestBound()
	{
		return start;
	};
	
	public Epoch latestBound()
	{
		return Epoch.add(start,interval);
	};
	
	public Epoch duration()
	{
		return interval;
	};
	
	 static public TimeInterval forever()
	{
		return new TimeInterval(0,-1);
	};
	
	public boolean isForever()
	{
		if (interval.toLongNs() == -1){
			return true;
		}else return false;
	};
	
	public boolean isPartOf(TimeInterval t){
		// False only when t starts after this interval ends or ends before it starts, so any
		// overlap counts as true.
		if (t.earliestBound().isLaterThan(latestBound())||t.latestBound().isEarlierThan(earliestBound())){
			return false;	
		}else return true;
	};
	
	public boolean isWithIn(TimeInterval t2){
		// True when this interval lies inside t2, with t2 starting earlier and ending later.
		if (t2.earliestBound().isEarlierThan(earliestBound())&& t2.latestBound().isLaterThan(latestBound()))
		{
			return true;
		}else return false;		
	};
	
	
	public String toString(){
	// Only the seconds field of the duration is printed.
	return start+"_"+interval.s;
	
	};
}
