/*
 * Checks primitive data on the X streams: a Values object carrying two-dimensional arrays of all
 * eight primitive types through UtilsSer, negative element counts, every DataOutput and DataInput
 * method, and the UtilsIO byte-array codec. filled and rows build the test arrays, including null,
 * empty and long rows, and the tests reuse bytes and in from ObjectStreamTest. Each round trip
 * reads values back in the order they were written, then checks that the stream ends where
 * expected.
 */
package xobjectstream;

import static org.junit.jupiter.api.Assertions.*;
import static xobjectstream.ObjectStreamTest.bytes;
import static xobjectstream.ObjectStreamTest.in;

import java.io.*;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;
import org.junit.jupiter.api.Test;

public class PrimitiveDataTest {
  /** Value arrays of every type written and read with UtilsSer; each row goes through the one-dimensional codec. */
  public static class Values implements XSerializable {
    /**
     * Each field gets its own UtilsSer call, and objectIn must follow objectOut's order z, b, c,
     * s, i, l, f, d.
     */
    public boolean[][] z; public byte[][] b; public char[][] c; public short[][] s;
    public int[][] i; public long[][] l; public float[][] f; public double[][] d;

    public void objectOut(XObjectOutputStream out) throws IOException {
      UtilsSer.valueSerialize(out, z); UtilsSer.valueSerialize(out, b);
      UtilsSer.valueSerialize(out, c); UtilsSer.valueSerialize(out, s);
      UtilsSer.valueSerialize(out, i); UtilsSer.valueSerialize(out, l);
      UtilsSer.valueSerialize(out, f); UtilsSer.valueSerialize(out, d);
    }

    public void objectIn(XObjectInputStream in) throws IOException {
      z = UtilsSer.valueDeSerializeArrayArrayBoolean(in); b = UtilsSer.valueDeSerializeArrayArrayByte(in);
      c = UtilsSer.valueDeSerializeArrayArrayChar(in); s = UtilsSer.valueDeSerializeArrayArrayShort(in);
      i = UtilsSer.valueDeSerializeArrayArrayInt(in); l = UtilsSer.valueDeSerializeArrayArrayLong(in);
      f = UtilsSer.valueDeSerializeArrayArrayFloat(in); d = UtilsSer.valueDeSerializeArrayArrayDouble(in);
    }

    /**
     * Fixed order matching the fields, so index k names the same type on both sides of a
     * comparison.
     */
    Object[] all() { return new Object[] { z, b, c, s, i, l, f, d }; }
  }

  static Object filled(Class<?> type, int n) {
    Object a = Array.newInstance(type, n);
    // Long, float and double arrays all take the last branch: Array.setLong widens the long value,
    // so a float row holds k * -10000000019 rounded to float.
    for (int k = 0; k < n; k++) {
      if (type == boolean.class) Array.setBoolean(a, k, k % 3 == 0);
      else if (type == byte.class) Array.setByte(a, k, (byte) (k * 7));
      else if (type == char.class) Array.setChar(a, k, (char) (k * 97));
      else if (type == short.class) Array.setShort(a, k, (short) (k * -41));
      else if (type == int.class) Array.setInt(a, k, k * -100003);
      else Array.setLong(a, k, k * -10000000019L);
    }
    return a;
  }

  /** 300 rows, more than the first allocation: a multi-chunk row, a null row, an empty row, then short rows. */
  static Object rows(Class<?> type) {
    // type.arrayType() gives the row type, so for int the result is an int[][] of 300 rows, all
    // null until set.
    Object rows = Array.newInstance(type.arrayType(), 300);
    Array.set(rows, 0, filled(type, 3000));
    Array.set(rows, 2, filled(type, 0));
    // Rows 3 to 299 get k % 5 elements, so row 3 has 3, row 5 has none and row 9 has 4; row 1 is
    // never set.
    for (int k = 3; k < 300; k++) Array.set(rows, k, filled(type, k % 5));
    return rows;
  }

  @Test
  void valueArraysOfEveryTypeRoundTrip() throws Exception {
    Values v = new Values();
    v.z = (boolean[][]) rows(boolean.class); v.b = (byte[][]) rows(byte.class);
    v.c = (char[][]) rows(char.class); v.s = (short[][]) rows(short.class);
    v.i = (int[][]) rows(int.class); v.l = (long[][]) rows(long.class);
    v.f = (float[][]) rows(float.class); v.d = (double[][]) rows(double.class);
    // The trailing 42 checks that reading Values consumes exactly its own bytes and no more.
    XObjectInputStream in = in(bytes(out -> { out.writeObject(v); out.writeInt(42); }));
    Values r = (Values) in.readObject();
    // deepEquals compares nested primitive arrays and tells null rows apart from empty ones.
    for (int k = 0; k < 8; k++) assertTrue(Objects.deepEquals(v.all()[k], r.all()[k]), "field " + k);
    assertEquals(42, in.readInt());
  }

