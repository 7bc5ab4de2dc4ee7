/*
 * Encodes and decodes one- and two-dimensional primitive arrays for XObjectOutputStream and
 * XObjectInputStream. Each array is a 4-byte element count followed by its elements, and a
 * negative count (written as -1) stands for null. Writers call reserve, insert the encoded bytes
 * into the stream's buf at bufcnt, then call deliver. Readers call request, extract from buf at
 * bufcnt, then call accept, so every insert or extract must sit between its pair of calls. Readers
 * never size an array straight from the count read off the stream: they start at the per-type cap
 * and enlarge it through grow as data arrives. Two-dimensional arrays are a count followed by each
 * row in the one-dimensional format.
 */
package java.io;

import java.util.Arrays;

public final class UtilsSer extends UtilsIO {
    /**
     * Per-chunk element caps. Each is chosen so that one chunk is at most 1024 bytes: 256 ints or
     * floats at 4 bytes, 512 chars or shorts at 2, 128 longs or doubles at 8, and 1024 booleans at
     * 1. They are the streams' own REQUEST_MAX limits, so reader and writer use the same caps.
     */
    private static final int maxInt = XObjectStreamConstants.REQUEST_MAX_int;
    private static final int maxChar = XObjectStreamConstants.REQUEST_MAX_char;
    private static final int maxFloat = XObjectStreamConstants.REQUEST_MAX_float;
    private static final int maxLong = XObjectStreamConstants.REQUEST_MAX_long;
    private static final int maxDouble = XObjectStreamConstants.REQUEST_MAX_double;
    private static final int maxShort = XObjectStreamConstants.REQUEST_MAX_short;
    private static final int maxBoolean = XObjectStreamConstants.REQUEST_MAX_boolean;
    private static final int maxByte = XObjectStreamConstants.REQUEST_MAX_byte;

    /**
     * Returns the new array length when a reader runs out of room: at least needed, otherwise
     * double the current length, but never more than the declared count cnt. The doubling is done
     * in long so 2 * length cannot overflow before the min. Example: length 256, needed 257, cnt
     * 1000 gives max(257, 512) = 512 and then min(1000, 512) = 512. The next call, with length
     * 512, gives min(1000, 1024) = 1000.
     */
    private static int grow(int length, int needed, int cnt) {
        // array storage grows with the data actually read, up to the declared count
        return (int) Math.min(cnt, Math.max(needed, 2L * length));
    }

    /**
     * Reads a count, then that many boolean rows, each in the one-dimensional format. Each row may
     * itself be null. The outer array starts at min(cnt, maxInt) slots and is enlarged one step at
     * a time as rows arrive. A short stream therefore fails with EOFException before any large
     * allocation that cnt alone would ask for.
     */
    public static final boolean[][] valueDeSerializeArrayArrayBoolean(XObjectInputStream in) throws IOException {
        final byte[] buf = in.buf;
        // request is treated as reporting how many bytes are now available at bufcnt, and anything
        // short of the 4-byte header is end of stream.
        if (in.request(4) < 4) throw new EOFException("unexpected EOF");
        // The count must be decoded before accept(4) moves bufcnt past it.
        int cnt = extractInt(buf, in.bufcnt);
        in.accept(4);
        // Any negative count, not only -1, decodes as null. A count of zero yields an empty array
        // because the loop below never runs.
        if (cnt < 0)
            return null;
        boolean res[][] = new boolean[Math.min(cnt, maxInt)][];
        for (int i = 0; i < cnt; i++) {
            // Growth happens only once every allocated slot is filled, so res.length always stays
            // between i and cnt.
            if (i == res.length)
                res = Arrays.copyOf(res, grow(res.length, i + 1, cnt));
            // Each row carries its own count header, so rows may differ in length, and a null row
            // written as -1 comes back as null.
            res[i] = UtilsSer.valueDeSerializeArrayBoolean(in);
        }
        return res;
    }

    /**
     * Same outer loop as the boolean version, with each row read by valueDeSerializeArrayByte.
     */
    public static final byte[][] valueDeSerializeArrayArrayByte(XObjectInputStream in) throws IOException {
        final byte[] buf = in.buf;
        if (in.request(4) < 4) throw new EOFException("unexpected EOF");
        int cnt = extractInt(buf, in.bufcnt);
        in.accept(4);
        if (cnt < 0)
            return null;
        byte res[][] = new byte[Math.min(cnt, maxInt)][];
        for (int i = 0; i < cnt; i++) {
            if (i == res.length)
                res = Arrays.copyOf(res, grow(res.length, i + 1, cnt));
            res[i] = UtilsSer.valueDeSerializeArrayByte(in);
        }
        return res;
    }

