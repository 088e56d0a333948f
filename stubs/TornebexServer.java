/*
 * Stand-in for the TORNEBEX science-data server, which can't be had here. It answers the
 * requests that TORNEBEX.NetConnection sends (connection setup, Query, GetContent, GetData), in
 * the layouts that NetConnection and SciData read, from a plain-text data file.
 *
 * Run: java stubs/TornebexServer.java DATAFILE [RELATIVE_PORT]
 * It listens on port 14734 + RELATIVE_PORT (default 0) and serves each connection in its own
 * thread until the client closes it. Any login is accepted.
 *
 * DATAFILE holds one entry a line; blank lines and lines starting with # are skipped.
 *   node IDS NAME [scalar|vector]
 *     A node of the tree of data sources. IDS are its ids (1 or more) from project down to its
 *     own level, joined by '/': "1/2/3" is instrument 3 of member 2 of project 1. Its parent
 *     comes on an earlier line. "scalar" or "vector" marks a source that holds data, with one or
 *     three values a sample.
 *   record IDS START PERIOD VALUE...
 *     Samples of the source IDS: the first at START (yyyy-MM-ddTHH:mm:ss.SSSZ, UTC), then one
 *     every PERIOD seconds; one value a sample for a scalar source, three for a vector source.
 *     The records of a source come in time order.
 */

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class TornebexServer {

  static final int TornebexPort = 14734;
  static final String VENDOR = "TORNEBEX stand-in server";
  static final int DbBAD_TIME = 2;
  // DbBAD_PROJECT, DbBAD_MEMBER, DbBAD_INSTRUMENT, DbBAD_SENSOR, DbBAD_SIGNAL, DbBAD_CHANNEL,
  // DbBAD_PARAMETER: the error for a source whose id at that level is not in the tree.
  static final int[] DbBAD_LEVEL = {3, 4, 6, 7, 8, 9, 10};

  static class Node {
    String name;
    int values; // values a sample: 1 scalar, 3 vector, 0 for a node that holds no data
    TreeMap<Short, Node> children = new TreeMap<>();
    List<Record> records = new ArrayList<>();
  }

  static class Record {
    long start, period; // ns
    int samples;
    float[] values;
  }

  final Node root = new Node();

  TornebexServer(String dataFile) throws IOException {
    int lineNo = 0;
    for (String line : Files.readAllLines(Paths.get(dataFile))) {
      lineNo++;
      String[] f = line.trim().split("\\s+");
      if (f[0].isEmpty() || f[0].startsWith("#"))
        continue;
      String[] ids = f[1].split("/");
      short[] path = new short[7];
      for (int i = 0; i < ids.length; i++)
        path[i] = Short.parseShort(ids[i]);
      if (f[0].equals("node")) {
        Node parent = find(path, ids.length - 1);
        if (parent == null)
          throw new IOException(dataFile + ":" + lineNo + ": no parent for " + f[1]);
        Node n = new Node();
        n.name = f[2];
        n.values = f.length < 4 ? 0 : f[3].equals("vector") ? 3 : 1;
        parent.children.put(path[ids.length - 1], n);
      } else if (f[0].equals("record")) {
        Node n = find(path, ids.length);
        if (n == null || n.values == 0 || (f.length - 4) % n.values != 0)
          throw new IOException(dataFile + ":" + lineNo + ": not a record of a data source");
        Record r = new Record();
        Instant start = Instant.parse(f[2]);
        r.start = start.getEpochSecond() * 1000000000L + start.getNano();
        r.period = new BigDecimal(f[3]).movePointRight(9).longValueExact();
        r.values = new float[f.length - 4];
        for (int i = 0; i < r.values.length; i++)
          r.values[i] = Float.parseFloat(f[i + 4]);
        r.samples = r.values.length / n.values;
        n.records.add(r);
      } else {
        throw new IOException(dataFile + ":" + lineNo + ": unknown entry " + f[0]);
      }
    }
  }

  /* The node named by the first level ids, or null where one of them is not in the tree. */
  Node find(short[] ids, int level) {
    Node n = root;
    for (int i = 0; i < level && n != null; i++)
      n = n.children.get(ids[i]);
    return n;
  }

  public static void main(String[] args) throws Exception {
    TornebexServer server = new TornebexServer(args[0]);
    int port = TornebexPort + (args.length > 1 ? Integer.parseInt(args[1]) : 0);
    try (ServerSocket listener = new ServerSocket(port)) {
      System.out.println("TornebexServer listening on port " + port);
      while (true) {
        Socket client = listener.accept();
        new Thread(() -> server.serve(client)).start();
      }
    }
  }

  void serve(Socket client) {
    try (Socket s = client) {
      DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      OutputStream out = s.getOutputStream();
      out.write(setup(in));
      short sequence = 0;
      byte[] head = new byte[4];
      while (true) {
        try {
          in.readFully(head);
        } catch (EOFException e) {
          return; // the client closed the connection
        }
        // The size field counts 4-byte words of the whole request
        byte[] req = new byte[4 * ByteBuffer.wrap(head).getShort(2)];
        System.arraycopy(head, 0, req, 0, 4);
        in.readFully(req, 4, req.length - 4);
        ByteBuffer r = ByteBuffer.wrap(req);
        sequence++;
        if (head[0] == 45)
          out.write(query(r, sequence));
        else if (head[0] == 12)
          out.write(content(r, sequence));
        else if (head[0] == 13)
          out.write(data(r, sequence));
        else
          throw new IOException("unknown request opcode " + head[0]);
      }
    } catch (IOException e) {
      System.err.println("TornebexServer: " + e);
    }
  }

  /* Reads the client prefix and its auth strings, answers the setup prefix, setup and vendor. */
  byte[] setup(DataInputStream in) throws IOException {
    byte[] prefix = new byte[64];
    in.readFully(prefix);
    ByteBuffer p = ByteBuffer.wrap(prefix);
    in.skipBytes(pad4(p.getShort(6)) + pad4(p.getShort(8)));
    byte[] vendor = VENDOR.getBytes(StandardCharsets.US_ASCII);
    ByteBuffer b = ByteBuffer.allocate(128 + pad4(vendor.length));
    b.put((byte) 1); // success
    b.put((byte) 0); // length of reason
    b.putShort((short) 2).putShort((short) 1); // major and minor version
    b.putShort((short) ((b.capacity() - 64) / 4)); // words that follow the prefix
    b.putShort((short) 0); // database
    b.putShort((short) 1); // tiny version
    b.position(64);
    b.putInt(1).putInt(0).putInt(0); // vendor release, rid base, rid mask
    b.putShort((short) vendor.length);
    b.putShort((short) 32); // largest request in words (GetData)
    b.put((byte) root.children.size()); // roots: the projects
    b.put((byte) 2).put((byte) 1).put((byte) 1); // version, release, patch level
    b.position(128);
    b.put(vendor);
    return b.array();
  }

  /* Query: the children one level below the source. */
  byte[] query(ByteBuffer r, short sequence) {
    Node n = find(ids(r, 12), r.getShort(28));
    TreeMap<Short, Node> children = n == null ? new TreeMap<>() : n.children;
    ByteBuffer b = reply(32 + 96 * children.size(), sequence);
    b.putShort(8, (short) children.size());
    int at = 32;
    for (short id : children.keySet()) {
      b.putShort(at, id);
      b.putShort(at + 2, (short) 0); // group id: the data file has no groups
      putString(b, at + 8, children.get(id).name, 32);
      at += 96;
    }
    return b.array();
  }

  /* GetContent: the continuous sections of the data held at the source. */
  byte[] content(ByteBuffer r, short sequence) {
    short[] ids = ids(r, 4);
    Node n = find(ids, level(ids));
    List<long[]> sections = new ArrayList<>(); // start, end, samples
    for (Record rec : n == null ? new ArrayList<Record>() : n.records) {
      long[] last = sections.isEmpty() ? null : sections.get(sections.size() - 1);
      long end = rec.start + rec.samples * rec.period;
      if (last != null && last[1] == rec.start) {
        last[1] = end;
        last[2] += rec.samples;
      } else {
        sections.add(new long[] {rec.start, end, rec.samples});
      }
    }
    ByteBuffer b = reply(128 + 128 * sections.size(), sequence);
    b.putShort(8, (short) sections.size());
    int at = 128;
    for (long[] section : sections) {
      for (int i = 0; i < 7; i++)
        b.putShort(at + 2 * i, ids[i]);
      putTime(b, at + 16, section[0]);
      putTime(b, at + 24, section[1] - section[0]);
      putString(b, at + 32, section[2] + " samples", 32);
      at += 128;
    }
    return b.array();
  }

  /* GetData: one segment for each record with samples in [start, start + interval). */
  byte[] data(ByteBuffer r, short sequence) {
    long from = time(r, 4);
    long to = from + time(r, 12);
    short[] ids = ids(r, 20);
    byte pack = r.get(39);
    Node n = find(ids, level(ids));
    int error = 0;
    for (int i = 1; n == null && error == 0; i++)
      if (find(ids, i) == null)
        error = DbBAD_LEVEL[i - 1];
    List<long[]> segments = new ArrayList<>(); // record index, first sample, samples
    int total = 0;
    for (int k = 0; n != null && k < n.records.size(); k++) {
      Record rec = n.records.get(k);
      long first = Math.max(0, ceilDiv(from - rec.start, rec.period));
      long end = Math.min(rec.samples, ceilDiv(to - rec.start, rec.period));
      if (first < end) {
        segments.add(new long[] {k, first, end - first});
        total += end - first;
      }
    }
    if (error == 0 && segments.isEmpty())
      error = DbBAD_TIME;
    int values = n == null ? 1 : n.values;
    int size = segments.isEmpty() ? 256
        : 256 + 512 + 64 * segments.size() + (pack == 1 ? 8 * total : 0) + 4 * values * total;
    ByteBuffer b = reply(size, sequence);
    b.put(1, (byte) error);
    b.put(24, (byte) (values == 3 ? 1 : 0)); // rank
    b.put(27, (byte) values); // dimension
    b.put(29, r.get(37)); // reduction
    b.put(30, r.get(38)); // gap fill
    b.put(32, pack);
    b.put(33, r.get(45)); // from system
    b.put(34, r.get(46)); // to system
    b.putInt(36, segments.size());
    b.putInt(40, total);
    putString(b, 44, n == null ? "" : n.name, 32); // title
    if (segments.isEmpty())
      return b.array();
    // DbDataInfo (the data file keeps none of it) is left at zeros
    int at = 256 + 512;
    for (long[] seg : segments) {
      Record rec = n.records.get((int) seg[0]);
      putTime(b, at, rec.start + seg[1] * rec.period);
      putTime(b, at + 8, seg[2] * rec.period);
      b.putInt(at + 16, (int) seg[2]);
      at += 64;
    }
    for (long[] seg : segments) {
      Record rec = n.records.get((int) seg[0]);
      for (long k = seg[1]; pack == 1 && k < seg[1] + seg[2]; k++, at += 8)
        putTime(b, at, rec.start + k * rec.period); // sample times, with pack 1
    }
    b.position(at);
    for (long[] seg : segments) {
      Record rec = n.records.get((int) seg[0]);
      for (int k = (int) seg[1] * values; k < (seg[1] + seg[2]) * values; k++)
        b.putFloat(rec.values[k]);
    }
    return b.array();
  }

  /* A reply of size bytes, big-endian; its header carries the sequence number and length. */
  static ByteBuffer reply(int size, short sequence) {
    ByteBuffer b = ByteBuffer.allocate(size);
    b.put(0, (byte) 1);
    b.putShort(2, sequence);
    b.putInt(4, (size - 32) / 4); // words after the first 32 bytes
    return b;
  }

  static short[] ids(ByteBuffer r, int at) {
    short[] ids = new short[7];
    for (int i = 0; i < 7; i++)
      ids[i] = r.getShort(at + 2 * i);
    return ids;
  }

  /* The level of a source named by its seven ids: the deeper unused ids are 0. */
  static int level(short[] ids) {
    int level = 0;
    while (level < 7 && ids[level] != 0)
      level++;
    return level;
  }

  static long time(ByteBuffer r, int at) {
    return r.getInt(at) * 1000000000L + r.getInt(at + 4);
  }

  static void putTime(ByteBuffer b, int at, long ns) {
    b.putInt(at, (int) Math.floorDiv(ns, 1000000000L));
    b.putInt(at + 4, (int) Math.floorMod(ns, 1000000000L));
  }

  /* Zero-padded in its field; a string that fills the field has no terminating zero. */
  static void putString(ByteBuffer b, int at, String s, int field) {
    byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
    for (int i = 0; i < bytes.length && i < field; i++)
      b.put(at + i, bytes[i]);
  }

  static long ceilDiv(long a, long b) {
    return -Math.floorDiv(-a, b);
  }

  static int pad4(int n) {
    return (n + 3) / 4 * 4;
  }
}
