/*
 * JUnit tests that write values through XObjectOutputStream into memory and read them back with
 * XObjectInputStream. They check identity of shared and cyclic references, replace and resolve
 * hooks, resets, buffering, mixing with ordinary Serializable objects, and refusal of bad input.
 * The helpers bytes and in wrap the writer and reader around byte arrays, and count searches the
 * output for a byte sequence. Each nested class is a fixture for one path, such as writeReplace,
 * readResolve, a missing public constructor or subclass hooks.
 */
package xobjectstream;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.junit.jupiter.api.Test;

public class ObjectStreamTest {
  /**
   * Lets tests pass a lambda that throws checked exceptions, which a plain Consumer would not
   * allow.
   */
  interface Writes { void to(XObjectOutputStream out) throws Exception; }

  /**
   * The writer is closed before toByteArray because output stays buffered until flush or close, as
   * the flush test shows; without the close the tail would be missing.
   */
  static byte[] bytes(Writes w) throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    XObjectOutputStream out = new XObjectOutputStream(bos);
    w.to(out);
    out.close();
    return bos.toByteArray();
  }

  static XObjectInputStream in(byte[] data) throws IOException {
    return new XObjectInputStream(new ByteArrayInputStream(data));
  }

  /**
   * Slides a window one byte at a time, so overlapping matches each count; with 5 bytes of data
   * and a 2-byte pattern it checks offsets 0 to 3.
   */
  static int count(byte[] data, byte[] what) {
    int n = 0;
    for (int i = 0; i + what.length <= data.length; i++)
      if (Arrays.equals(data, i, i + what.length, what, 0, what.length)) n++;
    return n;
  }

  /**
   * A record using standard Java serialization, so ordinary objects can be mixed into the stream.
   */
  public record Point(int x, int y) implements Serializable {}

  public static class Replaced implements XReplaceable {
    public int value;
    public Replaced() {}
    Replaced(int value) { this.value = value; }
    /**
     * The test expects this Node to be written in place of the Replaced, so a reader gets a Node
     * with value 7 and name "replaced".
     */
    public Object writeReplace() { return new Node(value, "replaced"); }
    public void objectOut(XObjectOutputStream s) throws IOException { s.writeInt(value); }
    public void objectIn(XObjectInputStream s) throws IOException { value = s.readInt(); }
  }

  public static class Resolved implements XResolvable {
    public int value;
    public Resolved() {}
    Resolved(int value) { this.value = value; }
    /**
     * Returns a String, so the reader is expected to hand back this String instead of the Resolved
     * object, and the same String for a second reference.
     */
    public Object readResolve() { return "resolved " + value; }
    public void objectOut(XObjectOutputStream s) throws IOException { s.writeInt(value); }
    public void objectIn(XObjectInputStream s) throws IOException { value = s.readInt(); }
  }

  /**
   * Has no no-arg constructor, so reading one back is expected to fail with IOException.
   */
  public static class NoDefault implements XSerializable {
    public NoDefault(int value) {}
    public void objectOut(XObjectOutputStream s) {}
    public void objectIn(XObjectInputStream s) {}
  }

  public static class Hidden implements XSerializable {
    /**
     * The private constructor is reachable only through make, so the reader cannot create an
     * instance and must fail.
     */
    private Hidden() {}
    static Hidden make() { return new Hidden(); }
    public void objectOut(XObjectOutputStream s) {}
    public void objectIn(XObjectInputStream s) {}
  }

  public static class NotX {
    /**
     * Set by the constructor; the corrupt-stream test checks it stays false, showing the reader
     * refuses the class before creating an instance.
     */
    static boolean made;
    public NotX() { made = true; }
  }

  static class HookOut extends XObjectOutputStream {
    HookOut(OutputStream out) throws IOException { super(out); }
    void enable() { enableReplaceObject(true); }
    protected Object replaceObject(Object o) {
      // Nodes below 100 become value + 100 with name "replaced"; other Nodes and other objects
      // pass through unchanged, except "a", which becomes "A".
      if (o instanceof Node && ((Node) o).value < 100) return new Node(((Node) o).value + 100, "replaced");
      return "a".equals(o) ? "A" : o;
    }
  }

  static class HookIn extends XObjectInputStream {
    HookIn(InputStream in) throws IOException { super(in); }
    void enable() { enableResolveObject(true); }
    protected Object resolveObject(Object o) {
      // Adds 1000 to every resolved Node, whatever hooks the writer used.
      if (o instanceof Node) ((Node) o).value += 1000;
      return "A".equals(o) ? "A!" : o;
    }
  }

  @Test
  void mainPrintsTheBuildOptions() {
    // System.out is swapped for a buffer and restored in finally, so a failing main does not leave
    // later tests printing into it.
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      XObjectOutputStream.main(new String[0]);
    } finally {
      System.setOut(stdout);
    }
    assertEquals("build options: EXTENDS_OBJECT_STREAM REENABLE LAZY INLINE_RESERVE", printed.toString().trim());
  }

  @Test
  void xSerializableObjectsKeepSharedAndCyclicReferences() throws Exception {
    Node a = new Node(1, "a"), b = new Node(2, "b");
    a.next = b;
    b.next = a;
    byte[] data = bytes(out -> { out.writeObject(a); out.writeObject(b); out.writeObject(null); });
    // The class name is expected once in the bytes, so the second Node must reuse the first one's
    // descriptor.
    assertEquals(1, count(data, Node.class.getName().getBytes(StandardCharsets.UTF_8)));
    XObjectInputStream in = in(data);
    Node ra = (Node) in.readObject(), rb = (Node) in.readObject();
    assertEquals(1, ra.value);
    assertEquals("b", rb.name);
    // Cycle check: each read Node's next must be the very instance read for the other, not a copy.
    assertSame(rb, ra.next);
    assertSame(ra, rb.next);
    assertNull(in.readObject());
  }

  @Test
  void nativeArraysRoundTrip() throws Exception {
    int n = 1500;
    boolean[] z = new boolean[n]; byte[] b = new byte[n]; char[] c = new char[n]; short[] s = new short[n];
    int[] i = new int[n]; long[] l = new long[n]; float[] f = new float[n]; double[] d = new double[n];
    for (int k = 0; k < n; k++) {
      z[k] = k % 3 == 0; b[k] = (byte) k; c[k] = (char) (k * 97); s[k] = (short) (-k * 41);
      i[k] = k * -100003; l[k] = k * -10000000019L; f[k] = k / 3f; d[k] = -k / 7d;
    }
    Object[] arrays = { z, b, c, s, i, l, f, d };
    Node shared = new Node(5, "s");
    byte[] data = bytes(out -> {
      out.writeByte(1); // arrays start at an odd offset
      for (Object a : arrays) out.writeObject(a);
      // Inside an Object array the same Node twice must come back as one instance, alongside a
      // String and a null element.
      out.writeObject(new Object[] { shared, shared, "str", null });
    });
    XObjectInputStream in = in(data);
    assertEquals(1, in.readByte());
    // deepEquals compares primitive arrays element by element; the message names the array class
    // that failed.
    for (Object a : arrays) assertTrue(Objects.deepEquals(a, in.readObject()), a.getClass().getName());
    Object[] objects = (Object[]) in.readObject();
    assertSame(objects[0], objects[1]);
    assertEquals(5, ((Node) objects[0]).value);
    assertEquals("str", objects[2]);
    assertNull(objects[3]);
  }

  @Test
  void replaceableAndResolvableObjects() throws Exception {
    Resolved twice = new Resolved(9);
    XObjectInputStream in = in(bytes(out -> {
      out.writeObject(new Replaced(7)); out.writeObject(new Resolved(8)); out.writeObject(twice); out.writeObject(twice);
    }));
    Node n = (Node) in.readObject();
    assertEquals(7, n.value);
    assertEquals("replaced", n.name);
    assertEquals("resolved 8", in.readObject());
    Object first = in.readObject();
    assertEquals("resolved 9", first);
    // The second write of twice is a back-reference and must yield the same String that the first
    // read produced.
    assertSame(first, in.readObject());
  }

  @Test
  void subclassHooksBeforeAndAfterTheStandardStreamStarts() throws Exception {
    // Runs once with hooks enabled before any object, and once after the String "b" has already
    // been written without them.
    for (boolean early : new boolean[] { true, false }) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      HookOut out = new HookOut(bos);
      if (!early) out.writeObject("b");
      out.enable();
      out.writeObject(new Node(1, "n"));
      out.writeObject("a");
      out.close();
      HookIn in = new HookIn(new ByteArrayInputStream(bos.toByteArray()));
      if (!early) assertEquals("b", in.readObject());
      in.enable();
      Node n = (Node) in.readObject();
      // Traced: Node 1 becomes 101 in replaceObject, then 1101 in resolveObject; likewise "a"
      // becomes "A", then "A!".
      assertEquals(1101, n.value, "early " + early);
      assertEquals("replaced", n.name);
      assertEquals("A!", in.readObject(), "early " + early);
    }
  }

  @Test
  void ordinaryObjectsShareTheStreamWithXSerializableOnes() throws Exception {
    ArrayList<Object> list = new ArrayList<>(List.of("x", new Point(1, 2)));
    byte[] data = bytes(out -> {
      // Set before any object is written, so the ordinary stream is expected to use version 1 once
      // it starts.
      out.useProtocolVersion(ObjectStreamConstants.PROTOCOL_VERSION_1);
      out.writeObject(new Node(1, "n"));
      out.writeObject(list);
      out.writeObject(java.util.concurrent.TimeUnit.SECONDS);
      out.writeObject(new Node(2, "m"));
      out.writeObject(list);
    });
    // That two-byte sequence is expected exactly once, although ordinary objects are written at
    // two separate points.
    assertEquals(1, count(data, new byte[] { (byte) 0xAC, (byte) 0xED }));
    XObjectInputStream in = in(data);
    assertEquals("n", ((Node) in.readObject()).name);
    Object first = in.readObject();
    assertEquals(list, first);
    // Enum constants are read back as the existing constant, so assertSame holds.
    assertSame(java.util.concurrent.TimeUnit.SECONDS, in.readObject());
    assertEquals(2, ((Node) in.readObject()).value);
    // The second write of list is a back-reference across the Nodes in between, so it returns the
    // first list instance.
    assertSame(first, in.readObject());

    XObjectOutputStream out = new XObjectOutputStream(new ByteArrayOutputStream());
    out.useProtocolVersion(99); // kept until the standard stream starts
    // useProtocolVersion accepts the bad value; the failure is expected only on the first
    // writeObject.
    assertThrows(IllegalArgumentException.class, () -> out.writeObject("s"));
  }

  /**
   * Writes list, reset, n, reset, n, list, so each object appears once on each side of a reset.
   */
  static byte[] resets(Node n, List<String> list) throws Exception {
    return bytes(out -> {
      out.writeObject(list);
      out.reset(); // after an ordinary object: TC_XXRESET
      out.writeObject(n);
      out.reset(); // after XSerializable objects only: TC_XRESET
      out.writeObject(n);
      out.writeObject(list);
    });
  }

  @Test
  void resetIsReadTransparently() throws Exception {
    XObjectInputStream in = in(resets(new Node(1, "n"), new ArrayList<>(List.of("l"))));
    Object l1 = in.readObject(), n1 = in.readObject(), n2 = in.readObject(), l2 = in.readObject();
    // Reset drops earlier references, so the second n and list are read as new objects; the list
    // still equals the first.
    assertNotSame(n1, n2);
    assertNotSame(l1, l2);
    assertEquals(l1, l2);
  }

  @Test
  void resetPairedWithSymmetricReset() throws Exception {
    XObjectInputStream in = in(resets(new Node(1, "n"), new ArrayList<>(List.of("l"))));
    Object l1 = in.readObject();
    // Called at the same points where the writer called reset, pairing each reader reset with a
    // writer reset.
    in.symmetricReset();
    Object n1 = in.readObject();
    in.symmetricReset();
    Object n2 = in.readObject(), l2 = in.readObject();
    assertNotSame(n1, n2);
    assertEquals(1, ((Node) n2).value);
    assertNotSame(l1, l2);
    assertEquals(l1, l2);
  }

  @Test
  void flushPushesTheBufferAndCloseClosesTheUnderlyingStreams() throws Exception {
    // Array elements rather than locals, so the anonymous subclasses can record their close calls.
    boolean[] closed = new boolean[2];
    ByteArrayOutputStream sink = new ByteArrayOutputStream() {
      public void close() { closed[0] = true; }
    };
    XObjectOutputStream out = new XObjectOutputStream(sink);
    out.writeInt(5);
    // Nothing reaches the sink before flush; after it, the sink holds exactly the four bytes of
    // the int.
    assertEquals(0, sink.size());
    out.flush();
    assertEquals(4, sink.size());
    out.writeObject("s");
    out.close();
    // close is expected to close the wrapped stream as well.
    assertTrue(closed[0]);
    XObjectInputStream in = new XObjectInputStream(new ByteArrayInputStream(sink.toByteArray()) {
      public void close() { closed[1] = true; }
    });
    assertEquals(5, in.readInt());
    assertEquals("s", in.readObject());
    in.close();
    assertTrue(closed[1]);
  }

  @Test
  void classesThatCannotBeMadeFailWithIOException() throws Exception {
    byte[] noDefault = bytes(out -> out.writeObject(new NoDefault(1)));
    // Writing succeeds; only reading fails, since the reader must create an instance.
    assertThrows(IOException.class, () -> in(noDefault).readObject());
    byte[] hidden = bytes(out -> out.writeObject(Hidden.make()));
    assertThrows(IOException.class, () -> in(hidden).readObject());
  }

  @Test
  void corruptStreamsAreRefused() throws IOException {
    byte[] badDescriptor = { XObjectStreamConstants.TC_XOBJECT, 0 };
    // TC_XOBJECT followed by a single zero byte must be refused as corrupt rather than read
    // further.
    assertThrows(StreamCorruptedException.class, () -> in(badDescriptor).readObject());
    byte[] noMarker = { ObjectStreamConstants.TC_STRING, 0, 1, 'x' };
    // A standard string record with nothing before it must fail with exactly this message.
    RuntimeException e = assertThrows(RuntimeException.class, () -> in(noMarker).readObject());
    assertEquals("missing explicit stream creation", e.getMessage());
    ByteArrayOutputStream notX = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(notX);
    d.writeByte(XObjectStreamConstants.TC_XOBJECT);
    d.writeByte(XObjectStreamConstants.TC_XCLASSDESC);
    d.writeUTF(NotX.class.getName());
    // The named class exists but is not XSerializable, so InvalidClassException is expected, and
    // NotX.made shows that no constructor ran.
    assertThrows(InvalidClassException.class, () -> in(notX.toByteArray()).readObject());
    assertFalse(NotX.made);
  }
}
