/*
 * Defines the integer codes of the TORNEBEX protocol as static constants. They fall into groups:
 * errors, reply warning flags, units, quantities, reduction types, gap-fill methods, scale types,
 * transfer types and undefined markers. Three static methods turn error, unit and quantity codes
 * into text. Each method is a plain switch with a default string for any code it does not list, so
 * none of them returns null. The groups reuse the same small numbers, so a code only has meaning
 * together with the field it came from. SciData compares its received pack byte against
 * DbPACK_TIMETAG, throws DbBAD_LENGTH itself and calls DbQuantityString to name a quantity.
 */
package TORNEBEX;

/** TORNEBEX protocol codes for error messages, warnings, and different definitions. */
class ProtocolCode {
	// Database errors.
	static final int DbSUCCESS = 0;

	/**
	 * Error codes 1 through 17 run without gaps; 18 and 19 are not defined. DbErrorString maps 18
	 * and 19 to "unknown error", as it does any negative code and anything above 29. SciData
	 * throws a DbException carrying this code whenever the reply's error byte is positive.
	 */
	static final int DbBAD_DROP = 1;

	/**
	 * DbErrorString describes this code as "no data", so user messages for it read that way rather
	 * than naming time.
	 */
	static final int DbBAD_TIME = 2;

	static final int DbBAD_PROJECT = 3;

	static final int DbBAD_MEMBER = 4;

	static final int DbBAD_EOF = 5;

	static final int DbBAD_INSTRUMENT = 6;

	static final int DbBAD_SENSOR = 7;

	static final int DbBAD_SIGNAL = 8;

	static final int DbBAD_CHANNEL = 9;

	static final int DbBAD_PARAMETER = 10;

	static final int DbBAD_UNITS = 11;

	static final int DbBAD_REDUCTION = 12;

	static final int DbBAD_GAPFILL = 13;

	static final int DbBAD_ALLOC = 14;

	static final int DbBAD_INTERNAL = 15;

	static final int DbBAD_GAP = 16;

	static final int DbBAD_ZONE = 17;

	/**
	 * Numbering resumes at 20 after the gap at 18 and 19, and codes 20 to 29 then run without
	 * further gaps.
	 */
	static final int DbSUSPEND = 20;

	static final int DbBAD_REQUEST = 21;

	static final int DbBAD_VALUE = 22;

	static final int DbBAD_ACCESS = 23;

	/**
	 * SciData also raises this code on its own, not only when the server sends it. It does so for
	 * a negative segment count and for a segment whose float count would exceed Integer.MAX_VALUE.
	 */
	static final int DbBAD_LENGTH = 24;

	static final int DbNOT_IMPLEMENTED = 25;

	static final int DbBAD_INTERVAL = 26;

	static final int DbBAD_MESSAGE = 27;

	static final int DbBAD_MEMLIMIT = 28;

	static final int DbBAD_FILE = 29;

	// Possible warnings in a DbGetDataReply:
	static final int DbWARN_DROP = 1; // suppressed due to data drop

	/**
	 * The warning values are distinct powers of two (1, 2, 4, 16, 4096, 8192), so several can be
	 * set in one int and each is tested with a bitwise AND. For example, 4096 | 8192 = 12288
	 * carries both the response and calibration flags. They share values with error codes
	 * (DbWARN_DROP and DbBAD_DROP are both 1) but live in a separate field.
	 */
	static final int DbWARN_PART = 2; // partial data do to interval truncation

	static final int DbWARN_EOF = 4; // suppressed due to end of file

	static final int DbWARN_GAP = 16; // SCI-data contains one or more gaps

	static final int DbWARN_CORR = 4096; // instrumental response applied

	static final int DbWARN_CAL = 8192; // calibration to SI applied

	// Possible units.
	static final int DbUN_TM = 1;

	static final int DbUN_CORR = 2;

	static final int DbUN_PHYS = 3;

	/**
	 * Codes 4 and 5 have no case in DbUnitString, so they come back as "undefined unit".
	 */
	static final int DbUN_VAR_META = 4;

