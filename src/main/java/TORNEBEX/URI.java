package TORNEBEX;

import java.text.ParseException;
import java.util.StringTokenizer;

/** URL */
public class URI {

	String protocol;

	String host;

	int relativePort;

	String dataSrcName;

	TimeInterval timePeriodReq;

	boolean hasTimePeriod = false;

	public URI(String addr) {
		// Delimiters come back as tokens, so each separator is consumed by its own nextToken call.
		StringTokenizer uri = new StringTokenizer(addr, ":", true);
		protocol = uri.nextToken();
		/* colon sign */
		uri.nextToken();
		/* slash */
		uri.nextToken("/");
		/* second slash */
		uri.nextToken();
		/*
		 * Skip everything behind second slash up to colon sign
		 */
		host = uri.nextToken(":");
		/* colon sign */
		uri.nextToken();
		String port = uri.nextToken("/");
		try {
			relativePort = Integer.parseInt(port);
		} catch (NumberFormatException n) {
			throw new IllegalArgumentException("Could not parse relative port!", n);
		}
		if (uri.hasMoreTokens()) {
			/* slash */
			uri.nextToken();
			if (uri.hasMoreTokens()) {
				String file = uri.nextToken("#");
				if (file != null) {
					// The name keeps a leading slash, e.g. "/dir/name" from "...:2/dir/name".
					dataSrcName = new String("/" + file);
				}
				if (uri.hasMoreTokens()) {
					/* # */
					uri.nextToken();
					String st = uri.nextToken("_");
					/* underscore */
					uri.nextToken();
					if (st != null) {
						// Joins the fields before and after the first underscore with a "T", e.g.
						// A and B become "ATB", which Epoch then parses.
						String time = new String(st + "T"
								+ uri.nextToken("_"));
						/* underscore */
						uri.nextToken();
						if (time != null) {
							String interval = uri.nextToken();
							if (interval != null) {
								// Set before parsing and cleared again on failure, in which case
								// timePeriodReq stays unset.
								hasTimePeriod = true;
								try {
									Epoch t = new Epoch(time);
									int sec = Integer.parseInt(interval);
									timePeriodReq = new TimeInterval(t,
											new Epoch(sec, 0));
								} catch (ParseException p) {
									hasTimePeriod = false;
									System.err
											.println("Could not parse start time!");
								} catch (NumberFormatException e) {
									hasTimePeriod = false;
									System.err.println("Incorrect date format!");
								}
							}
						}
					}
				}
			}
		}
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return relativePort;
	}

	public String getFile() {
		return dataSrcName;
	}

	public void setFile(String f) {
		dataSrcName = new String(f);
	}

	public boolean hasTimeInterval() {
		return hasTimePeriod;
	}

	public TimeInterval getInterval() {
		return timePeriodReq;
	}

	public void setInterval(TimeInterval t) {
		timePeriodReq = new TimeInterval(t);
		// Also turns on hasTimePeriod, so toString appends the interval.
		hasTimePeriod = true;
	}

	public String toString() {
		// Without a name the result ends in "/" and drops any interval; with one, the interval is
		// written by TimeInterval.toString as start_seconds.
		String uri = new String(protocol + "://" + host + ":" + relativePort);
		if (dataSrcName != null) {
			if (hasTimePeriod) {
				return new String(uri + dataSrcName + "#" + timePeriodReq);
			} else {
				return new String(uri + dataSrcName);
			}
		} else
			return new String(uri + "/");
	}
}
