/*
 * Holds one reply of science data as segments, each a run of samples with a start time, an
 * interval, optional per-sample time tags and a flat float array, plus the metadata sent with
 * them. readSciData fills everything from a DataInput in wire order. It reads a 256-byte header,
 * whose positive error byte aborts with DbException. If there is at least one segment, it goes on
 * to a 512-byte data-info block, then a 256-byte coordinate block only when the header's black
 * byte is nonzero. After that come one 64-byte entry per segment, 8-byte time tags per sample only
 * for DbPACK_TIMETAG packing, and finally the floats of all segments. allocateSegments sizes the
 * per-segment arrays, and newSegment then claims indices 0, 1, 2 and so on, so it must follow
 * allocateSegments and run at most segments times.
 */
package TORNEBEX;

import java.io.DataInput;
import java.io.IOException;
import java.io.Serializable;

public class SciData implements Serializable {

	private static final long serialVersionUID = 3842949979638657018L;

	/**
	 * Row s holds samples[s] * vectorCount() floats; newSegment allocates it and readSciData fills
	 * it last.
	 */
	public float data[][];

	/*
	 * data[nummer på den tidsserien][vektorkomponent ( vx = *3 vy = *3+1,vz =
	 * *3+2) ]
	 */

	public Epoch[] start; /*
						 * tiden för startpunkten i varje tidserie som
						 * funktionsargument
						 */

	public Epoch[] interval; /* tiden mellan sluttid och starttid */

	/**
	 * Filled from the stream only for DbPACK_TIMETAG packing; otherwise each entry stays as the
	 * Epoch that newSegment created.
	 */
	public Epoch[][] time; /* tiden för samplen */

	public int[] samples;

	/**
	 * Count taken from the header; allocateSegments sizes every per-segment array to it.
	 */
	public int segments;

	/**
	 * Next segment index that newSegment hands out; allocateSegments resets it to 0.
	 */
	private int vacantSegment;

	/**
	 * Exponent for the number of values per sample; see vectorCount.
	 */
	public byte rank;

	public byte complete;

	public byte dataType;

	public byte dimension;

	public byte category;

	public int[] n;

	/* Metadata: */
	public byte reduction;

	public byte gapFill;

	public byte mapType;

	public byte pack;

	/**
	 * The header's own sample total. totalOfSamples sums samples[] instead of reading this field.
	 */
	public int totNrSamples;

	int units;

	int quantity;

	int scaleType;

	double scaleMin;

	double scaleMax;

	double samplingFreq;

	double filterFreq;

	String unitString;

	/**
	 * Either the text sent in the data-info block (quantity 0) or the name from
	 * ProtocolCode.DbQuantityString.
	 */
	String quantityString;

	String conversion;

	public int[][] map;

	public float[][] timeOffset; /* 3-row array with same length as map */

	public float[][] timeWindow; /* 3-row array with same length as map */

	public int referenceCoordinateSystem;

	public int coordinateSystem;

	/**
	 * Filled only when the header's black byte is nonzero, together with location and direction;
	 * otherwise left at zero.
	 */
	public double[][] rotationMatrix = new double[3][3];

	public double[] location = new double[3];

	public double[] direction = new double[3];

	/* End of metadata. */

	public DataSource spec;

	public String title;

	public String message;

	public String version;

	/**
	 * Bit set of ProtocolCode DbWARN_* flags exactly as sent in the header.
	 */
	public int warning;

	public SciData() {
	}

	public SciData(int seg) {
		allocateSegments(seg);
	}

	/**
	 * Discards any previous segments and makes arrays for seg segments. start and interval get
	 * fresh Epoch objects, while the data and time rows stay null until newSegment fills them. A
	 * negative seg throws NegativeArraySizeException, which readSciData avoids by checking first.
	 */
	public void allocateSegments(int seg) {
		segments = seg;
		vacantSegment = 0;
		data = new float[segments][];
		start = new Epoch[segments];
		interval = new Epoch[segments];
		for (int i = 0; i < segments; i++) {
			start[i] = new Epoch();
			interval[i] = new Epoch();
		}
		time = new Epoch[segments][];
		samples = new int[segments];
	}