  @Test
  void negativeCountsReadAsNull() throws Exception {
    // Each reader is expected to return null for a negative count, instead of allocating or
    // throwing.
    XObjectInputStream in = in(new byte[] { -1, -1, -1, -5, (byte) 0x80, 0, 0, 0 });
    assertNull(UtilsSer.valueDeSerializeArrayLong(in));
    assertNull(UtilsSer.valueDeSerializeArrayArrayChar(in));
  }

  @Test
  void primitiveDataAndRawBytesRoundTrip() throws Exception {
    byte[] big = (byte[]) filled(byte.class, 3000);
    byte[] data = bytes(out -> {
      out.writeBoolean(true); out.writeByte(-2); out.writeShort(-3); out.writeChar('c');
      out.writeInt(-4); out.writeLong(-5L); out.writeFloat(1.5f); out.writeDouble(-2.25);
      // writeBytes writes one byte per char and writeChars two, so "line\n" comes back through
      // readLine and "ab" through two readChar calls.
      out.writeUTF("\u00fcber"); out.writeBytes("line\n"); out.writeChars("ab");
      out.write(7); out.write(new byte[] { 8, 9 }); out.write(big);
      // 200 and 65000 are out of range for a signed byte and short, and read back intact only
      // through the unsigned readers.
      out.writeByte(200); out.writeShort(65000); out.write(new byte[] { 1, 2, 3, 4, 5 });
    });
    XObjectInputStream in = in(data);
    assertTrue(in.readBoolean());
    assertEquals(-2, in.readByte());
    assertEquals(-3, in.readShort());
    assertEquals('c', in.readChar());
    assertEquals(-4, in.readInt());
    assertEquals(-5L, in.readLong());
    assertEquals(1.5f, in.readFloat());
    assertEquals(-2.25, in.readDouble());
    assertEquals("\u00fcber", in.readUTF());
    // readLine stops at the newline and drops it.
    assertEquals("line", in.readLine());
    assertEquals('a', in.readChar());
    assertEquals('b', in.readChar());
    assertEquals(7, in.read());
    byte[] two = new byte[2];
    assertEquals(2, in.read(two));
    assertArrayEquals(new byte[] { 8, 9 }, two);
    byte[] back = new byte[big.length];
    in.readFully(back);
    assertArrayEquals(big, back);
    assertEquals(200, in.readUnsignedByte());
    assertEquals(65000, in.readUnsignedShort());
    // The five trailing bytes go as skip 2, skipBytes 1, then read 4 and 5, which leaves the
    // stream empty.
    assertEquals(2, in.skip(2));
    assertEquals(1, in.skipBytes(1));
    assertEquals(4, in.read());
    assertEquals(5, in.read());
    assertEquals(-1, in.read());
    // At end of data, read returns -1 while readInt throws EOFException.
    assertThrows(EOFException.class, in::readInt);
  }

  @Test
  void codecIsBigEndianAndReadsBackWhatItWrote() {
    byte[] buf = new byte[48];
    // insert returns the next free offset, here 1 + 4 = 5; the asserted bytes show big-endian
    // order.
    assertEquals(5, UtilsIO.insert(buf, 1, 0x01020304));
    assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Arrays.copyOfRange(buf, 1, 5));
    int p = UtilsIO.insert(buf, 5, (short) -2);
    p = UtilsIO.insert(buf, p, (char) 0xFFFE);
    p = UtilsIO.insert(buf, p, -5L);
    p = UtilsIO.insert(buf, p, 1.5f);
    p = UtilsIO.insert(buf, p, -2.5);
    p = UtilsIO.insert(buf, p, true);
    p = UtilsIO.insert(buf, p, (byte) 0x80);
    // Offsets traced: short 5 to 7, char 7 to 9, long 9 to 17, float 17 to 21, double 21 to 29,
    // boolean 29 to 30, byte 30 to 31.
    assertEquals(31, p);
    assertEquals(-2, UtilsIO.extractShort(buf, 5));
    // The same two bytes read as signed give -2 and as unsigned give 65534.
    assertEquals(65534, UtilsIO.extractUnsignedShort(buf, 5));
    assertEquals((char) 0xFFFE, UtilsIO.extractChar(buf, 7));
    assertEquals(-5L, UtilsIO.extractLong(buf, 9));
    assertEquals(1.5f, UtilsIO.extractFloat(buf, 17));
    assertEquals(-2.5, UtilsIO.extractDouble(buf, 21));
    assertTrue(UtilsIO.extractBoolean(buf, 29));
    assertEquals((byte) 0x80, UtilsIO.extractByte(buf, 30));
    assertEquals(128, UtilsIO.extractUnsignedByte(buf, 30));
    long[] longs = { 1, -1 }, back = new long[2];
    // Two longs take 16 bytes, so 31 + 16 = 47, and extract returns the same end offset.
    assertEquals(47, UtilsIO.insert(buf, 31, longs));
    assertEquals(47, UtilsIO.extract(buf, 31, back));
    assertArrayEquals(longs, back);
    // sizeof goes by the argument's type: 8 for a double, 2 for a char, and 12 for a float array
    // of 3 elements.
    assertEquals(8, UtilsIO.sizeof(0.0));
    assertEquals(2, UtilsIO.sizeof('c'));
    assertEquals(12, UtilsIO.sizeof(new float[3]));
  }
}