	static final int DbUN_GLOBAL_META = 5;

	/**
	 * Units 10 to 35 are plain physical units. The numbering then jumps to 51, so 36 to 50 are not
	 * defined and print as "undefined unit".
	 */
	static final int DbUN_METER = 10; // SI units

	static final int DbUN_KILOMETER = 11;

	static final int DbUN_M_PER_S = 12;

	static final int DbUN_VOLT = 13;

	static final int DbUN_V_PER_M = 14;

	static final int DbUN_MV_PER_M = 15;

	static final int DbUN_V_PER_M_SQR_PER_HZ = 16;

	static final int DbUN_MV_PER_M_SQR_PER_HZ = 17;

	static final int DbUN_AMPERE = 18;

	static final int DbUN_MICRO_AMP = 19;

	static final int DbUN_TESLA = 20;

	static final int DbUN_NANO_TESLA = 21;

	static final int DbUN_KELVIN = 22;

	static final int DbUN_HZ = 23;

	static final int DbUN_PROCENT = 24;

	static final int DbUN_DECIBELL = 25;

	static final int DbUN_CELCIUS = 26;

	static final int DbUN_EV = 27;

	static final int DbUN_KILO_EV = 28;

	static final int DbUN_DEGREES = 29;

	static final int DbUN_KM_PER_S = 30;

	static final int DbUN_NT_SQR_PER_HZ = 31;

	static final int DbUN_SECONDS = 32;

	static final int DbUN_PICO_TESLA = 33;

	static final int DbUN_NANO_AMP = 34;

	static final int DbUN_MILLI_AMP = 35;

	static final int DbUN_LOG_MV_PER_M_SQR = 51; // logarithms of SI units

	static final int DbUN_LOG_NANO_TESLA_SQR = 52;

	/**
	 * Codes 53 to 56 continue the numbering after the two logarithmic units but are not
	 * logarithmic themselves. DbUnitString prints 53 as "h" and 54 as "yes=1,no=0".
	 */
	static final int DbUN_HOURS = 53;

	static final int DbUN_YES_OR_NO = 54;

	static final int DbUN_RADIANS = 55;

	static final int DbUN_PT_SQR_PER_HZ = 56;

	// Quantities.
	static final int DbQTY_AMPLITUDE = 1;

	static final int DbQTY_FREQUENCY = 2;

	static final int DbQTY_POWER = 3;

	static final int DbQTY_COUNTS = 4;

	static final int DbQTY_ENERGY = 5;

	static final int DbQTY_ANGLE = 6;

	static final int DbQTY_MASS = 7;

	static final int DbQTY_CHARGE = 8;

	static final int DbQTY_COUNTSSQUARED = 9;

	static final int DbQTY_TIME = 10;

	static final int DbQTY_DISTANCE = 11;

	static final int DbQTY_VELOCITY = 12;

	static final int DbQTY_TEMPERATURE = 13;

	static final int DbQTY_CURRENT = 14;

	static final int DbQTY_VOLTAGE = 15;

	/**
	 * Vector stands apart at 77 rather than following 15. No quantity constant uses 0, because
	 * SciData reserves a zero quantity byte for a quantity name sent as text.
	 */
	static final int DbQTY_VECTOR = 77;

	// Reduction types.
	static final int DbRED_NONE = 1;

	/**
	 * None of the reduction, gap-fill, scale or transfer groups uses 0, which is the value of
	 * DbUNDEF and DbUNUSED. SciData keeps the received reduction, gap-fill and pack values in byte
	 * fields.
	 */
	static final int DbRED_AVERAGE = 2;

	static final int DbRED_RESAMPLE = 3;

	static final int DbRED_SKIP = 4;

	static final int DbRED_MIN = 5;

	static final int DbRED_MAX = 6;

	// Gap fill methods.
	static final int DbGAP_NAN = 1;

	static final int DbGAP_INTERPOL = 2;

	static final int DbGAP_ZERO = 3;