    /**
     * Same outer loop as the boolean version, with each row read by valueDeSerializeArrayChar.
     */
    public static final char[][] valueDeSerializeArrayArrayChar(XObjectInputStream in) throws IOException {
        final byte[] buf = in.buf;
        if (in.request(4) < 4) throw new EOFException("unexpected EOF");
        int cnt = extractInt(buf, in.bufcnt);
        in.accept(4);
        if (cnt < 0)
            return null;
        char res[][] = new char[Math.min(cnt, maxInt)][];
        for (int i = 0; i < cnt; i++) {
            if (i == res.length)
                res = Arrays.copyOf(res, grow(res.length, i + 1, cnt));
            res[i] = UtilsSer.valueDeSerializeArrayChar(in);
        }
        return res;
    }

    /**
     * Same outer loop as the boolean version, with each row read by valueDeSerializeArrayDouble.
     */
    public static final double[][] valueDeSerializeArrayArrayDouble(XObjectInputStream in) throws IOException {
        final byte[] buf = in.buf;
        if (in.request(4) < 4) throw new EOFException("unexpected EOF");
        int cnt = extractInt(buf, in.bufcnt);
        in.accept(4);
        if (cnt < 0)
            return null;
        double res[][] = new double[Math.min(cnt, maxInt)][];
        for (int i = 0; i < cnt; i++) {
            if (i == res.length)
                res = Arrays.copyOf(res, grow(res.length, i + 1, cnt));
            res[i] = UtilsSer.valueDeSerializeArrayDouble(in);
        }
        return res;
    }

    /**
     * Same outer loop as the boolean version, with each row read by valueDeSerializeArrayFloat.
     */
    public static final float[][] valueDeSerializeArrayArrayFloat(XObjectInputStream in) throws IOException {
        final byte[] buf = in.buf;
        if (in.request(4) < 4) throw new EOFException("unexpected EOF");
        int cnt = extractInt(buf, in.bufcnt);
        in.accept(4);
        if (cnt < 0)
            return null;
        float res[][] = new float[Math.min(cnt, maxInt)][];
        for (int i = 0; i < cnt; i++) {
            if (i == res.length)
                res = Arrays.copyOf(res, grow(res.length, i + 1, cnt));
            res[i] = UtilsSer.valueDeSerializeArrayFloat(in);
        }
        return res;
    }

    /**
     * Same outer loop as the boolean version, with each row read by valueDeSerializeArrayInt.
     */
    public static final int[][] valueDeSerializeArrayArrayInt(XObjectInputStream in) throws IOException {
        final byte[] buf = in.buf;
        if (in.request(4) < 4) throw new EOFException("unexpected EOF");
        int cnt = extractInt(buf, in.bufcnt);
        in.accept(4);
        if (cnt < 0)
            return null;
        int res[][] = new int[Math.min(cnt, maxInt)][];
        for (int i = 0; i < cnt; i++) {
            if (i == res.length)
                res = Arrays.copyOf(res, grow(res.length, i + 1, cnt));
            res[i] = UtilsSer.valueDeSerializeArrayInt(in);
        }
        return res;
    }

    /**
     * Same outer loop as the boolean version, with each row read by valueDeSerializeArrayLong.
     */
    public static final long[][] valueDeSerializeArrayArrayLong(XObjectInputStream in) throws IOException {
        final byte[] buf = in.buf;
        if (in.request(4) < 4) throw new EOFException("unexpected EOF");
        int cnt = extractInt(buf, in.bufcnt);
        in.accept(4);
        if (cnt < 0)
            return null;
        long res[][] = new long[Math.min(cnt, maxInt)][];
        for (int i = 0; i < cnt; i++) {
            if (i == res.length)
                res = Arrays.copyOf(res, grow(res.length, i + 1, cnt));
            res[i] = UtilsSer.valueDeSerializeArrayLong(in);
        }
        return res;
    }

