/*
 * Opens a TCP connection to a database server, performs a fixed binary handshake, and then
 * exchanges fixed-size big-endian request and reply records over the same socket. Raw fields go
 * through DbOutRaw. The zero padding between them goes through the buffered writer DbOut, which is
 * flushed after each padding write so the bytes stay in order on the wire. Each public request
 * method writes one request and then reads its reply from DbInRaw, so calls must not interleave.
 * getData_red and getData_LtdMem reduce GetData replies to per-bin minimum and maximum values. A
 * read or write failure in the request methods ends the process with System.exit(1).
 */
package TORNEBEX;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class NetConnection implements DatabaseConnection {

  /**
   * Base port number; open connects to this plus portInc, so a portInc of 2 gives port 14736.
   */
  final static int TornebexPort = 14734;

  String TornebexHost;
  int portInc;


  Socket DbSock = null;
  /**
   * DbOut and DbOutRaw both wrap the socket's output stream. DataOutputStream writes straight
   * through, while the BufferedWriter holds characters until flushed, so each padding write is
   * followed by a flush before the next raw field.
   */
  BufferedWriter DbOut = null;
  DataOutputStream DbOutRaw = null;
  BufferedInputStream DbInBuf = null;
  DataInputStream DbInRaw = null;
  /**
   * Taken from bytes 2 and 3 of every reply read by recv_GetDataReply.
   */
  short dbh_sequenceNumber;

  /**
   * Client prefix values sent by open; majorVersion, minorVersion and tinyVersion are later
   * overwritten with the server's values read in step 2.
   */
  public byte byteOrder;
  public byte fpFormat;
  public short majorVersion, minorVersion, tinyVersion;
  public String AuthProto, AuthString;
  public byte disableSpawn;
  private short nbytesAuthProto, nbytesAuthString, nbytesVendor;

  /**
   * Server setup prefix; length is also overwritten by each recv_GetDataReply with the reply's
   * length word.
   */
  public byte success;
  public byte lengthReason;
  public int length;
  public short useDatabase;

  /**
   * Server setup data; these hold meaningful values only after open has completed.
   */
  public int vendorRelease, ridBase, ridMask;
  public short maxRequestSize;
  public byte numRoots, version, release;
  public short patchLevel;
  public String vendor;

  public NetConnection() throws UnknownHostException, IOException {
    this("tornebex-server.example", 0);
  }

  /**
   * The constructor fills in the client prefix and connects at once, so a failed connection
   * surfaces as an IOException from construction.
   */
  public NetConnection(String inTornebexHost, int inportInc) throws UnknownHostException, IOException {
    TornebexHost = inTornebexHost;
    portInc = inportInc;
    byteOrder = (byte) 'B'; // network order (corresponds to big-endian)
    fpFormat = 1; // IEEE format
    majorVersion = 2;
    minorVersion = 1;
    tinyVersion = 1;
    AuthProto = "SIMPLE" + (char) 0;
    AuthString = "LOGNAME guest CUI_USERNAME unknown CUI_SESSION_KEY unknown" + (char) 0;
    disableSpawn = 0;
    // The lengths are taken before padding, so the prefix announces 7 and 59 bytes while 8 and 60
    // bytes are actually sent.
    nbytesAuthProto = (short) AuthProto.length();
    nbytesAuthString = (short) AuthString.length();
    // The strings already carry their terminating zero, so "SIMPLE" plus NUL (7 chars) gains one
    // more zero and becomes 8.
    AuthProto = padmult4(AuthProto);
    AuthString = padmult4(AuthString);
    this.open();
  }

  @Override
  public void open() throws UnknownHostException, IOException {
    // Get socket at host and port, make buffered output stream
    // Step 0. Open socket
    try {
      // Any failure while creating the socket or its streams is rethrown as a single IOException
      // that names only the host.
      DbSock = new Socket(this.TornebexHost, TornebexPort + portInc);
      DbOut = new BufferedWriter(new OutputStreamWriter(DbSock.getOutputStream()));
      // Unlike DbOut, this stream has no buffer of its own, so its bytes reach the socket as they
      // are written.
      DbOutRaw = new DataOutputStream(DbSock.getOutputStream());
      // All replies are read through this 2048-byte buffer via DbInRaw.
      DbInBuf = new BufferedInputStream(DbSock.getInputStream(), 2048);
      DbInRaw = new DataInputStream(DbInBuf);
    } catch (IOException e) {
      throw new IOException("NetConnection: Couldn't connect to: " + this.TornebexHost);
    }
    // Step 1: Write client prefix
    try {
      // set up initial exchange with server
      DbOutRaw.flush();
      // These fields total 13 bytes; with the 51 padding bytes that follow, the fixed prefix is 64
      // bytes before the padded auth strings.
      DbOutRaw.writeByte(byteOrder);
      DbOutRaw.writeByte(fpFormat);
      DbOutRaw.writeShort(majorVersion);
      DbOutRaw.writeShort(minorVersion);
      DbOutRaw.writeShort(nbytesAuthProto);
      DbOutRaw.writeShort(nbytesAuthString);
      DbOutRaw.writeShort(tinyVersion);
      DbOutRaw.writeByte(disableSpawn);
      // Warning, padding has to be multiple of 4-bytes
      char[] pad51 = new char[51];
      // Padding and both auth strings go through the writer and are pushed out by the single flush
      // below, after the raw fields already sent.
      DbOut.write(pad51, 0, 51);
      DbOut.write(AuthProto, 0, AuthProto.length());
      DbOut.write(AuthString, 0, AuthString.length());
      DbOut.flush();
    } catch (java.io.IOException e) {
      throw new IOException("Couldn't write DbConnClientPrefix", e);
    }

    // Step 2: Read the server setup prefix
    try {
      // The setup prefix is 12 bytes of fields plus 52 skipped, 64 in total.
      success = DbInRaw.readByte();
      lengthReason = DbInRaw.readByte();
      majorVersion = DbInRaw.readShort();
      minorVersion = DbInRaw.readShort();
      length = DbInRaw.readShort();
      useDatabase = DbInRaw.readShort();
      tinyVersion = DbInRaw.readShort();
      DbInRaw.skipBytes(52);
    } catch (java.io.IOException e) {
      throw new IOException("Couldn't read DbConnSetupPrefix", e);
    }

    // Step 3: Read in DbConnSetup data
    try {
      // 20 bytes of fields plus 44 skipped make 64. patchLevel is a short but takes only one byte
      // here.
      this.vendorRelease = DbInRaw.readInt();
      this.ridBase = DbInRaw.readInt();
      this.ridMask = DbInRaw.readInt();
      this.nbytesVendor = DbInRaw.readShort();
      this.maxRequestSize = DbInRaw.readShort();
      this.numRoots = DbInRaw.readByte();
      this.version = DbInRaw.readByte();
      this.release = DbInRaw.readByte();
      this.patchLevel = DbInRaw.readByte();
      DbInRaw.skipBytes(44);
      // The count is rejected before it sizes an array, and the vendor bytes are read rounded up
      // to four, so a length of 5 reads 8 bytes.
      if (nbytesVendor < 0)
        throw new IOException("Invalid vendor length in DbConnSetup");
      // Vendor string is padded to a multiple of 4 bytes
      byte[] bytesin = new byte[ceilmod4(nbytesVendor)];
      DbInRaw.readFully(bytesin, 0, ceilmod4(nbytesVendor));
      // Decoded with the platform charset and not cut at the first zero, so any padding zeros
      // remain in vendor.
      vendor = new String(bytesin);
    } catch (java.io.IOException e) {
      throw new IOException("Couldn't read DbConnSetup", e);
    }

  }

  @Override
  public SciData getData(DbDataRequest r) throws DbException {
    // readSciData consumes the reply from the shared input stream, so the next request starts on a
    // clean stream only if it reads the reply completely.
    SciData theData = new SciData();
    send_GetDataReq(r);
    theData.readSciData(DbInRaw);
    return theData;
  }

  /**
   * Reduces one GetData reply to at most `boundaries` bins. It first walks the segment table to
   * find the (segment, sample) index at which each bin ends. It then scans the first component of
   * every sample, keeping a running min and max, and stores them into the next point each time the
   * scan reaches the next recorded index.
   */
  public BoundedDataPoints getData_red(DbDataRequest r, int boundaries) {
    SciData theData = new SciData();
    int nextpoint = 0;
    int[] foundsamples = new int[boundaries];
    int[] foundsegment = new int[boundaries];
    BoundedDataPoints datapoints = new BoundedDataPoints(boundaries);

    // interval_tm holds the length of the request, not its end, so deltat is the bin width: 10 s
    // (1e10 ns) over 100 boundaries gives 1e8 ns. A boundaries of zero makes this division throw
    // ArithmeticException.
    long reqEnd = r.interval_tm.toLongNs();
    long reqStart = r.start_tm.toLongNs();
    long deltat = reqEnd / boundaries;
    long binStart, binEnd;
    long firstStart;

    // The first bin ends one width after the request start. It is pushed forward below until it
    // reaches the first segment.
    binEnd = reqStart + deltat;
    // Write request
    send_GetDataReq(r);
    // The reply header fills theData.segments and theData.totNrSamples, which size every later
    // read. With no segments nothing more is read and the empty datapoints is returned.
    recv_GetDataReply(theData);

    // Deal with the arrival segments

    if (theData.segments > 0) {
      // Skips the 512-byte DbDataInfo block, the same size recv_DbDataInfo reads field by field.
      try {
        // Skip data info
        DbInRaw.skipBytes(512);
      } catch (java.io.IOException e) {
        System.err.println("Couldn't skip DbDataInfo");
        System.exit(1);
      }
      int[] nrs = new int[theData.segments];
      try {
        // Locate first sample
        // Read first segment separately:
        int tmps = DbInRaw.readInt();
        int tmpns = DbInRaw.readInt();
        DbInRaw.readInt();
        DbInRaw.readInt();

        nrs[0] = DbInRaw.readInt();
        // Each count is bounded by the samples not yet claimed, so the running sum never passes
        // totNrSamples, and every (s, d) in the data loop stays inside x.
        if (nrs[0] < 0 || nrs[0] > theData.totNrSamples)
          throw new IOException("Invalid sample count in DbDataSegmentEntry");
        int sampleSum = nrs[0];
        DbInRaw.skipBytes(44);
        firstStart = Epoch.toLongNs(tmps, tmpns);

        // Moves binEnd forward whole widths until it is at or after the first segment start. With
        // start 0, width 100 and first segment at 250, binEnd goes 100, 200, 300, giving the bin
        // [200, 300).
        while (binEnd < firstStart)
          binEnd += deltat;
        binStart = binEnd - deltat;

        // Read the rest of the segments
        for (int s = 1; s < theData.segments; s++) {
          // Each segment entry is 64 bytes: four ints of start and end time, the sample count, and
          // 44 skipped bytes.
          int t0s = DbInRaw.readInt();
          int t0ns = DbInRaw.readInt();
          int tends = DbInRaw.readInt();
          int tendns = DbInRaw.readInt();
          nrs[s] = DbInRaw.readInt();
          if (nrs[s] < 0 || nrs[s] > theData.totNrSamples - sampleSum)
            throw new IOException("Invalid sample count in DbDataSegmentEntry");
          sampleSum += nrs[s];
          DbInRaw.skipBytes(44);

          long t0 = Epoch.toLongNs(t0s, t0ns);
          long tend = Epoch.toLongNs(tends, tendns);
          // At most one bin boundary is recorded per segment, and only while fewer than
          // `boundaries` points are recorded.
          if ((t0 + tend) > binEnd && nextpoint < boundaries) {
            // We're passing the limit
            foundsegment[nextpoint] = s;
            // The boundary sample is taken in proportion to how far into the segment binEnd falls:
            // 1000 samples, binEnd 2e8 ns after t0 and tend 1e9 give sample 200.
            foundsamples[nextpoint] =
                (int) Math.floor((float) nrs[s] * (float) (binEnd - t0) / (float) tend);
            // A negative index means binEnd lies before this segment starts, so the bin is closed
            // at the last sample of the previous segment.
            if (foundsamples[nextpoint] < 0) {
              foundsamples[nextpoint] = nrs[s - 1] - 1;
              foundsegment[nextpoint] = s - 1;
            }
            // Each point is stamped with the middle of its bin.
            datapoints.time[nextpoint] = binStart + deltat / 2;
            // After stepping one width, further bins that would end inside a gap before this
            // segment are skipped, so no point is made for them.
            binEnd += deltat;
            while (t0 > binEnd)
              binEnd += deltat;
            // A point whose position equals the previous one is not counted, and its slot is
            // reused by the next boundary found.
            binStart = binEnd - deltat;
            // A bin ending in a gap right after the last point's sample has none of its own
            if (nextpoint == 0 || foundsegment[nextpoint] != foundsegment[nextpoint - 1]
                || foundsamples[nextpoint] != foundsamples[nextpoint - 1])
              nextpoint++;
          }
        }
      } catch (java.io.IOException e) {
        System.err.println("Couldn't read DbDataSegmentEntry");
        System.exit(1);
      }

      // Read time-data (ignore)
      int i = 0;
      try {
        // Time data is eight bytes per sample. The cap on totNrSamples applied in
        // recv_GetDataReply keeps this product within int range.
        DbInRaw.skipBytes(8 * theData.totNrSamples);
      } catch (java.io.IOException e) {
        System.err.println("Couldn't skip Time Data");
        System.exit(1);
      }

      // Read data and process max and min values
      float max_global = -Float.MAX_VALUE, min_global = Float.MAX_VALUE;
      float max = -Float.MAX_VALUE, min = Float.MAX_VALUE;
      try {
        // Process data
        int vectors = theData.vectorCount();
        // Holds every component of every sample, four bytes each, read in one call.
        byte[] x = new byte[4 * vectors * theData.totNrSamples];
        DbInRaw.readFully(x);
        int i2 = 0;
        for (int s = 0; s < theData.segments; s++) {
          for (int d = 0; d < nrs[s]; d++) {
            short b1, b2, b3, b4;
            b1 = x[i2];
            b2 = x[i2 + 1];
            b3 = x[i2 + 2];
            b4 = x[i2 + 3];
            // Big-endian bytes are assembled by hand. The masks drop the sign extension of
            // negative bytes, so 0x3F 0x80 0x00 0x00 gives 0x3F800000, which is 1.0f.
            int binarydata = (b1 << 24) + (b2 << 16 & 0x00FFFFFF) + (b3 << 8 & 0x0000FFFF)
                + (b4 & 0x000000FF);
            float value = Float.intBitsToFloat(binarydata);
            // Steps a whole vector so that only the first component of each sample is examined.
            i2 += 4 * vectors; // the first component of a vector sample
            if (value > max)
              max = value;
            if (value > max_global)
              max_global = value;
            if (value < min)
              min = value;
            if (value < min_global)
              min_global = value;
            // When the scan reaches the recorded index of the next point, that point takes the min
            // and max seen since the previous point, and the running values restart.
            if (i < nextpoint && foundsegment[i] == s && foundsamples[i] == d) {
              datapoints.maxData[datapoints.storedPoints] = max;
              datapoints.minData[datapoints.storedPoints] = min;
              max = -Float.MAX_VALUE;
              min = Float.MAX_VALUE;
              i++;
              // storedPoints tracks i, so points stored equal boundaries reached, and no more than
              // nextpoint are ever stored.
              datapoints.storedPoints = i;
            }
          }
        }
      } catch (java.io.IOException e) {
        System.err.println("Couldn't read Data");
        System.exit(1);
      }

      // These hold extremes over all samples, including those after the last recorded boundary.
      datapoints.recordMax = max_global;
      datapoints.recordMin = min_global;
    }
    // With no segments, this returns the freshly built datapoints and leaves recordMax and
    // recordMin unset here.
    return datapoints;
  }

  /**
   * Keeps memory bounded by issuing one GetData request per bin and reading each value as it
   * arrives. Each bin with data produces exactly one point.
   */
  public BoundedDataPoints getData_LtdMem(DbDataRequest r, int boundaries) {
    SciData theData = new SciData();
    BoundedDataPoints datapoints = new BoundedDataPoints(boundaries);
    long reqEnd = r.interval_tm.toLongNs();
    long reqStart = r.start_tm.toLongNs();
    // The width is rounded up, so 10 ns over 3 boundaries gives 4. The loop then runs ceil(10/4) =
    // 3 times and never exceeds `boundaries` points. An interval of 0 gives no iterations.
    long deltat = (reqEnd + boundaries - 1) / boundaries;
    long binStart, binEnd;
    int s, d;

    // r_n takes new Epoch objects for each bin, so the caller's start_tm and interval_tm objects
    // are never mutated.
    DbDataRequest r_n = new DbDataRequest(r);
    float min_global = Float.MAX_VALUE;
    float max_global = -Float.MAX_VALUE;
    float f;
    binStart = reqStart;
    while (binStart < (reqStart + reqEnd)) {
      binEnd = binStart + deltat;

      r_n.start_tm = new Epoch(binStart);
      r_n.interval_tm = new Epoch(deltat);
      // Write request
      send_GetDataReq(r_n);

      // theData is reused; each reply header overwrites its counts before they are used.
      recv_GetDataReply(theData);

      // Deal with the arrival segments

      if (theData.segments > 0) {
        try {
          // Skip data info
          DbInRaw.skipBytes(512);
        } catch (java.io.IOException e) {
          System.err.println("Couldn't skip DbDataInfo");
          System.exit(1);
        }
        int[] nrs = new int[theData.segments];
        try {
          // Read segments
          for (s = 0; s < theData.segments; s++) {
            // The segment table is read in full to keep the stream aligned, but only sample counts
            // are kept.
            DbInRaw.readInt();
            DbInRaw.readInt();
            DbInRaw.readInt();
            DbInRaw.readInt();

            nrs[s] = DbInRaw.readInt();
            DbInRaw.skipBytes(44);
          }
        } catch (java.io.IOException e) {
          System.err.println("Couldn't read DbDataSegmentEntry");
          System.exit(1);
        }

        // Read time-data (ignore)
        try {
          // Eight bytes per sample are consumed here, as two ints.
          for (s = 0; s < theData.segments; s++) {
            for (d = 0; d < nrs[s]; d++) {
              DbInRaw.readInt();
              DbInRaw.readInt();
            }
          }
        } catch (java.io.IOException e) {
          System.err.println("Couldn't read Time Data");
          System.exit(1);
        }

        // Read data and process max and min values
        float max = -Float.MAX_VALUE;
        float min = Float.MAX_VALUE;
        int vectors = theData.vectorCount();
        try {
          // Process data

          for (s = 0; s < theData.segments; s++) {
            for (d = 0; d < nrs[s]; d++) {
              // readFloat decodes the big-endian value directly; the remaining vector components
              // are skipped.
              f = DbInRaw.readFloat();
              DbInRaw.skipBytes(4 * (vectors - 1)); // the first component of a vector sample
              if (f > max)
                max = f;
              if (f > max_global)
                max_global = f;
              if (f < min)
                min = f;
              if (f < min_global)
                min_global = f;
            }
          }
        } catch (java.io.IOException e) {
          System.err.println("Couldn't read Data");
          System.exit(1);
        }

        // A bin whose reply has no segments stores nothing, so time[] contains only bins with
        // data, in ascending order.
        datapoints.maxData[datapoints.storedPoints] = max;
        datapoints.minData[datapoints.storedPoints] = min;
        datapoints.time[datapoints.storedPoints] = (binStart + binEnd) / 2;
        datapoints.storedPoints++;
      }

      // binStart advances by the rounded-up width, so the last bin may extend past the requested
      // end.
      binStart = binEnd;
    }
    datapoints.recordMax = max_global;
    datapoints.recordMin = min_global;
    return datapoints;
  }

  @Override
  public DataSourceTreeNode query(DataSource d) {
    DataSourceTreeNode nodes = null;
    // MAGIC VALUES
    int flags = 0, requestSize = 16;
    try {
      // write DbReq::Header
      DbOutRaw.writeByte(45);
      DbOutRaw.writeByte(flags);
      DbOutRaw.writeShort(requestSize);
      // padding
      char[] pad8 = new char[8];
      DbOut.write(pad8, 0, 8);
      DbOut.flush();
      // write DbReq::Query
      DbOutRaw.writeShort(d.project);
      DbOutRaw.writeShort(d.member);
      DbOutRaw.writeShort(d.instrument);
      DbOutRaw.writeShort(d.sensor);
      DbOutRaw.writeShort(d.signal);
      DbOutRaw.writeShort(d.channel);
      DbOutRaw.writeShort(d.parameter);
      char[] pad2 = new char[2];
      DbOut.write(pad2, 0, 2);
      DbOut.flush();
      DbOutRaw.writeShort(d.level);
      // Fixed -1 sent after level, followed by 32 bytes of padding.
      DbOutRaw.writeShort(-1);
      // Padding
      char[] pad32 = new char[32];
      DbOut.write(pad32, 0, 32);
      DbOut.flush();
    } catch (IOException e) {
      System.err.println("Couldn't write DbReq header for Query");
      System.exit(1);
    }

    try {
      // Read the reply header
      DbInRaw.readByte();
      DbInRaw.readByte();
      DbInRaw.readShort();
      DbInRaw.readInt();
      short nodecount = DbInRaw.readShort();
      if (nodecount < 0)
        throw new IOException("Invalid node count in QueryReply");
      DbInRaw.skipBytes(22);
      // allocate memory for the implementation class based on entries (nodecount)
      nodes = new DataSourceTreeNode(nodecount);
      byte[] bytesin = new byte[32];
      // Each node entry is 96 bytes: value, groupId, 4 skipped, a 32-byte zero-terminated name,
      // and 56 skipped.
      for (int i = 0; i < nodecount; i++) {
        nodes.value[i] = DbInRaw.readShort();
        nodes.groupId[i] = DbInRaw.readShort();
        DbInRaw.skipBytes(4);
        DbInRaw.readFully(bytesin, 0, 32);
        // Last argument is the number of bytes up to the terminating zero
        nodes.name[i] = new String(bytesin, 0, cstrlen(bytesin));
        DbInRaw.skipBytes(56);
      }

    } catch (java.io.IOException e) {
      System.err.println("Couldn't read QueryReply: " + e);
      System.exit(1);
    }
    return nodes;
  }

  @Override
  public GetContRet getContent(DataSource d) {
    GetContRet theList = null;
    // MAGIC VALUES
    int messageType = 12, flags = 0, requestSize = 16;
    int vid = -1;

    try {
      DbOutRaw.writeByte(messageType);
      DbOutRaw.writeByte(flags);
      DbOutRaw.writeShort(requestSize);
      DbOutRaw.writeShort(d.project);
      DbOutRaw.writeShort(d.member);
      DbOutRaw.writeShort(d.instrument);
      DbOutRaw.writeShort(d.sensor);
      DbOutRaw.writeShort(d.signal);
      DbOutRaw.writeShort(d.channel);
      DbOutRaw.writeShort(d.parameter);
      char[] pad2 = new char[2];
      DbOut.write(pad2, 0, 2);
      DbOut.flush();
      // A fixed vid of -1 is sent after the data source fields.
      DbOutRaw.writeInt(vid);
      // padding
      char[] pad40 = new char[40];
      DbOut.write(pad40, 0, 40);
      DbOut.flush();
    } catch (IOException e) {
      System.err.println("Couldn't write DbReq header for Query");
      System.exit(1);
    }

    try {
      // Reply header: 10 bytes of fields including the section count, plus 118 skipped, 128 in
      // total.
      DbInRaw.readByte();
      DbInRaw.readByte();
      DbInRaw.readShort();
      DbInRaw.readInt();
      short sections = DbInRaw.readShort();
      if (sections < 0)
        throw new IOException("Invalid section count in DbGetContentReply");
      DbInRaw.skipBytes(118);
      theList = new GetContRet(sections);
      /* Now read an array of DbGetContentSectionEntry */
      byte[] bytesin = new byte[32];

      // Each section entry is 128 bytes. Seven shorts and 2 padding bytes are discarded, then come
      // the start and interval epochs, a 32-byte zero-terminated message, and 64 skipped bytes.
      for (int z = 0; z < theList.sections; z++) {
        DbInRaw.readShort();
        DbInRaw.readShort();
        DbInRaw.readShort();
        DbInRaw.readShort();
        DbInRaw.readShort();
        DbInRaw.readShort();
        DbInRaw.readShort();
        DbInRaw.skipBytes(2);
        // Writes into Epoch objects already held by GetContRet's arrays.
        theList.secStart[z].s = DbInRaw.readInt();
        theList.secStart[z].ns = DbInRaw.readInt();
        theList.secInterv[z].s = DbInRaw.readInt();
        theList.secInterv[z].ns = DbInRaw.readInt();
        DbInRaw.readFully(bytesin, 0, 32);
        theList.message[z] = new String(bytesin, 0, cstrlen(bytesin)); // Last argument is the
                                                                       // number of bytes up to
                                                                       // the terminating zero
        DbInRaw.skipBytes(64);
      }
    } catch (IOException e) {
      System.err.println("Couldn't read DbGetContentReply: " + e);
      System.exit(1);
    }
    return theList;
  }

  @Override
  public void close() {
    try {
      // Closing DbOut first flushes and closes the socket stream under it; any failure here ends
      // the process.
      DbOut.close();
      DbOutRaw.close();
      DbInRaw.close();
      DbSock.close();
    } catch (IOException e) {
      System.err.println("Couldn't close connection");
      System.exit(1);
    }
  }

  /**********************************************************************************************/

  public void send_GetDataReq(DbDataRequest r) {
    /* Write Request header and variables */
    int flags = 0;
    // The bytes written below total 128 (4 header, 16 times, 16 source fields and padding, 4 flag
    // bytes, 4 samples, 4 more flag bytes, 8 segments and version, 72 padding), which is 32
    // four-byte units.
    int requestSize = 32;

    try {
      DbOutRaw.writeByte(13); // minor opcode for GetData @offset 0
      DbOutRaw.writeByte(flags); // flags @offset 1
      DbOutRaw.writeShort(requestSize); // size. IMPORTANT for requests without tail like GetData
                                        // @offset 2
    } catch (java.io.IOException e) {
      System.err.println("Couldn't write DbReq header");
      System.exit(1);
    }

    try {
      // write DbReq::GetData
      DbOutRaw.writeInt(r.start_tm.s); // start epoch from 0 epoch
      DbOutRaw.writeInt(r.start_tm.ns);
      DbOutRaw.writeInt(r.interval_tm.s); // timespan
      DbOutRaw.writeInt(r.interval_tm.ns);
      // Datasource
      DbOutRaw.writeShort(r.project);
      DbOutRaw.writeShort(r.member);
      DbOutRaw.writeShort(r.instrument);
      DbOutRaw.writeShort(r.sensor);
      DbOutRaw.writeShort(r.signal);
      DbOutRaw.writeShort(r.channel);
      DbOutRaw.writeShort(r.parameter);
      // padding
      char[] pad2 = new char[2];
      // Each padding write is flushed immediately so it lands between the surrounding raw fields.
      DbOut.write(pad2, 0, 2);
      DbOut.flush();
      DbOutRaw.writeByte(r.units); // units
      DbOutRaw.writeByte(r.reduction); // reduction
      DbOutRaw.writeByte(r.gapFill); // Fill requested interval with zeroes. 1=yes 0=no
      DbOutRaw.writeByte(r.pack); // Pack data: 0=no ,1= 16 bit, 2=8bit 3=4bit(!!!
      // Sample rate dependent)
      DbOutRaw.writeInt(r.samples); // Samples
      DbOutRaw.writeByte(r.matrixCall); // matrixCall: 0=no ,1=yes. (rotate 3 component vector)
      DbOutRaw.writeByte(r.fromSystem); // from system
      DbOutRaw.writeByte(r.toSystem); // to system
      // Padding
      char[] pad1 = new char[1];
      DbOut.write(pad1, 0, 1);
      DbOut.flush();
      // Fill requested interval with segments: 0=no ,1=yes
      DbOutRaw.writeInt(r.segments);
      DbOutRaw.writeInt(r.dataVersion); // Data version
      // padding
      char[] pad72 = new char[72];
      DbOut.write(pad72, 0, 72);
      DbOut.flush();
    } catch (java.io.IOException e) {
      System.err.println("Couldn't write DbReq::GetData");
      System.exit(1);
    }

  }

  /**********************************************************************************************/

  public void recv_GetDataReply(SciData theData) {
    try {
      // The reply header is 256 bytes: 8 header bytes, 16 status bytes, 12 flag bytes, two counts,
      // three text fields of 32, 64 and 32 bytes, three ints and 72 skipped.
      DbInRaw.readByte();
      DbInRaw.readByte();
      // Only the sequence number and length are kept from the generic header; the status shorts
      // are read and discarded.
      dbh_sequenceNumber = DbInRaw.readShort();
      length = DbInRaw.readInt();
      DbInRaw.readShort(); // opcode: 0 = Get Data reply
      DbInRaw.readShort(); // unexpected: 0 = if unexpected error has occured.
      DbInRaw.readShort(); // badrequest: 0 = if request has been received and is syntactically
                           // correct.
      DbInRaw.readShort(); // badview: 0 = if datasource is ok in the current view
      DbInRaw.readShort(); // badmember: 0 = if the datasouce does not represent a proprietary
                           // data set
      DbInRaw.readShort(); // doesntexist: 0 = if the datasource is ok.
      DbInRaw.readShort(); // nodata: 0 = if the requested data set exists.
      DbInRaw.readShort(); // timeout: 0 = if the request has been completed within a reasonable
                           // time.

      theData.rank = DbInRaw.readByte(); // normal = 0
      theData.complete = DbInRaw.readByte(); // normal = 0
      theData.dataType = DbInRaw.readByte(); // normal = 0 int = 1 short = 2 byte = 3
      theData.dimension = DbInRaw.readByte();// normal =1
      theData.category = DbInRaw.readByte(); // normal = 0
      theData.reduction = DbInRaw.readByte();
      theData.gapFill = DbInRaw.readByte();
      theData.mapType = DbInRaw.readByte();
      theData.pack = DbInRaw.readByte();
      DbInRaw.readByte(); // from system
      DbInRaw.readByte(); // to system
      DbInRaw.readByte(); // reserved
      theData.segments = DbInRaw.readInt(); // number of segments
      theData.totNrSamples = DbInRaw.readInt(); // total number of samples in data block
      // Negative counts are rejected, and totNrSamples is capped so that 8 * totNrSamples, the
      // time block size, fits in an int.
      if (theData.segments < 0 || theData.totNrSamples < 0
          || theData.totNrSamples > Integer.MAX_VALUE / 8)
        throw new IOException("Invalid segment or sample count in GetDataReply");
      // Each text field has a fixed width and is cut at its first zero byte.
      theData.title = DbIn_readCstring(32);
      theData.message = DbIn_readCstring(64);
      theData.version = DbIn_readCstring(32);

      theData.warning = DbInRaw.readInt();
      DbInRaw.readInt(); // skip reserved
      DbInRaw.readInt(); // skip reserved
      DbInRaw.skipBytes(72);

    } catch (java.io.IOException e) {
      System.err.println("Couldn't read GetDataReply");
      System.exit(1);
    }

  }

  /**
   * Consumes a 512-byte DbDataInfo block: 8 bytes of flags and padding, 4 doubles, 144 bytes of
   * text and 328 skipped.
   */
  public void recv_DbDataInfo() {
    // All fields are read and discarded
    try {
      DbInRaw.readByte(); // pid
      DbInRaw.readByte(); // mid
      DbInRaw.readByte(); // flags
      DbInRaw.skipBytes(5);
      DbInRaw.readDouble(); // max
      DbInRaw.readDouble(); // min
      DbInRaw.readDouble(); // mean
      DbInRaw.readDouble(); // variance
      {
        // unit
        byte[] bytesin = new byte[32];
        DbInRaw.readFully(bytesin, 0, 32);
      }

      {
        // acronym
        byte[] bytesin = new byte[32];
        DbInRaw.readFully(bytesin, 0, 32);
      }
      {
        // description
        byte[] bytesin = new byte[80];
        DbInRaw.readFully(bytesin, 0, 80);
      }
      DbInRaw.skipBytes(328);

    } catch (java.io.IOException e) {
      System.err.println("Couldn't read DbDataInfo");
      System.exit(1);
    }

  }

  /**
   * Returns one {start, end} pair in nanoseconds per segment, and drains the rest of the reply so
   * the stream is ready for the next request.
   */
  @Override
  public long[][] getOverview(DbDataRequest r) {
    long[][] overview = null;
    SciData theData = new SciData();
    send_GetDataReq(r);
    recv_GetDataReply(theData);
    // With no segments the method returns null at once, reading nothing beyond the reply header.
    if (theData.segments == 0)
      return null;
    overview = new long[theData.segments][2];
    // Unlike getData_red, this reads the info block field by field instead of skipping it.
    recv_DbDataInfo();
    int t0s, t0ns, t1s, t1ns;
    // Two Epoch objects are reused for every segment only to convert seconds and nanoseconds with
    // toLongNs.
    Epoch d = new Epoch();
    Epoch dend = new Epoch();
    try {
      // Read segments
      for (int s = 0; s < theData.segments; s++) {
        t0s = DbInRaw.readInt();
        t0ns = DbInRaw.readInt();
        t1s = DbInRaw.readInt();
        t1ns = DbInRaw.readInt();
        DbInRaw.readInt(); // samples
        DbInRaw.skipBytes(44);
        d.s = t0s;
        d.ns = t0ns;
        dend.s = t1s;
        dend.ns = t1ns;
        overview[s][0] = d.toLongNs();
        overview[s][1] = dend.toLongNs();
      }
    } catch (java.io.IOException e) {
      System.err.println("Couldn't read DbDataSegmentEntry");
      System.exit(1);
    }

    // Skip time-data
    try {
      // Time and data blocks are skipped, not parsed, to keep the stream aligned.
      DbInRaw.skipBytes(8 * theData.totNrSamples);
    } catch (java.io.IOException e) {
      System.err.println("Couldn't skip Time Data");
      System.exit(1);
    }

    // Skip data
    try {
      // Data is 4 bytes per component per sample.
      DbInRaw.skipBytes(4 * theData.vectorCount() * theData.totNrSamples);
    } catch (java.io.IOException e) {
      System.err.println("Couldn't skip Data");
      System.exit(1);
    }
    return overview;

  }

  public String getHost() {
    return TornebexHost;
  }

  public int getRelPort() {
    return portInc;
  }

  /**
   * Prints the values as currently held. After open the version fields are the server's, and the
   * auth strings include their terminating and padding zeros.
   */
  public void printDBstatus() {
    System.out.println("# DbConnClientPrefix");
    System.out.println("Byte order:\t" + byteOrder);
    System.out.println("Floating point format:\t" + fpFormat);
    System.out.println("Major version:\t" + majorVersion);
    System.out.println("Minor version:\t" + minorVersion);
    System.out.println("Tiny version:\t" + tinyVersion);
    System.out.println("Auth Proto:\t" + AuthProto);
    System.out.println("Auth String:\t" + AuthString);
    System.out.println("Disable Spawn:\t" + disableSpawn);
    System.out.println("\n# DbConnSetupPrefix");
    System.out.println("Success:\t" + success);
    System.out.println("Length Reason:\t" + lengthReason);
    System.out.println("Length:\t" + length);
    System.out.println("Use database:\t" + useDatabase);
    System.out.println("\n# DbConnSetup");
    System.out.println("Vendor release:\t" + vendorRelease);
    System.out.println("Rid Base:\t" + ridBase);
    System.out.println("Rid Mask:\t" + ridMask);
    System.out.println("Max request size:\t" + maxRequestSize);
    System.out.println("num Roots:\t" + numRoots);
    System.out.println("Version:\t" + version);
    System.out.println("Release:\t" + release);
    System.out.println("Patch level:\t" + patchLevel);
    System.out.println("Vendor:\t" + vendor);
  }

  /**
   * Appends zero characters up to a multiple of four: length 7 gives i = 3, k = 1, so the result
   * has 8 characters; length 8 gives k = 0 and is unchanged.
   */
  static String padmult4(String s) {
    /* Pad s with 0 to length multiple of 4 */
    short i, k;
    i = (short) (s.length() % 4);
    k = (short) ((4 - i) % 4);
    for (i = 0; i < k; i++)
      s = s + (char) 0;
    return s;
  }

  /**
   * For example 5 gives 5 + 3 = 8, 8 stays 8, and 0 stays 0. The callers only pass counts already
   * checked to be non-negative.
   */
  static int ceilmod4(int i) {
    /* Ceil x to nearest multiple of 4 */
    return (i + ((4 - i % 4) % 4));
  }

  /**
   * Always consumes exactly size bytes, so the stream stays aligned whatever the string length.
   */
  String DbIn_readCstring(int size) throws java.io.IOException {
    byte[] bytesin = new byte[size];
    DbInRaw.readFully(bytesin, 0, size);
    // Last argument is the number of bytes up to the terminating zero
    return new String(bytesin, 0, cstrlen(bytesin));
  }

  /**
   * For a field holding "abc" then zeros this gives 3. For a field with no zero it gives the full
   * array length, 32 for a 32-byte name.
   */
  static int cstrlen(byte[] bytes) {
    /* Bytes up to the terminating zero, or all of them where the string fills its field */
    int n = 0;
    while (n < bytes.length && bytes[n] != 0)
      n++;
    return n;
  }

}
