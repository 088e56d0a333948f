/*
 * Checks the rules the library's jobs rest on, with no server: reading an address with a time
 * part, how Epoch carries nanoseconds and does its arithmetic, how DataSource levels grow and
 * shrink, how source names are split, and how TimeInterval judges overlap. Each test builds its
 * values directly and compares them through toSecNs or toString.
 */
package TORNEBEX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

/* Addresses and the rules of times, sources and names that the jobs rest on. */
public class RulesTest {

  @Test
  public void addressWithPathAndTime() {
    // The port here is relative; the part after '#' holds a date, a time and a length in seconds,
    // joined by underscores.
    URI uri = new URI("tornebex://localhost:3/Proj/MemA/SCAL#2024-01-01_00:00:01.500Z_8");
    assertEquals("tornebex", uri.getProtocol());
    assertEquals("localhost", uri.getHost());
    assertEquals(3, uri.getPort());
    assertEquals("/Proj/MemA/SCAL", uri.getFile());
    assertTrue(uri.hasTimeInterval());
    // 2024-01-01 at 00:00:01.500 UTC is 1704067201 s and 500000000 ns.
    assertEquals("s:1704067201 ns:500000000", uri.getInterval().earliestBound().toSecNs());
    assertEquals("s:8 ns:0", uri.getInterval().duration().toSecNs());
    // "noon" is not a time, so the address carries no interval.
    assertFalse(new URI("tornebex://localhost:3/Proj#2024-01-01_noon_8").hasTimeInterval());
  }

  @Test
  public void epochCarriesNanosecondsIntoSeconds() {
    // Negative nanoseconds borrow a second: 5 s minus 0.3 s gives 4 s and 700000000 ns.
    assertEquals("s:4 ns:700000000", new Epoch(5, -300000000).toSecNs());
    assertEquals("s:2 ns:500000000", new Epoch(1, 1500000000).toSecNs());
    assertEquals("s:2 ns:500000000", new Epoch(2500000000L).toSecNs());
    // One nanosecond before zero floors to -1 s and 999999999 ns, so the nanosecond part stays in
    // [0, 1e9).
    assertEquals("s:-1 ns:999999999", new Epoch(-1L).toSecNs());
    // The nanosecond part is padded to nine digits.
    assertEquals("3.000000042", new Epoch(3, 42).internalToString());
  }

  @Test
  public void epochParsesAndFormats() throws ParseException {
    Epoch e = new Epoch("2024-01-01T00:00:01.250Z");
    assertEquals("s:1704067201 ns:250000000", e.toSecNs());
    assertEquals("2024-01-01T00:00:01.250Z", e.toString());
    try {
      // A space in place of the 'T' is rejected.
      new Epoch("2024-01-01 00:00:01.250Z");
      fail();
    } catch (ParseException expected) {
    }
  }

  @Test
  public void epochArithmeticAndExtrema() {
    assertEquals("s:4 ns:300000000",
        Epoch.add(new Epoch(1, 600000000), new Epoch(2, 700000000)).toSecNs());
    // 100 ns minus 300 ns borrows a second: 3 s minus 200 ns gives 2.999999800.
    assertEquals("s:2 ns:999999800", Epoch.subtract(new Epoch(5, 100), new Epoch(2, 300)).toSecNs());
    // The two arrays pair starts with lengths: 20 + 1 ends at 21 and 10 + 5 at 15, so the earliest
    // start is 10 and the latest end 21.
    Epoch[] extrema = Epoch.extrema(new Epoch[] {new Epoch(20, 0), new Epoch(10, 0)},
        new Epoch[] {new Epoch(1, 0), new Epoch(5, 0)});
    assertEquals("s:10 ns:0", extrema[0].toSecNs());
    assertEquals("s:21 ns:0", extrema[1].toSecNs());
  }

  @Test
  public void dataSourceLevels() {
    DataSource d = new DataSource();
    assertEquals("", d.toString());
    for (int id = 1; id <= 8; id++)
      d.appendLeaf(id);
    // The eighth leaf is dropped at level 7
    assertEquals("1 -> 2 -> 3 -> 4 -> 5 -> 6 -> 7", d.toString());
    // Two levels come off the deep end, leaving 5, and an id below the current level reads as 0.
    d.removeLevels(2);
    assertEquals(5, d.level);
    assertEquals(0, d.getIDatLevel(6));
    d.removeLevelsAfter(2);
    assertEquals("1 -> 2", d.toString());
    assertEquals(0, d.instrument);
    // Keeping more levels than are held changes nothing.
    d.removeLevelsAfter(4);
    assertEquals("1 -> 2", d.toString());
    d.removeLevels(9);
    assertEquals(0, d.level);
    assertEquals(0, d.project);
  }

  @Test
  public void dataSourceNameParsesAndPrints() {
    // The empty name between the two slashes is skipped, and levels are counted from 1.
    DataSourceName name = new DataSourceName("/Proj//MemA/SCAL");
    assertEquals(3, name.getDepth());
    assertEquals("MemA", name.getNameAtLevel(2));
    assertNull(name.getNameAtLevel(4));
    assertEquals("/Proj/MemA/SCAL", name.toString());
    assertEquals("/", new DataSourceName().toString());
  }

  @Test
  public void timeIntervalOverlapAndForever() {
    // The constructor takes a start and a length, so this covers 10 s to 15 s.
    TimeInterval t = new TimeInterval(new Epoch(10, 0), new Epoch(5, 0));
    assertTrue(t.isPartOf(new TimeInterval(new Epoch(14, 0), new Epoch(10, 0))));
    // An interval ending at 10 s exactly still counts as overlapping one that starts at 10 s,
    // while one ending a nanosecond earlier does not.
    assertTrue(t.isPartOf(new TimeInterval(new Epoch(0, 0), new Epoch(10, 0))));
    assertFalse(t.isPartOf(new TimeInterval(new Epoch(16, 0), new Epoch(1, 0))));
    assertFalse(t.isPartOf(new TimeInterval(new Epoch(0, 0), new Epoch(9, 999999999))));
    // 9 s to 16 s holds all of 10 s to 15 s; 9 s to 14 s does not.
    assertTrue(t.isWithIn(new TimeInterval(new Epoch(9, 0), new Epoch(7, 0))));
    assertFalse(t.isWithIn(new TimeInterval(new Epoch(9, 0), new Epoch(5, 0))));
    assertTrue(TimeInterval.forever().isForever());
    assertFalse(t.isForever());
  }
}
