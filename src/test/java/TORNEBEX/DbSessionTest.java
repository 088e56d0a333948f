package TORNEBEX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/* The library's jobs through NetConnection and DbSession against stubs/TornebexServer.java. */
public class DbSessionTest {

  static final int T = 1704067200; // 2024-01-01T00:00:00.000Z, the first sample of test-data.txt
  static final long NS = 1000000000L;
  /**
   * Project 1, member 1, instruments 1 and 2, named SCAL and VEC (see browseChildren).
   */
  static final DataSource SCAL = new DataSource(1, 1, 1);
  static final DataSource VEC = new DataSource(1, 1, 2);

  static Process server;
  /**
   * The server's port, relative to NetConnection.TornebexPort as NetConnection takes it. One
   * server serves every test.
   */
  static int rel;
  NetConnection conn;
  DbSession session;
  // A reply read with the wrong layout leaves the client waiting for bytes that never come
  @Rule
  public Timeout timeout = Timeout.seconds(10);

  /**
   * The socket is closed again before returning, so the server or relay can bind the port.
   */
  static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @BeforeClass
  public static void startServer() throws IOException {
    rel = freePort() - NetConnection.TornebexPort;
    // Runs the server file with this JVM's launcher. target/ must exist, or start() throws
    // IOException on the log file. If the server ends before listening, the readLine below gives
    // null and the class fails there.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "stubs/TornebexServer.java", "src/test/resources/test-data.txt", String.valueOf(rel))
        .redirectError(new File("target/tornebex-server.log")).start();
    // Stopped at the end, and also when the library's System.exit ends the test run
    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    // The server prints one line once it listens
    assertNotNull(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
  }

  @Before
  public void connect() throws IOException {
    // Each test gets a new connection, so bytes one test leaves unread can't reach another.
    conn = new NetConnection("localhost", rel);
    session = new DbSession(conn);
  }

  @After
  public void close() {
    conn.close();
  }

  /* A connection through a relay that hands the server's bytes on in pieces of 50, 2 ms apart,
     and cuts the connection after limit bytes */
  static NetConnection relayed(long limit) throws IOException {
    try (ServerSocket listener = new ServerSocket(0)) {
      new Thread(() -> {
        try (Socket client = listener.accept();
            Socket server = new Socket("localhost", NetConnection.TornebexPort + rel)) {
          // Requests pass whole; only the server's replies are split and cut.
          new Thread(() -> copy(client, server, 4096, Long.MAX_VALUE)).start();
          // The 50-byte pieces make the client receive one reply over several reads.
          copy(server, client, 50, limit);
        } catch (IOException e) {
        }
      }).start();
      // NetConnection reads the setup before returning (relayed(100) fails there), so the relay
      // has accepted before the try closes the listener.
      return new NetConnection("localhost", listener.getLocalPort() - NetConnection.TornebexPort);
    }
  }

  static void copy(Socket from, Socket to, int piece, long limit) {
    byte[] b = new byte[piece];
    // Closing the destination once the source ends or the limit is spent lets the client see the
    // cut as end of stream.
    try (Socket closed = to) {
      // Otherwise Nagle's algorithm could merge the small pieces, and the reply would arrive
      // whole.
      to.setTcpNoDelay(true);
      InputStream in = from.getInputStream();
      // min(piece, limit) stops exactly at limit: with 252, five reads of 50, then one of 2.
      for (int n; limit > 0 && (n = in.read(b, 0, (int) Math.min(piece, limit))) > 0; limit -= n) {
        to.getOutputStream().write(b, 0, n);
        Thread.sleep(2);
      }
    } catch (IOException | InterruptedException e) {
    }
  }

  static DbDataRequest request(DataSource d, int s, int ns, int intervalS, int intervalNs) {
    return new DbDataRequest(d, new Epoch(s, ns), new Epoch(intervalS, intervalNs));
  }

  @Test
  public void connectReadsSetupAndFailsWithoutServer() throws IOException {
    assertEquals(1, conn.success);
    assertEquals("TORNEBEX stand-in server", conn.vendor);
    // A port nothing listens on, found the same way as the server's.
    int noServer = freePort() - NetConnection.TornebexPort;
    try {
      new NetConnection("localhost", noServer);
      fail();
    } catch (IOException expected) {
    }
    try {
      relayed(100); // cut in the setup
      fail();
    } catch (IOException expected) {
    }
  }

  @Test
  public void browseChildren() {
    // An empty DataSource, at level 0, lists the projects.
    DataSourceTreeNode roots = session.getDataSourceChildren(new DataSource());
    assertEquals(1, roots.nrSections);
    assertEquals(1, roots.value[0]);
    assertEquals("Proj", roots.name[0]);
    DataSourceTreeNode instruments = session.getDataSourceChildren(new DataSource(1, 1));
    assertArrayEquals(new String[] {"SCAL", "VEC"}, instruments.name);
    assertArrayEquals(new int[] {1, 2}, instruments.value);
    assertEquals(2, instruments.getIDnumb("VEC"));
  }

  @Test
  public void namesToIdsAndBack() {
    DataSource leaf = session.SourceName2ID(new DataSourceName("/Proj/MemB/DEEP/LEAF"));
    // The ids from project down, joined by " -> ".
    assertEquals("1 -> 2 -> 3 -> 2", leaf.toString());
    assertEquals("LEAF", session.nameThisSource(leaf));
    assertEquals("/Proj/MemB/DEEP/LEAF", session.nameThisSourceFully(leaf).toString());
  }

  @Test
  public void continuousSections() {
    GetContRet sections = session.getFileContents(SCAL);
    assertEquals(2, sections.sections);
    // Pairs of start and length in ns: 2 s from T and 3 s from T + 5, with a gap from T + 2 to T +
    // 5 between them.
    long[] both = {T * NS, 2 * NS, (T + 5) * NS, 3 * NS};
    assertArrayEquals(both, sections.subIntervalLong(TimeInterval.forever()));
    // T + 6 for 1 s overlaps only the second section, which runs to T + 8.
    TimeInterval second = new TimeInterval(new Epoch(T + 6, 0), new Epoch(1, 0));
    assertArrayEquals(new long[] {(T + 5) * NS, 3 * NS}, sections.subIntervalLong(second));
    // Project and members hold no data: the instruments' sections are collected
    long[] all = {T * NS, 2 * NS, (T + 5) * NS, 3 * NS, T * NS, 2 * NS};
    // Sections come source by source: SCAL's two, then VEC's one.
    assertArrayEquals(all, session.getRecursiveCont(new DataSource(1)));
  }

  @Test
  public void sciDataOfScalarAndVectorAndErrors() throws DbException, IOException {
    // From T + 0.55 s for 0.7 s. The samples at T + 0.6 to T + 0.9 and at T + 1.0 to T + 1.2 come
    // as two segments of 4 and 3, though they form one section.
    SciData scalar = session.getSciData(request(SCAL, T, 550000000, 0, 700000000));
    assertEquals(0, scalar.rank);
    assertEquals("SCAL", scalar.title);
    assertArrayEquals(new int[] {4, 3}, scalar.samples);
    // A segment starts at its first sample, not at the requested T + 0.55.
    assertEquals("s:" + T + " ns:600000000", scalar.start[0].toSecNs());
    assertEquals("s:" + (T + 1) + " ns:200000000", scalar.time[1][2].toSecNs());
    assertArrayEquals(new float[] {7, 8, 9, 10}, scalar.data[0], 0);
    assertArrayEquals(new float[] {11, 12, 13}, scalar.data[1], 0);

    // Three values a sample, stored together: 2 samples give 6 floats.
    SciData vector = session.getSciData(request(VEC, T, 0, 2, 0));
    assertEquals(1, vector.rank);
    assertArrayEquals(new float[] {1, 2, 3, 4, 5, 6}, vector.data[0], 0);

    // Id 9 is no instrument of member 1.
    assertThrows("bad instrument", request(new DataSource(1, 1, 9), T, 0, 1, 0));
    // T + 2 for 2 s lies wholly in the gap between the sections.
    assertThrows("no data", request(SCAL, T + 2, 0, 2, 0));
    // The failed replies are read to their end: the next answer is right
    assertArrayEquals(new int[] {3}, session.getSciData(request(SCAL, T, 0, 0, 300000000)).samples);
    // A title that fills its field has no terminating zero
    assertEquals("LEAF_NAMED_TO_THE_END_OF_A_FIELD",
        session.getSciData(request(new DataSource(1, 2, 3, 3), T, 0, 1, 0)).title);
    // A connection cut in the reply header fails the request (the setup takes 152 bytes)
    NetConnection cut = relayed(152 + 100);
    try {
      cut.getData(request(SCAL, T, 0, 1, 0));
      fail();
    } catch (DbException expected) {
    }
    cut.close();
  }

  /**
   * Passes only on a DbException with exactly this message.
   */
  void assertThrows(String message, DbDataRequest r) {
    try {
      session.getSciData(r);
      fail();
    } catch (DbException e) {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void overviewRowsPerSegment() throws IOException {
    // All three values a sample of a vector source are passed over
    assertEquals(1, session.getOverview(request(VEC, T, 0, 2, 0)).length);
    // Each row holds one segment's start and length in ns. None starts in the gap from T + 2 to T
    // + 5.
    long[][] rows = session.getOverview(request(SCAL, T, 0, 8, 0));
    long[] starts = {T, T + 1, T + 5, T + 6, T + 7};
    assertEquals(starts.length, rows.length);
    for (int i = 0; i < rows.length; i++)
      assertArrayEquals(new long[] {starts[i] * NS, NS}, rows[i]);
    // No data gives null, not an empty array.
    assertNull(session.getOverview(request(SCAL, T + 2, 0, 2, 0)));
    // The same reply arriving in pieces reads the same
    NetConnection pieces = relayed(Long.MAX_VALUE);
    assertArrayEquals(rows, pieces.getOverview(request(SCAL, T, 0, 8, 0)));
    pieces.close();
  }

  @Test
  public void reducedPointsWithBinEndingInGap() throws IOException {
    // 8 s in 4 bins of 2 s.
    BoundedDataPoints p = conn.getData_red(request(SCAL, T, 0, 8, 0), 4);
    assertEquals(2, p.storedPoints);
    // The first bin ends in the gap: its point holds the samples from T to T + 1.9 s only
    assertEquals(1, p.minData[0], 0);
    assertEquals(20, p.maxData[0], 0);
    // A point's time is the middle of its bin: T + 1 for the bin from T to T + 2.
    assertEquals((T + 1) * NS, p.time[0]);
    assertEquals(-5, p.minData[1], 0);
    assertEquals(50, p.maxData[1], 0);
    // recordMax covers every sample read. 69 lies in the last bin, which closes no point.
    assertEquals(69, p.recordMax, 0);
    // The same reply arriving in pieces reads the same
    NetConnection pieces = relayed(Long.MAX_VALUE);
    assertArrayEquals(p.maxData, pieces.getData_red(request(SCAL, T, 0, 8, 0), 4).maxData, 0);
    pieces.close();
    // Bins ending at T + 1.95, in the gap, and 0.05 s before the segment at T + 6: the empty
    // bin closes no point, and the sample at T + 6 falls in the last
    p = conn.getData_red(request(SCAL, T - 1, 950000000, 8, 0), 4);
    assertEquals(3, p.storedPoints);
    assertEquals(40, p.minData[2], 0);
    // One segment closes no bin; of a vector source the first value of each sample counts
    p = conn.getData_red(request(VEC, T, 0, 2, 0), 2);
    assertEquals(0, p.storedPoints);
    assertEquals(4, p.recordMax, 0);
    // The reply was read to its end
    assertEquals(2, session.getFileContents(SCAL).sections);
  }

  @Test
  public void reducedPointsOneRequestABin() throws IOException {
    BoundedDataPoints p = conn.getData_LtdMem(request(SCAL, T, 0, 8, 0), 4);
    // The bin from T + 2 s to T + 4 s lies in the gap and is left out
    assertEquals(3, p.storedPoints);
    // The arrays are as long as the bin count, 4. Points fill them from the front, and the unused
    // last entry stays 0.
    assertArrayEquals(new long[] {(T + 1) * NS, (T + 5) * NS, (T + 7) * NS, 0}, p.time);
    assertArrayEquals(new float[] {1, -5, 40, 0}, p.minData, 0);
    assertArrayEquals(new float[] {20, 50, 69, 0}, p.maxData, 0);
    // The same reply arriving in pieces reads the same
    NetConnection pieces = relayed(Long.MAX_VALUE);
    assertArrayEquals(p.minData, pieces.getData_LtdMem(request(SCAL, T, 0, 8, 0), 4).minData, 0);
    pieces.close();
    // 1 s in 3 bins: the bins are rounded up, so the sample at the end falls in the third
    p = conn.getData_LtdMem(request(SCAL, T, 1, 1, 0), 3);
    // 1 s / 3 rounds up to 333333334 ns, so the third bin ends at T + 1.000000003 s and takes the
    // sample at T + 1 s, value 11. Rounded down, it would end exactly at T + 1 s and miss it.
    assertArrayEquals(new float[] {4, 7, 11}, p.maxData, 0);
    // Of a vector source the first value of each sample counts, one reply after the other
    p = conn.getData_LtdMem(request(VEC, T, 0, 2, 0), 2);
    assertArrayEquals(new float[] {1, 4}, p.maxData, 0);
  }
}