	/**
	 * Sets up the next free segment for samp samples and returns its index. Calling it more than
	 * segments times throws ArrayIndexOutOfBoundsException at samples[seg]. samp * vectorCount()
	 * is int arithmetic, which readSciData checks for overflow before calling.
	 */
	public int newSegment(int samp) {
		int seg = vacantSegment;

		samples[seg] = samp;
		time[seg] = new Epoch[samp];
		for (int k = 0; k < samp; k++)
			time[seg][k] = new Epoch();
		data[seg] = new float[samp * vectorCount()];
		vacantSegment++;
		return seg;
	}

	/* Values a sample: 1 of a scalar, 3 of a vector (rank 1) */
	int vectorCount() {
		// Math.pow gives 3^rank as a floating-point value, and adding 0.5 before the cast rounds
		// it. So rank 0, 1 and 2 give 1, 3 and 9.
		return (int) ((Math.pow(3.0f, rank)) + 0.5f);
	}

	public int totalOfSamples() {
		int total = 0;
		for (int i = 0; i < segments; i++) {
			total += samples[i];
		}
		return total;
	}

	/**
	 * Needs at least one segment; with none, start[0] throws ArrayIndexOutOfBoundsException.
	 */
	public Epoch beginsAt() {
		return start[0];
	}

	public Epoch endsAt() {
		// End of the last segment: its start plus its interval, combined with Epoch.add.
		return Epoch.add(start[segments - 1], interval[segments - 1]);
	}

	public Epoch span() {
		return Epoch.subtract(endsAt(), beginsAt());
	}