    /**
     * Same outer loop as the boolean version, with each row read by valueDeSerializeArrayShort.
     */
    public static final short[][] valueDeSerializeArrayArrayShort(XObjectInputStream in) throws IOException {
        final byte[] buf = in.buf;
        if (in.request(4) < 4) throw new EOFException("unexpected EOF");
        int cnt = extractInt(buf, in.bufcnt);
        in.accept(4);
        if (cnt < 0)
            return null;
        short res[][] = new short[Math.min(cnt, maxInt)][];
        for (int i = 0; i < cnt; i++) {
            if (i == res.length)
                res = Arrays.copyOf(res, grow(res.length, i + 1, cnt));
            res[i] = UtilsSer.valueDeSerializeArrayShort(in);
        }
        return res;
    }

    /**
     * Reads a count, then the elements in chunks of at most maxBoolean, one byte per element. This
     * matches how valueSerialize writes a boolean[]. Each pass requests a whole chunk into the
     * stream buffer, decodes it into res at i, and then accepts it.
     */
    public static final boolean[] valueDeSerializeArrayBoolean(XObjectInputStream in) throws IOException {
        final byte[] buf = in.buf;
        if (in.request(4) < 4) throw new EOFException("unexpected EOF");
        int cnt = extractInt(buf, in.bufcnt);
        in.accept(4);
        if (cnt < 0)
            return null;
        // The first allocation is capped at one chunk, so a large declared count costs memory only
        // as its data actually arrives.
        boolean res[] = new boolean[Math.min(cnt, maxBoolean)];
        for (int i = 0; i < cnt; ) {
            // The chunk is the smaller of the cap and the elements left. For a count of two and a
            // half caps, this gives a full chunk, a full chunk, then half a chunk.
            int szmax = ((cnt - i) > maxBoolean) ? maxBoolean : (cnt - i);
            // The array grows before the chunk is decoded so that extract never writes past
            // res.length. Growth goes through grow, which stops at cnt, so the final array length
            // equals cnt exactly.
            if (i + szmax > res.length)
                res = Arrays.copyOf(res, grow(res.length, i + szmax, cnt));
            if (in.request(szmax) < szmax) throw new EOFException("unexpected EOF");
            // extract reads from bufcnt, so it must come after request and before accept, which
            // moves bufcnt on.
            extract(buf, in.bufcnt, res, i, szmax);
            in.accept(szmax);
            i += szmax;
        }
        return res;
    }

    /**
     * Unlike the other element types, bytes are not staged through buf. readFully copies them
     * straight into res, so request and accept are used only for the 4-byte count.
     */
    public static final byte[] valueDeSerializeArrayByte(XObjectInputStream in) throws IOException {
        final byte[] buf = in.buf;
        if (in.request(4) < 4) throw new EOFException("unexpected EOF");
        int cnt = extractInt(buf, in.bufcnt);
        in.accept(4);
        if (cnt < 0)
            return null;
        byte res[] = new byte[Math.min(cnt, maxByte)];
        for (int i = 0; i < cnt; ) {
            // Growth is triggered only when res is full. grow(res.length, i + 1, cnt) then doubles
            // it, capped at cnt. With a starting size of B, the reads are B, then B, then 2B, and
            // so on, until cnt bytes have been read.
            if (i == res.length)
                res = Arrays.copyOf(res, grow(res.length, i + 1, cnt));
            // Each pass fills exactly the part of res not yet written. Advancing i by n relies on
            // readFully delivering all n bytes or throwing.
            int n = res.length - i;
            in.readFully(res, i, n);
            i += n;
        }
        return res;
    }

    /**
     * Decodes a char[] in chunks of at most maxChar elements, two buffer bytes each. The
     * allocation and growth rules are the same as for boolean arrays.
     */
    public static final char[] valueDeSerializeArrayChar(XObjectInputStream in) throws IOException {
        final byte[] buf = in.buf;
        if (in.request(4) < 4) throw new EOFException("unexpected EOF");
        int cnt = extractInt(buf, in.bufcnt);
        in.accept(4);
        if (cnt < 0)
            return null;
        char res[] = new char[Math.min(cnt, maxChar)];
        for (int i = 0; i < cnt; ) {
            int szmax = ((cnt - i) > maxChar) ? maxChar : (cnt - i);
            if (i + szmax > res.length)
                res = Arrays.copyOf(res, grow(res.length, i + szmax, cnt));
            // The byte count is twice the element count, matching the 2 * szmax that the writer
            // reserves and delivers per chunk.
            if (in.request(2 * szmax) < 2 * szmax) throw new EOFException("unexpected EOF");
            extract(buf, in.bufcnt, res, i, szmax);
            in.accept(2 * szmax);
            i += szmax;
        }
        return res;
    }

