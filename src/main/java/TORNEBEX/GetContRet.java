package TORNEBEX;

/*
  Set the table of intervals returned "sections" values with continuous data
  sevtions
*/


public class GetContRet {

	public int sections;      /* number of sections returneb */
	public Epoch secStart[];     /* start times of returned sections one value */
	public Epoch secInterv[];    /* interval sizes of returned sections one value */

	public String message[];	/* one message for each returned
								 * continuous section */

	public GetContRet(int sections) {

		// Every slot starts as a zero Epoch so callers can fill fields in place; message entries
		// stay null. A negative count throws NegativeArraySizeException.
		this.sections = sections;
		secStart   = new Epoch[sections];
		secInterv  = new Epoch[sections];
		for(int index = 0; index < sections; index++) {
			secStart[index] = new Epoch();
			secInterv[index] = new Epoch();
		}
		message   = new String[sections];

	}

	/*
		Returns an array containing long values inside the equivalent
		TimeInterval parameter
	*/
	public long[] subIntervalLong(TimeInterval interval) {
		long[] longTable;

		// A forever interval returns every section. Otherwise only sections for which
		// interval.isPartOf holds are kept, in their original order.
		if(!interval.isForever()) {
		int includedSections = 0;
			// Sized for the case where all sections match; only the first includedSections entries
			// are used.
			int[] includedIndices = new int[sections];

		for(int section = 0; section < sections; section++) {
				TimeInterval sectionInt = new TimeInterval(secStart[section],
										secInterv[section]);
				if(interval.isPartOf(sectionInt)) {
					includedIndices[includedSections++] = section;
			}
		}

		// Same layout as DbSession.getRecursiveCont: start then interval in nanoseconds, per
		// section.
		longTable = new long[2*includedSections];

		for(int section = 0; section < includedSections; section++) {
		    longTable[2*section]  	 = secStart[includedIndices[section]].toLongNs();
		    longTable[2*section + 1] = secInterv[includedIndices[section]].toLongNs();
		}
		}
		else {
			longTable = new long[2*sections];

			for(int section = 0; section < sections; section++) {
		    	longTable[2*section]   = secStart[section].toLongNs();
		    	longTable[2*section+1] = secInterv[section].toLongNs();
			}
		}
		return longTable;
	}

}