	public void readSciData(DataInput is) throws DbException {
		int nbr = 0;
		int in32 = 0;
		byte black = 0;
		int in16 = 0;
		int nr = 0;
		int start_time = 0;
		int start_day = 0;
		int stop_time = 0;
		int no_samples = 0;
		int i, s;

		try {
			is.readByte(); /* version */
			// Signed byte, and only a positive value counts as an error. It is checked after the
			// rest of the header has been consumed.
			nbr = is.readByte(); /* error code */
			in16 = is.readShort();
			in32 = is.readInt(); /* session id */
			start_time = is.readShort();
			start_day = is.readShort();
			stop_time = is.readShort(); /* not used */
			nr = is.readShort();
			no_samples = is.readShort();
			is.readShort();
			is.readShort();
			is.skipBytes(2); /* member */
			rank = is.readByte();
			complete = is.readByte();
			dataType = is.readByte();
			dimension = is.readByte();
			category = is.readByte();

			reduction = is.readByte();
			gapFill = is.readByte();
			mapType = is.readByte();

			pack = is.readByte();
			is.readByte(); /* Spare1 */
			is.readByte(); /* Spare2 */

			// Nonzero means a coordinate block follows the data-info block.
			black = is.readByte();

			segments = is.readInt();

			totNrSamples = is.readInt();

			byte[] titleBytes = new byte[32];

			is.readFully(titleBytes, 0, 32);
			// The fixed 32-byte field is cut to the length NetConnection.cstrlen returns for it.
			title = new String(titleBytes, 0, NetConnection.cstrlen(titleBytes));

			byte[] messageBytes = new byte[64];
			is.readFully(messageBytes, 0, 64);
			message = new String(messageBytes, 0, NetConnection.cstrlen(messageBytes));

			byte[] versionBytes = new byte[32];
			is.readFully(versionBytes, 0, 32);
			version = new String(versionBytes, 0, NetConnection.cstrlen(versionBytes));

			warning = is.readInt();
			is.readInt(); /* start */
			is.readInt(); /* end */
			// Skips the rest of the header so that the next read starts at the data-info block.
			in32 = is.skipBytes(72);
			if (nbr > 0) {
				throw new DbException(nbr);
			}
		} catch (IOException e) {
			throw new DbException("Couldn't read GetDataReply", e);
		}

		// A negative count would make allocateSegments fail with NegativeArraySizeException, so it
		// is reported as DbBAD_LENGTH instead.
		if (segments < 0) {
			throw new DbException(ProtocolCode.DbBAD_LENGTH);
		}

		allocateSegments(segments);

		// With zero segments nothing more is read after the header, and the metadata fields keep
		// whatever values they had.
		if (segments != 0) {
			try {
				units = is.readByte();
				quantity = is.readByte();
				scaleType = is.readByte();
				in32 = is.skipBytes(5);
				scaleMin = is.readDouble();
				scaleMax = is.readDouble();
				samplingFreq = is.readDouble();
				filterFreq = is.readDouble();

				byte[] uString = new byte[32];
				is.readFully(uString, 0, 32);
				// Unlike the header strings, the whole 32-byte field becomes the string, without a
				// cstrlen cut.
				unitString = new String(uString);

				byte[] qString = new byte[32];
				is.readFully(qString, 0, 32);

				// A zero quantity code means the text field names the quantity; any other code is
				// looked up in ProtocolCode.
				if (quantity == 0)
					quantityString = new String(qString);
				else
					quantityString = ProtocolCode.DbQuantityString(quantity);

				byte[] conv = new byte[80];
				is.readFully(conv, 0, 80);
				conversion = new String(conv);

				in32 = is.skipBytes(328); /* Sensor- and signal specifiactions */
			} catch (IOException e) {
				throw new DbException("Couldn't read DbDataInfo", e);
			}

			if (black != 0) {
				try {
					referenceCoordinateSystem = is.readByte();
					coordinateSystem = is.readByte();
					in32 = is.skipBytes(6);

					rotationMatrix[0][0] = is.readDouble();
					rotationMatrix[0][1] = is.readDouble();
					rotationMatrix[0][2] = is.readDouble();

					rotationMatrix[1][0] = is.readDouble();
					rotationMatrix[1][1] = is.readDouble();
					rotationMatrix[1][2] = is.readDouble();

					rotationMatrix[2][0] = is.readDouble();
					rotationMatrix[2][1] = is.readDouble();
					rotationMatrix[2][2] = is.readDouble();

					location[0] = is.readDouble();
					location[1] = is.readDouble();
					location[2] = is.readDouble();

					direction[0] = is.readDouble();
					direction[1] = is.readDouble();
					direction[2] = is.readDouble();

					in32 = is.skipBytes(128); /* skipping orientation */

				} catch (IOException e) {
					throw new DbException("Couldn't read DbCoordinateEntry", e);
				}
			}
			// Floats per sample, computed once from the rank read in the header.
			int segmentVectors = vectorCount();
			try {
				for (s = 0; s < segments; s++) {
					start[s].s = is.readInt();

					start[s].ns = is.readInt();

					interval[s].s = is.readInt();

					interval[s].ns = is.readInt();

					samples[s] = is.readInt();
					// The product is taken in long so that an oversized count is rejected before
					// newSegment multiplies in int. For example, rank 1 and 800000000 samples give
					// 2400000000 floats and raise DbBAD_LENGTH.
					if (samples[s] < 0
							|| (long) samples[s] * segmentVectors > Integer.MAX_VALUE) {
						throw new DbException(ProtocolCode.DbBAD_LENGTH);
					}

					in32 = is.skipBytes(44);
					// newSegment hands out index s here, because allocateSegments reset the
					// counter to 0 and segments are read in order.
					in32 = newSegment(samples[s]);
				}
			} catch (IOException e) {
				throw new DbException("Couldn't read DbDataSegmentEntry", e);
			}

			// Time tags come as one block for all segments, after the whole segment table and
			// before any data.
			if (pack == ProtocolCode.DbPACK_TIMETAG) {
				try {
					for (s = 0; s < segments; s++)
						for (i = 0; i < samples[s]; i++) {
							time[s][i].s = is.readInt();

							time[s][i].ns = is.readInt();

						}

				} catch (IOException e) {
					throw new DbException("Couldn't read Time Data", e);
				}
			}

			try {
				// Floats for segment 0 come first, then segment 1, and so on, each run samples[s]
				// * segmentVectors long.
				for (s = 0; s < segments; s++) {
					for (i = 0; i < samples[s] * segmentVectors; i++) {
						data[s][i] = is.readFloat();
					}
				}
			} catch (IOException e) {
				throw new DbException("Couldn't read Data", e);
			}
		} // More then 0 segments read
	};
}