    /**
     * Decodes a double[] in chunks of at most maxDouble elements, eight buffer bytes each. The
     * allocation and growth rules are the same as for boolean arrays.
     */
    public static final double[] valueDeSerializeArrayDouble(XObjectInputStream in) throws IOException {
        final byte[] buf = in.buf;
        if (in.request(4) < 4) throw new EOFException("unexpected EOF");
        int cnt = extractInt(buf, in.bufcnt);
        in.accept(4);
        if (cnt < 0)
            return null;
        double res[] = new double[Math.min(cnt, maxDouble)];
        for (int i = 0; i < cnt; ) {
            int szmax = ((cnt - i) > maxDouble) ? maxDouble : (cnt - i);
            if (i + szmax > res.length)
                res = Arrays.copyOf(res, grow(res.length, i + szmax, cnt));
            // Requesting and accepting 8 bytes per element keeps bufcnt in step with what extract
            // decodes.
            if (in.request(8 * szmax) < 8 * szmax) throw new EOFException("unexpected EOF");
            extract(buf, in.bufcnt, res, i, szmax);
            in.accept(8 * szmax);
            i += szmax;
        }
        return res;
    }

    /**
     * Decodes a float[] in chunks of at most maxFloat elements, four buffer bytes each. The
     * allocation and growth rules are the same as for boolean arrays.
     */
    public static final float[] valueDeSerializeArrayFloat(XObjectInputStream in) throws IOException {
        final byte[] buf = in.buf;
        if (in.request(4) < 4) throw new EOFException("unexpected EOF");
        int cnt = extractInt(buf, in.bufcnt);
        in.accept(4);
        if (cnt < 0)
            return null;
        float res[] = new float[Math.min(cnt, maxFloat)];
        for (int i = 0; i < cnt; ) {
            int szmax = ((cnt - i) > maxFloat) ? maxFloat : (cnt - i);
            if (i + szmax > res.length)
                res = Arrays.copyOf(res, grow(res.length, i + szmax, cnt));
            if (in.request(4 * szmax) < 4 * szmax) throw new EOFException("unexpected EOF");
            extract(buf, in.bufcnt, res, i, szmax);
            in.accept(4 * szmax);
            i += szmax;
        }
        return res;
    }

    /**
     * Decodes an int[] in chunks of at most maxInt elements, four buffer bytes each. The
     * allocation and growth rules are the same as for boolean arrays.
     */
    public static final int[] valueDeSerializeArrayInt(XObjectInputStream in) throws IOException {
        final byte[] buf = in.buf;
        if (in.request(4) < 4) throw new EOFException("unexpected EOF");
        int cnt = extractInt(buf, in.bufcnt);
        in.accept(4);
        if (cnt < 0)
            return null;
        int res[] = new int[Math.min(cnt, maxInt)];
        for (int i = 0; i < cnt; ) {
            int szmax = ((cnt - i) > maxInt) ? maxInt : (cnt - i);
            if (i + szmax > res.length)
                res = Arrays.copyOf(res, grow(res.length, i + szmax, cnt));
            if (in.request(4 * szmax) < 4 * szmax) throw new EOFException("unexpected EOF");
            extract(buf, in.bufcnt, res, i, szmax);
            in.accept(4 * szmax);
            i += szmax;
        }
        return res;
    }

    /**
     * Decodes a long[] in chunks of at most maxLong elements, eight buffer bytes each. The
     * allocation and growth rules are the same as for boolean arrays.
     */
    public static final long[] valueDeSerializeArrayLong(XObjectInputStream in) throws IOException {
        final byte[] buf = in.buf;
        if (in.request(4) < 4) throw new EOFException("unexpected EOF");
        int cnt = extractInt(buf, in.bufcnt);
        in.accept(4);
        if (cnt < 0)
            return null;
        long res[] = new long[Math.min(cnt, maxLong)];
        for (int i = 0; i < cnt; ) {
            int szmax = ((cnt - i) > maxLong) ? maxLong : (cnt - i);
            if (i + szmax > res.length)
                res = Arrays.copyOf(res, grow(res.length, i + szmax, cnt));
            if (in.request(8 * szmax) < 8 * szmax) throw new EOFException("unexpected EOF");
            extract(buf, in.bufcnt, res, i, szmax);
            in.accept(8 * szmax);
            i += szmax;
        }
        return res;
    }