	static final int DbGAP_MERGE = 4;

	// Scale types.
	static final int DbSCALE_LIN = 1;

	/**
	 * SciData stores the received scale code in its scaleType field.
	 */
	static final int DbSCALE_LOG = 2;

	static final int DbSCALE_IRREGULAR = 3;

	// Transfer types.
	static final int DbPACK_TIMETAG = 1;

	/**
	 * SciData reads a per-sample time-tag block only when pack equals DbPACK_TIMETAG. For the
	 * other transfer types it reads the segment table and then the data floats.
	 */
	static final int DbPACK_SEGMENT = 2;

	static final int DbPACK_FILL = 3;

	// Database undefined values.
	static final int DbUNDEF = 0;

	/**
	 * DbUNDEF and DbUNUSED share 0 with DbSUCCESS, so a 0 read from a reply means success,
	 * undefined or unused depending only on which field held it.
	 */
	static final int DbUNUSED = 0;

	// Return a string containing description of a error code.
	static String DbErrorString(int code) {
		String description;
		// Any code without a case falls to "unknown error". For example, 18 and -1 both give that
		// text, while 20 gives "suspended".
		switch (code) {
		case DbSUCCESS:
			description = "no error";
			break;
		case DbBAD_DROP:
			description = "data drop";
			break;
		case DbBAD_TIME:
			description = "no data";
			break;
		case DbBAD_PROJECT:
			description = "bad project";
			break;
		case DbBAD_MEMBER:
			description = "bad member";
			break;
		case DbBAD_EOF:
			description = "end of file";
			break;
		case DbBAD_INSTRUMENT:
			description = "bad instrument";
			break;
		case DbBAD_SENSOR:
			description = "bad sensor";
			break;
		case DbBAD_SIGNAL:
			description = "bad signal";
			break;
		case DbBAD_CHANNEL:
			description = "bad channel";
			break;
		case DbBAD_PARAMETER:
			description = "bad parameter";
			break;
		case DbBAD_UNITS:
			description = "bad units";
			break;
		case DbBAD_REDUCTION:
			description = "bad reduction";
			break;
		case DbBAD_GAPFILL:
			description = "bad gapfill";
			break;
		case DbBAD_ALLOC:
			description = "out of memory";
			break;
		case DbBAD_INTERNAL:
			description = "internal error, possible server crash.";
			break;
		case DbBAD_GAP:
			description = "data gap";
			break;
		case DbBAD_ZONE:
			description = "bad zone (between two samples)";
			break;
		case DbSUSPEND:
			description = "suspended";
			break;
		case DbBAD_REQUEST:
			description = "bad protocol request";
			break;
		case DbBAD_VALUE:
			description = "bad parameter value";
			break;
		case DbBAD_ACCESS:
			description = "data access denied";
			break;
		case DbBAD_LENGTH:
			description = "protocol length error";
			break;
		case DbNOT_IMPLEMENTED:
			description = "not implemented";
			break;
		case DbBAD_INTERVAL:
			description = "bad interval";
			break;
		case DbBAD_MESSAGE:
			description = "bad message";
			break;
		case DbBAD_MEMLIMIT:
			description = "memory limit exceeded";
			break;
		case DbBAD_FILE:
			description = "file system error, (missing file or wrong permissions).";
			break;
		default:
			description = "unknown error";
			break;
		}
		return description;
	}

