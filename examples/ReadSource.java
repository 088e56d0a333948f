/*
 * Reads one data source through the TORNEBEX client library.
 * Run: java -cp target/classes examples/ReadSource.java ADDRESS
 * with ADDRESS such as tornebex://localhost:0/Demo/Probe1/TEMP#2024-03-01_00:00:00.000Z_90
 * (host, relative port, path of names, start date, start time, interval in seconds).
 */

import TORNEBEX.BoundedDataPoints;
import TORNEBEX.DataSource;
import TORNEBEX.DataSourceName;
import TORNEBEX.DataSourceTreeNode;
import TORNEBEX.DbDataRequest;
import TORNEBEX.DbSession;
import TORNEBEX.Epoch;
import TORNEBEX.NetConnection;
import TORNEBEX.SciData;
import TORNEBEX.URI;

/**
 * Reads one source named by a command-line address, prints its place in the tree and its stored
 * sections, then its samples, overview rows and min/max points over the address's interval.
 */
public class ReadSource {

  public static void main(String[] args) throws Exception {
    URI uri = new URI(args[0]);
    // The port from the address is relative: the tests build addresses the same way, as a free
    // port minus NetConnection.TornebexPort.
    NetConnection connection = new NetConnection(uri.getHost(), uri.getPort());
    connection.printDBstatus();
    DbSession session = new DbSession(connection);

    DataSource source = session.SourceName2ID(new DataSourceName(uri.getFile()));
    System.out.println("\nSource " + source + ": " + session.nameThisSourceFully(source));
    DataSourceTreeNode children = session.getDataSourceChildren(source);
    for (int i = 0; i < children.nrSections; i++)
      System.out.println("  child " + children.value[i] + " " + children.name[i]);
    // The array holds pairs, start then length, both in nanoseconds, so it steps by two and reads
    // the length at i + 1.
    long[] sections = session.getRecursiveCont(source);
    for (int i = 0; i < sections.length; i += 2)
      System.out.println("  section from " + new Epoch(sections[i]) + " for "
          + new Epoch(sections[i + 1]).toDouble() + " s");

    // The interval comes from the part after '#': its date and time give the start and its last
    // number gives the length in seconds.
    DbDataRequest request = new DbDataRequest(source, uri.getInterval());
    System.out.println("\nRequest " + request);
    SciData data = session.getSciData(request);
    for (int s = 0; s < data.segments; s++) {
      System.out.println("  segment " + data.start[s] + ", " + data.samples[s] + " samples:");
      // The floats of a segment run sample by sample, so a vector source with 2 samples holds 6
      // floats, giving 3 values a sample.
      int values = data.data[s].length / data.samples[s];
      for (int i = 0; i < data.samples[s]; i++) {
        StringBuilder line = new StringBuilder("    " + data.time[s][i]);
        for (int v = 0; v < values; v++)
          line.append(" ").append(data.data[s][i * values + v]);
        System.out.println(line);
      }
    }
    // Each row is a start and a length in nanoseconds.
    for (long[] row : session.getOverview(request))
      System.out.println("  overview: from " + new Epoch(row[0]) + " for "
          + new Epoch(row[1]).toDouble() + " s");
    // The interval is split into 6 bins; getData_red reads one reply and closes a point at each
    // bin end it passes.
    print("min/max in one reply", connection.getData_red(request, 6));
    print("min/max one request a bin", connection.getData_LtdMem(request, 6));
    connection.close();
  }

  static void print(String title, BoundedDataPoints points) {
    System.out.println("  " + title + ":");
    // The arrays can be longer than storedPoints, since bins that hold no samples add no point.
    for (int i = 0; i < points.storedPoints; i++)
      System.out.println("    " + new Epoch(points.time[i]) + " min " + points.minData[i]
          + " max " + points.maxData[i]);
  }
}