    /**
     * Decodes a short[] in chunks of at most maxShort elements, two buffer bytes each. The
     * allocation and growth rules are the same as for boolean arrays.
     */
    public static final short[] valueDeSerializeArrayShort(XObjectInputStream in) throws IOException {
        final byte[] buf = in.buf;
        if (in.request(4) < 4) throw new EOFException("unexpected EOF");
        int cnt = extractInt(buf, in.bufcnt);
        in.accept(4);
        if (cnt < 0)
            return null;
        short res[] = new short[Math.min(cnt, maxShort)];
        for (int i = 0; i < cnt; ) {
            int szmax = ((cnt - i) > maxShort) ? maxShort : (cnt - i);
            if (i + szmax > res.length)
                res = Arrays.copyOf(res, grow(res.length, i + szmax, cnt));
            if (in.request(2 * szmax) < 2 * szmax) throw new EOFException("unexpected EOF");
            extract(buf, in.bufcnt, res, i, szmax);
            in.accept(2 * szmax);
            i += szmax;
        }
        return res;
    }

    /**
     * Writes a byte[] as its 4-byte count, then the raw bytes in one write call with no chunking.
     * This mirrors the readFully path in valueDeSerializeArrayByte.
     */
    public static final void valueSerialize(XObjectOutputStream out, byte[] a) throws IOException {
        byte[] buf = out.buf;
        // Null is encoded as count -1, which any reader here turns back into null because it tests
        // for a negative count.
        if (a == null) {
            // Room for the header must be reserved before insert writes at bufcnt, and deliver(4)
            // then moves bufcnt past it.
            out.reserve(4);
            insert(buf, out.bufcnt, -1);
            out.deliver(4);
        } else {
            int cnt = a.length;
            out.reserve(4);
            insert(buf, out.bufcnt, cnt);
            out.deliver(4);
            // The array bytes go out only after the header has been delivered, so the count
            // precedes the data on the stream.
            out.write(a, 0, cnt);
        }
    }

    /**
     * Writes a char[] as its count, then chunks of at most maxChar elements, two bytes each. The
     * chunk size and the reserve and deliver sizes must match what valueDeSerializeArrayChar
     * requests and accepts.
     */
    public static final void valueSerialize(XObjectOutputStream out, char[] a) throws IOException {
        byte[] buf = out.buf;
        if (a == null) {
            out.reserve(4);
            insert(buf, out.bufcnt, -1);
            out.deliver(4);
        } else {
            int cnt = a.length;
            out.reserve(4);
            insert(buf, out.bufcnt, cnt);
            out.deliver(4);
            for (int i = 0; i < cnt; ) {
                int szmax = ((cnt - i) > maxChar) ? maxChar : (cnt - i);
                // Reserving a whole chunk at a time means insert always writes the full 2 * szmax
                // bytes into room already available at bufcnt.
                out.reserve(2 * szmax);
                insert(buf, out.bufcnt, a, i, szmax);
                // Delivering exactly the bytes just inserted keeps bufcnt pointing at the next
                // free position for the following chunk.
                out.deliver(2 * szmax);
                i += szmax;
            }
        }
    }

    /**
     * Writes a double[] as its count, then chunks of at most maxDouble elements, eight bytes each.
     * This is the layout valueDeSerializeArrayDouble expects.
     */
    public static final void valueSerialize(XObjectOutputStream out, double[] a) throws IOException {
        byte[] buf = out.buf;
        if (a == null) {
            out.reserve(4);
            insert(buf, out.bufcnt, -1);
            out.deliver(4);
        } else {
            int cnt = a.length;
            out.reserve(4);
            insert(buf, out.bufcnt, cnt);
            out.deliver(4);
            for (int i = 0; i < cnt; ) {
                int szmax = ((cnt - i) > maxDouble) ? maxDouble : (cnt - i);
                out.reserve(8 * szmax);
                insert(buf, out.bufcnt, a, i, szmax);
                out.deliver(8 * szmax);
                i += szmax;
            }
        }
    }