	// Return a string containing description of a unit.
	static String DbUnitString(final int unit) {
		String description;
		// Only the listed unit codes get a symbol. Codes 4 and 5 and every number in the gaps (6
		// to 9, 36 to 50, above 56) fall to "undefined unit". The first three cases give words
		// rather than symbols because they describe the kind of value, not a physical unit.
		switch (unit) {
		case DbUN_TM:
			description = "tm units";
			break;
		case DbUN_CORR:
			description = "corrected units";
			break;
		case DbUN_PHYS:
			description = "physical units";
			break;
		case DbUN_METER:
			description = "m";
			break;
		case DbUN_KILOMETER:
			description = "km";
			break;
		case DbUN_M_PER_S:
			description = "m/s";
			break;
		case DbUN_VOLT:
			description = "V";
			break;
		case DbUN_V_PER_M:
			description = "V/m";
			break;
		case DbUN_MV_PER_M:
			description = "mV/m";
			break;
		case DbUN_V_PER_M_SQR_PER_HZ:
			description = "(V/m)^2/Hz";
			break;
		case DbUN_MV_PER_M_SQR_PER_HZ:
			description = "(mV/m)^2/Hz";
			break;
		case DbUN_AMPERE:
			description = "A";
			break;
		case DbUN_MICRO_AMP:
			description = "uA";
			break;
		case DbUN_TESLA:
			description = "T";
			break;
		case DbUN_NANO_TESLA:
			description = "nT";
			break;
		case DbUN_PICO_TESLA:
			description = "pT";
			break;
		case DbUN_KELVIN:
			description = "K";
			break;
		case DbUN_HZ:
			description = "Hz";
			break;
		case DbUN_PROCENT:
			description = "%";
			break;
		case DbUN_DECIBELL:
			description = "dB";
			break;
		case DbUN_CELCIUS:
			description = "degC";
			break;
		case DbUN_EV:
			description = "eV";
			break;
		case DbUN_KILO_EV:
			description = "keV";
			break;
		case DbUN_DEGREES:
			description = "deg";
			break;
		case DbUN_KM_PER_S:
			description = "km/s";
			break;
		case DbUN_NT_SQR_PER_HZ:
			description = "(nT)^2/Hz";
			break;
		case DbUN_PT_SQR_PER_HZ:
			description = "(pT)^2/Hz";
			break;
		case DbUN_SECONDS:
			description = "sec";
			break;
		case DbUN_LOG_MV_PER_M_SQR:
			description = "log10((mV/m)^2)";
			break;
		case DbUN_LOG_NANO_TESLA_SQR:
			description = "log10((nT)^2)";
			break;
		case DbUN_HOURS:
			description = "h";
			break;
		case DbUN_YES_OR_NO:
			// Yes/no values are coded as 1 and 0, and this text spells that encoding out for the
			// reader.
			description = "yes=1,no=0";
			break;
		case DbUN_RADIANS:
			description = "rad";
			break;
		case DbUN_NANO_AMP:
			description = "nA";
			break;
		case DbUN_MILLI_AMP:
			description = "mA";
			break;
		default:
			description = "undefined unit";
			break;
		}
		return description;
	}

	// Return a string containing the description of a quantity.
	static String DbQuantityString(final int quantity) {
		String description;
		// SciData calls this only for a nonzero quantity code, e.g. 2 gives "frequency". A direct
		// call with 0 or any unlisted code returns "undefined quantity".
		switch (quantity) {
		case DbQTY_AMPLITUDE:
			description = "amplitude";
			break;
		case DbQTY_FREQUENCY:
			description = "frequency";
			break;
		case DbQTY_POWER:
			description = "power";
			break;
		case DbQTY_COUNTS:
			description = "counts";
			break;
		case DbQTY_ENERGY:
			description = "energy";
			break;
		case DbQTY_ANGLE:
			description = "angle";
			break;
		case DbQTY_MASS:
			description = "mass";
			break;
		case DbQTY_CHARGE:
			description = "charge";
			break;
		case DbQTY_COUNTSSQUARED:
			description = "counts squared";
			break;
		case DbQTY_TIME:
			description = "time";
			break;
		case DbQTY_DISTANCE:
			description = "distance";
			break;
		case DbQTY_VELOCITY:
			description = "velocity";
			break;
		case DbQTY_TEMPERATURE:
			description = "temperature";
			break;
		case DbQTY_CURRENT:
			description = "current";
			break;
		case DbQTY_VOLTAGE:
			description = "voltage";
			break;
		case DbQTY_VECTOR:
			description = "vector";
			break;
		default:
			description = "undefined quantity";
			break;
		}
		return description;
	}
}