    /**
     * Writes a float[] as its count, then chunks of at most maxFloat elements, four bytes each.
     * This is the layout valueDeSerializeArrayFloat expects.
     */
    public static final void valueSerialize(XObjectOutputStream out, float[] a) throws IOException {
        byte[] buf = out.buf;
        if (a == null) {
            out.reserve(4);
            insert(buf, out.bufcnt, -1);
            out.deliver(4);
        } else {
            int cnt = a.length;
            out.reserve(4);
            insert(buf, out.bufcnt, cnt);
            out.deliver(4);
            for (int i = 0; i < cnt; ) {
                int szmax = ((cnt - i) > maxFloat) ? maxFloat : (cnt - i);
                out.reserve(4 * szmax);
                insert(buf, out.bufcnt, a, i, szmax);
                out.deliver(4 * szmax);
                i += szmax;
            }
        }
    }

    /**
     * Writes an int[] as its count, then chunks of at most maxInt elements, four bytes each. This
     * is the layout valueDeSerializeArrayInt expects.
     */
    public static final void valueSerialize(XObjectOutputStream out, int[] a) throws IOException {
        byte[] buf = out.buf;
        if (a == null) {
            out.reserve(4);
            insert(buf, out.bufcnt, -1);
            out.deliver(4);
        } else {
            int cnt = a.length;
            out.reserve(4);
            insert(buf, out.bufcnt, cnt);
            out.deliver(4);
            for (int i = 0; i < cnt; ) {
                int szmax = ((cnt - i) > maxInt) ? maxInt : (cnt - i);
                out.reserve(4 * szmax);
                insert(buf, out.bufcnt, a, i, szmax);
                out.deliver(4 * szmax);
                i += szmax;
            }
        }
    }

    /**
     * Writes a long[] as its count, then chunks of at most maxLong elements, eight bytes each.
     * This is the layout valueDeSerializeArrayLong expects.
     */
    public static final void valueSerialize(XObjectOutputStream out, long[] a) throws IOException {
        byte[] buf = out.buf;
        if (a == null) {
            out.reserve(4);
            insert(buf, out.bufcnt, -1);
            out.deliver(4);
        } else {
            int cnt = a.length;
            out.reserve(4);
            insert(buf, out.bufcnt, cnt);
            out.deliver(4);
            for (int i = 0; i < cnt; ) {
                int szmax = ((cnt - i) > maxLong) ? maxLong : (cnt - i);
                out.reserve(8 * szmax);
                insert(buf, out.bufcnt, a, i, szmax);
                out.deliver(8 * szmax);
                i += szmax;
            }
        }
    }

    /**
     * Writes a short[] as its count, then chunks of at most maxShort elements, two bytes each.
     * This is the layout valueDeSerializeArrayShort expects.
     */
    public static final void valueSerialize(XObjectOutputStream out, short[] a) throws IOException {
        byte[] buf = out.buf;
        if (a == null) {
            out.reserve(4);
            insert(buf, out.bufcnt, -1);
            out.deliver(4);
        } else {
            int cnt = a.length;
            out.reserve(4);
            insert(buf, out.bufcnt, cnt);
            out.deliver(4);
            for (int i = 0; i < cnt; ) {
                int szmax = ((cnt - i) > maxShort) ? maxShort : (cnt - i);
                out.reserve(2 * szmax);
                insert(buf, out.bufcnt, a, i, szmax);
                out.deliver(2 * szmax);
                i += szmax;
            }
        }
    }

    /**
     * Writes a boolean[] as its count, then chunks of at most maxBoolean elements, one byte each.
     * For an empty array, only the header is written.
     */
    public static final void valueSerialize(XObjectOutputStream out, boolean[] a) throws IOException {
        byte[] buf = out.buf;
        if (a == null) {
            out.reserve(4);
            insert(buf, out.bufcnt, -1);
            out.deliver(4);
        } else {
            int cnt = a.length;
            out.reserve(4);
            insert(buf, out.bufcnt, cnt);
            out.deliver(4);
            for (int i = 0; i < cnt; ) {
                int szmax = ((cnt - i) > maxBoolean) ? maxBoolean : (cnt - i);
                out.reserve(szmax);
                insert(buf, out.bufcnt, a, i, szmax);
                out.deliver(szmax);
                i += szmax;
            }
        }
    }

    /**
     * Writes the row count, then each row through the byte[] overload. A null row is written as
     * its own -1 header, and the reader restores it as null.
     */
    public static final void valueSerialize(XObjectOutputStream out, byte[][] a) throws IOException {
        byte[] buf = out.buf;
        if (a == null) {
            out.reserve(4);
            insert(buf, out.bufcnt, -1);
            out.deliver(4);
        } else {
            int cnt = a.length;
            out.reserve(4);
            insert(buf, out.bufcnt, cnt);
            out.deliver(4);
            // Rows are written in index order because the reader fills res from index zero upward.
            for (int i = 0; i < cnt; i++)
                UtilsSer.valueSerialize(out, a[i]);
        }
    }

    /**
     * Writes the row count, then each row through the char[] overload in index order.
     */
    public static final void valueSerialize(XObjectOutputStream out, char[][] a) throws IOException {
        byte[] buf = out.buf;
        if (a == null) {
            out.reserve(4);
            insert(buf, out.bufcnt, -1);
            out.deliver(4);
        } else {
            int cnt = a.length;
            out.reserve(4);
            insert(buf, out.bufcnt, cnt);
            out.deliver(4);
            for (int i = 0; i < cnt; i++)
                UtilsSer.valueSerialize(out, a[i]);
        }
    }

    /**
     * Writes the row count, then each row through the double[] overload in index order.
     */
    public static final void valueSerialize(XObjectOutputStream out, double[][] a) throws IOException {
        byte[] buf = out.buf;
        if (a == null) {
            out.reserve(4);
            insert(buf, out.bufcnt, -1);
            out.deliver(4);
        } else {
            int cnt = a.length;
            out.reserve(4);
            insert(buf, out.bufcnt, cnt);
            out.deliver(4);
            for (int i = 0; i < cnt; i++)
                UtilsSer.valueSerialize(out, a[i]);
        }
    }

    /**
     * Writes the row count, then each row through the float[] overload in index order.
     */
    public static final void valueSerialize(XObjectOutputStream out, float[][] a) throws IOException {
        byte[] buf = out.buf;
        if (a == null) {
            out.reserve(4);
            insert(buf, out.bufcnt, -1);
            out.deliver(4);
        } else {
            int cnt = a.length;
            out.reserve(4);
            insert(buf, out.bufcnt, cnt);
            out.deliver(4);
            for (int i = 0; i < cnt; i++)
                UtilsSer.valueSerialize(out, a[i]);
        }
    }

    /**
     * Writes the row count, then each row through the int[] overload in index order.
     */
    public static final void valueSerialize(XObjectOutputStream out, int[][] a) throws IOException {
        byte[] buf = out.buf;
        if (a == null) {
            out.reserve(4);
            insert(buf, out.bufcnt, -1);
            out.deliver(4);
        } else {
            int cnt = a.length;
            out.reserve(4);
            insert(buf, out.bufcnt, cnt);
            out.deliver(4);
            for (int i = 0; i < cnt; i++)
                UtilsSer.valueSerialize(out, a[i]);
        }
    }

    /**
     * Writes the row count, then each row through the long[] overload in index order.
     */
    public static final void valueSerialize(XObjectOutputStream out, long[][] a) throws IOException {
        byte[] buf = out.buf;
        if (a == null) {
            out.reserve(4);
            insert(buf, out.bufcnt, -1);
            out.deliver(4);
        } else {
            int cnt = a.length;
            out.reserve(4);
            insert(buf, out.bufcnt, cnt);
            out.deliver(4);
            for (int i = 0; i < cnt; i++)
                UtilsSer.valueSerialize(out, a[i]);
        }
    }

    /**
     * Writes the row count, then each row through the short[] overload in index order.
     */
    public static final void valueSerialize(XObjectOutputStream out, short[][] a) throws IOException {
        byte[] buf = out.buf;
        if (a == null) {
            out.reserve(4);
            insert(buf, out.bufcnt, -1);
            out.deliver(4);
        } else {
            int cnt = a.length;
            out.reserve(4);
            insert(buf, out.bufcnt, cnt);
            out.deliver(4);
            for (int i = 0; i < cnt; i++)
                UtilsSer.valueSerialize(out, a[i]);
        }
    }

    /**
     * Writes the row count, then each row through the boolean[] overload in index order. This is
     * the layout valueDeSerializeArrayArrayBoolean reads back.
     */
    public static final void valueSerialize(XObjectOutputStream out, boolean[][] a) throws IOException {
        byte[] buf = out.buf;
        if (a == null) {
            out.reserve(4);
            insert(buf, out.bufcnt, -1);
            out.deliver(4);
        } else {
            int cnt = a.length;
            out.reserve(4);
            insert(buf, out.bufcnt, cnt);
            out.deliver(4);
            for (int i = 0; i < cnt; i++)
                UtilsSer.valueSerialize(out, a[i]);
        }
    }
}
