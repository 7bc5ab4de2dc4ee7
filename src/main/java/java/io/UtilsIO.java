package java.io;

/**
 * Static helpers that write primitives into a byte array and read them back, in big-endian order
 * (most significant byte first). Every insert and extract takes the position to start at and
 * returns the position just past what it touched, so calls can be chained. No method checks
 * bounds. An index past either array throws ArrayIndexOutOfBoundsException, and any bytes written
 * before the throw stay in the buffer.
 */
public class UtilsIO {

	
	/**
	 * A boolean takes one byte on the wire, so this is 8 / 8 = 1. It is the same value as
	 * SIZEOF_byte.
	 */
	static public final int SIZEOF_boolean = Byte.SIZE / Byte.SIZE;
	static public final int SIZEOF_byte = Byte.SIZE / Byte.SIZE;
	/**
	 * Every size is bits divided by 8. For example, char is 16 / 8 = 2, int is 32 / 8 = 4, and
	 * long and double are 64 / 8 = 8. The extract loops step by these values, so they must match
	 * the number of bytes each insert writes.
	 */
	static public final int SIZEOF_char = Character.SIZE / Byte.SIZE;
	static public final int SIZEOF_short = Short.SIZE / Byte.SIZE;
	static public final int SIZEOF_int = Integer.SIZE / Byte.SIZE;
	static public final int SIZEOF_long = Long.SIZE / Byte.SIZE;
	static public final int SIZEOF_float = Float.SIZE / Byte.SIZE;
	static public final int SIZEOF_double = Double.SIZE / Byte.SIZE;
	
	/**
	 * Insert/append data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param toBuffer
	 *            data to copy to the buffer
	 * @return
	 *            new offset in buffer.
	 */
	public static final int insert(byte[] buffer, int bufferOffset,
			byte[] toBuffer) {
		// Whole-array form. A null toBuffer throws NullPointerException here on .length, before
		// anything is written.
		return insert(buffer, bufferOffset, toBuffer, 0, toBuffer.length);
	}

	/**
	 * Insert/append a section data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param toBuffer
	 *            data to copy to the buffer
	 * @param offset
	 *            offset in toBuffer
	 * @param length
	 *            number of elements to be appended to buffer
	 * @return
	 *            new offset in buffer.
	 */
	public static final int insert(byte[] buffer, int bufferOffset,
			byte[] toBuffer, int offset, int length) {
		// The loop covers toBuffer[offset] up to toBuffer[offset + length - 1]. A length of zero
		// or below writes nothing and returns bufferOffset unchanged.
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			// The cursor is passed through each element's insert, so elements sit back to back
			// with no padding.
			bufferOffset = insert(buffer, bufferOffset, toBuffer[i]);
		}
		return bufferOffset;
	}

	/**
	 * Insert/append data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param toBuffer
	 *            data to copy to the buffer
	 * @return
	 *            new offset in buffer.
	 */
	public static final int insert(byte[] buffer, int bufferOffset,
			char[] toBuffer) {
		return insert(buffer, bufferOffset, toBuffer, 0, toBuffer.length);
	}

	/**
	 * Insert/append a section data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param toBuffer
	 *            data to copy to the buffer
	 * @param offset
	 *            offset in toBuffer
	 * @param length
	 *            number of elements to be appended to buffer
	 * @return
	 *            new offset in buffer.
	 */
	public static final int insert(byte[] buffer, int bufferOffset,
			char[] toBuffer, int offset, int length) {
		// Each char takes 2 bytes, so length chars advance the cursor by 2 * length. For example,
		// 3 chars written at offset 10 return 16.
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			// This resolves to insert(byte[], int, char), which writes two bytes. The char is not
			// narrowed to a single byte.
			bufferOffset = insert(buffer, bufferOffset, toBuffer[i]);
		}
		return bufferOffset;
	}

	/**
	 * Insert/append a data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param toBuffer
	 *            data to copy to the buffer
	 * @return
	 *            a new offset
	 */
	public static final int insert(byte[] buffer, int bufferOffset,
			double[] toBuffer) {
		return insert(buffer, bufferOffset, toBuffer, 0,
				toBuffer.length);
	}

	/**
	 * Insert/append a section data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param toBuffer
	 *            data to copy to the buffer
	 * @param offset
	 *            offset in toBuffer
	 * @param length
	 *            number of elements to be appended to buffer
	 * @return
	 *            new offset in buffer.
	 */
	public static final int insert(byte[] buffer, int bufferOffset,
			double[] toBuffer, int offset, int length) {
		// Each double takes 8 bytes, so the returned offset is bufferOffset + 8 * length.
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			bufferOffset = insert(buffer, bufferOffset, toBuffer[i]);
		}
		return bufferOffset;
	}

	/**
	 * Insert/append a data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param toBuffer
	 *            data to copy to the buffer
	 * @return
	 *            a new offset
	 */
	public static final int insert(byte[] buffer, int bufferOffset,
			float[] toBuffer) {
		return insert(buffer, bufferOffset, toBuffer, 0, toBuffer.length);
	}

	/**
	 * Insert/append a section data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param toBuffer
	 *            data to copy to the buffer
	 * @param offset
	 *            offset in toBuffer
	 * @param length
	 *            number of elements to be appended to buffer
	 * @return
	 *            new offset in buffer.
	 */
	public static final int insert(byte[] buffer, int bufferOffset,
			float[] toBuffer, int offset, int length) {
		// Each float takes 4 bytes, so the returned offset is bufferOffset + 4 * length.
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			bufferOffset = insert(buffer, bufferOffset, toBuffer[i]);
		}
		return bufferOffset;
	}

	/**
	 * Insert/append a data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param toBuffer
	 *            data to copy to the buffer
	 * @return
	 *            a new offset
	 */
	public static final int insert(byte[] buffer, int bufferOffset,
			int[] toBuffer) {
		return insert(buffer, bufferOffset, toBuffer, 0,
				toBuffer.length);
	}

	/**
	 * Insert/append a section data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param toBuffer
	 *            data to copy to the buffer
	 * @param offset
	 *            offset in toBuffer
	 * @param length
	 *            number of elements to be appended to buffer
	 * @return
	 *            new offset in buffer.
	 */
	public static final int insert(byte[] buffer, int bufferOffset,
			int[] toBuffer, int offset, int length) {
		// Each int takes 4 bytes. For example, writing 2 ints at offset 0 returns 8.
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			bufferOffset = insert(buffer, bufferOffset, toBuffer[i]);
		}
		return bufferOffset;
	}

	/**
	 * Insert/append a data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param toBuffer
	 *            data to copy to the buffer
	 * @return
	 *            a new offset
	 */
	public static final int insert(byte[] buffer, int bufferOffset,
			long[] toBuffer) {
		return insert(buffer, bufferOffset, toBuffer, 0,
				toBuffer.length);
	}

	/**
	 * Insert/append a section data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param toBuffer
	 *            data to copy to the buffer
	 * @param offset
	 *            offset in toBuffer
	 * @param length
	 *            number of elements to be appended to buffer
	 * @return
	 *            new offset in buffer.
	 */
	public static final int insert(byte[] buffer, int bufferOffset,
			long[] toBuffer, int offset, int length) {
		// Each long takes 8 bytes, so the returned offset is bufferOffset + 8 * length.
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			bufferOffset = insert(buffer, bufferOffset, toBuffer[i]);
		}
		return bufferOffset;
	}

	/**
	 * Insert/append a data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param toBuffer
	 *            data to copy to the buffer
	 * @return
	 *            a new offset
	 */
	public static final int insert(byte[] buffer, int bufferOffset,
			short[] toBuffer) {
		return insert(buffer, bufferOffset, toBuffer, 0,
				toBuffer.length);
	}

	/**
	 * Insert/append a section data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param toBuffer
	 *            data to copy to the buffer
	 * @param offset
	 *            offset in toBuffer
	 * @param length
	 *            number of elements to be appended to buffer
	 * @return
	 *            new offset in buffer.
	 */
	public static final int insert(byte[] buffer, int bufferOffset,
			short[] toBuffer, int offset, int length) {
		// Each short takes 2 bytes, so the returned offset is bufferOffset + 2 * length.
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			bufferOffset = insert(buffer, bufferOffset, toBuffer[i]);
		}
		return bufferOffset;
	}

	/**
	 * Insert/append a data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param toBuffer
	 *            data to copy to the buffer
	 * @return
	 *            a new offset
	 */
	public static final int insert(byte[] buffer, int bufferOffset,
			boolean[] toBuffer) {
		return insert(buffer, bufferOffset, toBuffer, 0,
				toBuffer.length);
	}

	/**
	 * Insert/append a section data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param toBuffer
	 *            data to copy to the buffer
	 * @param offset
	 *            offset in toBuffer
	 * @param length
	 *            number of elements to be appended to buffer
	 * @return
	 *            new offset in buffer.
	 */
	public static final int insert(byte[] buffer, int bufferOffset,
			boolean[] toBuffer, int offset, int length) {
		// Each boolean takes one byte, either 1 or 0, so the returned offset is bufferOffset +
		// length.
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			bufferOffset = insert(buffer, bufferOffset, toBuffer[i]);
		}
		return bufferOffset;
	}

	/**
	 * Insert/append a data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param value
	 *            value to write to the buffer
	 * @return
	 *            new offset in buffer.
	 */
	public static final int insert(byte[] buffer, int bufferOffset, byte value) {
		// The value is stored at bufferOffset, and the post-increment makes the return value
		// bufferOffset + 1.
		buffer[bufferOffset++] = value;
		return bufferOffset;
	}

	/**
	 * Insert/append a data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param value
	 *            value to write to the buffer
	 * @return
	 *            new offset in buffer.
	 */
	public static final int insert(byte[] buffer, int bufferOffset, char value) {
		// The high byte goes first, which is big-endian. The (byte) cast keeps only the low 8 bits
		// of each shifted value. For example, char 0x1234 becomes the bytes 0x12 then 0x34.
		buffer[bufferOffset++] = (byte) (value >>> 8);
		buffer[bufferOffset++] = (byte) (value);
		return bufferOffset;
	}

	/**
	 * Insert/append a data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param value
	 *            value to write to the buffer
	 * @return
	 *            new offset in buffer.
	 */
	public static final int insert(byte[] buffer, int bufferOffset,
			double value) {
		// Double.doubleToLongBits turns every NaN into one canonical bit pattern. Different NaN
		// payloads are therefore written identically, while every other value round-trips exactly
		// through extractDouble.
		long tmp = Double.doubleToLongBits(value);
		// The eight bytes run from the most significant (shift 56) to the least significant (shift
		// 0). This order must match the reassembly in extractDouble.
		buffer[bufferOffset++] = (byte) (tmp >>> 56);
		buffer[bufferOffset++] = (byte) (tmp >>> 48);
		buffer[bufferOffset++] = (byte) (tmp >>> 40);
		buffer[bufferOffset++] = (byte) (tmp >>> 32);
		buffer[bufferOffset++] = (byte) (tmp >>> 24);
		buffer[bufferOffset++] = (byte) (tmp >>> 16);
		buffer[bufferOffset++] = (byte) (tmp >>> 8);
		buffer[bufferOffset++] = (byte) (tmp >>> 0);
		return bufferOffset;
	}

	/**
	 * Insert/append a data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param value
	 *            value to write to the buffer
	 * @return
	 *            new offset in buffer.
	 */
	public static final int insert(byte[] buffer, int bufferOffset, float value) {
		// Float.floatToIntBits likewise collapses all NaNs to one pattern. The four bytes are then
		// written most significant first.
		int tmp = Float.floatToIntBits(value);
		buffer[bufferOffset++] = (byte) (tmp >>> 24);
		buffer[bufferOffset++] = (byte) (tmp >>> 16);
		buffer[bufferOffset++] = (byte) (tmp >>> 8);
		buffer[bufferOffset++] = (byte) (tmp >>> 0);
		return bufferOffset;
	}

	/**
	 * Insert/append a data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param value
	 *            value to write to the buffer
	 * @return
	 *            new offset in buffer.
	 */
	public static final int insert(byte[] buffer, int bufferOffset, int value) {
		// Big-endian order. For example, int 0x01020304 is written as the bytes 01 02 03 04. A
		// negative int needs no special handling, because >>> and the byte cast keep exactly the
		// bits of each octet.
		buffer[bufferOffset++] = (byte) (value >>> 24);
		buffer[bufferOffset++] = (byte) (value >>> 16);
		buffer[bufferOffset++] = (byte) (value >>> 8);
		buffer[bufferOffset++] = (byte) (value >>> 0);
		return bufferOffset;
	}

	/**
	 * Insert/append a data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param value
	 *            value to write to the buffer
	 * @return
	 *            new offset in buffer.
	 */
	public static final int insert(byte[] buffer, int bufferOffset, long value) {
		// Same layout as the int form, but across 8 bytes. The shifts are applied to a long, so
		// the shift amounts 32 to 56 reach the high half of the value as intended.
		buffer[bufferOffset++] = (byte) (value >>> 56);
		buffer[bufferOffset++] = (byte) (value >>> 48);
		buffer[bufferOffset++] = (byte) (value >>> 40);
		buffer[bufferOffset++] = (byte) (value >>> 32);
		buffer[bufferOffset++] = (byte) (value >>> 24);
		buffer[bufferOffset++] = (byte) (value >>> 16);
		buffer[bufferOffset++] = (byte) (value >>> 8);
		buffer[bufferOffset++] = (byte) (value >>> 0);
		return bufferOffset;
	}

	/**
	 * Insert/append a data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param value
	 *            value to write to the buffer
	 * @return
	 *            new offset in buffer.
	 */
	public static final int insert(byte[] buffer, int bufferOffset, short value) {
		// The short is widened to int with sign extension before the shift. The cast keeps only
		// bits 8 to 15, so the result is still correct. For example, short -2 (0xFFFE) becomes FF
		// then FE.
		buffer[bufferOffset++] = (byte) (value >>> 8);
		buffer[bufferOffset++] = (byte) (value);
		return bufferOffset;
	}

	/**
	 * Insert/append a data in/to a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array where the data will be inserted
	 * @param bufferOffset
	 *            offset in buffer where to write to
	 * @param value
	 *            value to write to the buffer
	 * @return
	 *            new offset in buffer.
	 */
	public static final int insert(byte[] buffer, int bufferOffset,
			boolean value) {
		// true is stored as 1 and false as 0, always exactly one byte.
		buffer[bufferOffset++] = (value) ? (byte) 1 : (byte) 0;
		return bufferOffset;
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @param toBuffer
	 *            array receiving the extracted data
	 * @return
	 *            new offset in buffer.
	 */
	public static final int extract(byte[] buffer, int bufferOffset,
			byte[] toBuffer) {
		return extract(buffer, bufferOffset, toBuffer, 0, toBuffer.length);
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @param toBuffer
	 *            byte[] output
	 * @param offset
	 *            offset in toBuffer
	 * @param length
	 *            number of elements to extract
	 * @return
	 *            new offset in buffer.
	 */
	public static final int extract(byte[] buffer, int bufferOffset,
			byte[] toBuffer, int offset, int length) {
		// This walks toBuffer[offset] up to toBuffer[offset + length - 1], reading consecutive
		// bytes. A length of zero or below reads nothing.
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			toBuffer[i] = extractByte(buffer, bufferOffset);
			// The cursor must advance by the width of the element just read. This keeps it aligned
			// with what the matching insert wrote.
			bufferOffset += SIZEOF_byte;
		}
		return bufferOffset;
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @param toBuffer
	 *            array receiving the extracted data
	 * @return
	 *            new offset in buffer.
	 */
	public static final int extract(byte[] buffer, int bufferOffset,
			char[] toBuffer) {
		return extract(buffer, bufferOffset, toBuffer, 0, toBuffer.length);
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @param toBuffer
	 *            array receiving the extracted data
	 * @param offset
	 *            offset in toBuffer
	 * @param length
	 *            number of elements to extract
	 * @return
	 *            new offset in buffer.
	 */
	public static final int extract(byte[] buffer, int bufferOffset,
			char[] toBuffer, int offset, int length) {
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			toBuffer[i] = extractChar(buffer, bufferOffset);
			// Two bytes per char, matching insert(char).
			bufferOffset += SIZEOF_char;
		}
		return bufferOffset;
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @param toBuffer
	 *            array receiving the extracted data
	 * @return
	 *            new offset in buffer.
	 */
	public static final int extract(byte[] buffer, int bufferOffset,
			double[] toBuffer) {
		return extract(buffer, bufferOffset, toBuffer, 0, toBuffer.length);
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @param toBuffer
	 *            array receiving the extracted data
	 * @param offset
	 *            offset in toBuffer
	 * @param length
	 *            number of elements to extract
	 * @return
	 *            new offset in buffer.
	 */
	public static final int extract(byte[] buffer, int bufferOffset,
			double[] toBuffer, int offset, int length) {
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			toBuffer[i] = extractDouble(buffer, bufferOffset);
			// Eight bytes per double, matching insert(double).
			bufferOffset += SIZEOF_double;
		}
		return bufferOffset;
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @param toBuffer
	 *            array receiving the extracted data
	 * @return
	 *            new offset in buffer.
	 */
	public static final int extract(byte[] buffer, int bufferOffset,
			float[] toBuffer) {
		return extract(buffer, bufferOffset, toBuffer, 0, toBuffer.length);
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @param toBuffer
	 *            array receiving the extracted data
	 * @param offset
	 *            offset in toBuffer
	 * @param length
	 *            number of elements to extract
	 * @return
	 *            new offset in buffer.
	 */
	public static final int extract(byte[] buffer, int bufferOffset,
			float[] toBuffer, int offset, int length) {
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			toBuffer[i] = extractFloat(buffer, bufferOffset);
			// Four bytes per float, matching insert(float).
			bufferOffset += SIZEOF_float;
		}
		return bufferOffset;
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @param toBuffer
	 *            array receiving the extracted data
	 * @return
	 *            new offset in buffer.
	 */
	public static final int extract(byte[] buffer, int bufferOffset,
			int[] toBuffer) {
		return extract(buffer, bufferOffset, toBuffer, 0,
				toBuffer.length);
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @param toBuffer
	 *            array receiving the extracted data
	 * @param offset
	 *            offset in toBuffer
	 * @param length
	 *            number of elements to extract
	 * @return
	 *            new offset in buffer.
	 */
	public static final int extract(byte[] buffer, int bufferOffset,
			int[] toBuffer, int offset, int length) {
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			toBuffer[i] = extractInt(buffer, bufferOffset);
			// Four bytes per int, matching insert(int).
			bufferOffset += SIZEOF_int;
		}
		return bufferOffset;
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @param toBuffer
	 *            array receiving the extracted data
	 * @return
	 *            new offset in buffer.
	 */
	public static final int extract(byte[] buffer, int bufferOffset,
			long[] toBuffer) {
		return extract(buffer, bufferOffset, toBuffer, 0,
				toBuffer.length);
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @param toBuffer
	 *            array receiving the extracted data
	 * @param offset
	 *            offset in toBuffer
	 * @param length
	 *            number of elements to extract
	 * @return
	 *            new offset in buffer.
	 */
	public static final int extract(byte[] buffer, int bufferOffset,
			long[] toBuffer, int offset, int length) {
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			toBuffer[i] = extractLong(buffer, bufferOffset);
			// Eight bytes per long, matching insert(long).
			bufferOffset += SIZEOF_long;
		}
		return bufferOffset;
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @param toBuffer
	 *            array receiving the extracted data
	 * @return
	 *            new offset in buffer.
	 */
	public static final int extract(byte[] buffer, int bufferOffset,
			short[] toBuffer) {
		return extract(buffer, bufferOffset, toBuffer, 0,
				toBuffer.length);
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @param toBuffer
	 *            array receiving the extracted data
	 * @param offset
	 *            offset in toBuffer
	 * @param length
	 *            number of elements to extract
	 * @return
	 *            new offset in buffer.
	 */
	public static final int extract(byte[] buffer, int bufferOffset,
			short[] toBuffer, int offset, int length) {
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			toBuffer[i] = extractShort(buffer, bufferOffset);
			// Two bytes per short, matching insert(short).
			bufferOffset += SIZEOF_short;
		}
		return bufferOffset;
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @param toBuffer
	 *            array receiving the extracted data
	 * @return
	 *            new offset in buffer.
	 */
	public static final int extract(byte[] buffer, int bufferOffset,
			boolean[] toBuffer) {
		return extract(buffer, bufferOffset, toBuffer, 0,
				toBuffer.length);
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @param toBuffer
	 *            array receiving the extracted data
	 * @param offset
	 *            offset in toBuffer
	 * @param length
	 *            number of elements to extract
	 * @return
	 *            new offset in buffer.
	 */
	public static final int extract(byte[] buffer, int bufferOffset,
			boolean[] toBuffer, int offset, int length) {
		int end = offset + length;
		for (int i = offset; i < end; i++) {
			toBuffer[i] = extractBoolean(buffer, bufferOffset);
			// One byte per boolean, matching insert(boolean).
			bufferOffset += SIZEOF_boolean;
		}
		return bufferOffset;
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @return
	 *            the extracted value
	 */
	public static final boolean extractBoolean(byte[] buffer, int bufferOffset) {
		// The byte is signed, so only values 1 to 127 read as true. Zero and every byte from 0x80
		// upward (negative as a Java byte) read as false. Bytes written by insert(boolean) are
		// always 0 or 1, so they round-trip.
		return buffer[bufferOffset] > 0;
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @return
	 *            the extracted value
	 */
	public static final byte extractByte(byte[] buffer, int bufferOffset) {
		return buffer[bufferOffset];
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @return
	 *            the extracted value
	 */
	public static final char extractChar(byte[] buffer, int bufferOffset) {
		// Masking with 0xFF stops the sign extension that int promotion applies to a byte. Without
		// the mask, a low byte of 0x80 or higher would set every upper bit and overwrite the high
		// byte in the OR. A char is unsigned, so bytes FF FE give 65534.
		return (char) (((buffer[bufferOffset] & 0xFF) << 8) |
			((buffer[bufferOffset + 1] & 0xFF) << 0));
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @return
	 *            the extracted value
	 */
	public static final double extractDouble(byte[] buffer, int bufferOffset) {
		// The mask is 0xFFL rather than 0xFF so that each byte is widened to long before the
		// shift. An int shifted by 32 or more uses only the low 5 bits of the shift amount. For
		// example, << 56 would act as << 24 and corrupt the result.
		long tmp = (((buffer[bufferOffset + 0] & 0xFFL) << 56) |
			((buffer[bufferOffset + 1] & 0xFFL) << 48) |
			((buffer[bufferOffset + 2] & 0xFFL) << 40) |
			((buffer[bufferOffset + 3] & 0xFFL) << 32) |
			((buffer[bufferOffset + 4] & 0xFFL) << 24) |
			((buffer[bufferOffset + 5] & 0xFFL) << 16) |
			((buffer[bufferOffset + 6] & 0xFFL) << 8) |
			((buffer[bufferOffset + 7] & 0xFFL) << 0));
		// This reverses insert(double) bit for bit, except that NaNs come back as the canonical
		// NaN.
		return Double.longBitsToDouble(tmp);
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @return
	 *            the extracted value
	 */
	public static final float extractFloat(byte[] buffer, int bufferOffset) {
		// The four bytes are reassembled most significant first. The int result is then
		// reinterpreted as float bits, not converted numerically.
		int tmp = (((buffer[bufferOffset + 0] & 0xFF) << 24) |
			((buffer[bufferOffset + 1] & 0xFF) << 16) |
			((buffer[bufferOffset + 2] & 0xFF) << 8) |
			((buffer[bufferOffset + 3] & 0xFF) << 0));
		return Float.intBitsToFloat(tmp);
	}
	
	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @return
	 *            the extracted value
	 */
	public static final int extractInt(byte[] buffer, int bufferOffset) {
		// No mask is needed on the top byte's sign, because << 24 discards the promoted upper
		// bits. The other three bytes must be masked. For example, bytes 01 02 03 04 give
		// 0x01020304, and FF FF FF FE give -2.
		return (((buffer[bufferOffset + 0] & 0xFF) << 24) |
			((buffer[bufferOffset + 1] & 0xFF) << 16) |
			((buffer[bufferOffset + 2] & 0xFF) << 8) |
			((buffer[bufferOffset + 3] & 0xFF) << 0));
	}
	
	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @return
	 *            the extracted value
	 */
	public static final long extractLong(byte[] buffer, int bufferOffset) {
		// Each byte is widened to long before shifting, for the same reason as in extractDouble.
		// Bytes FF repeated eight times give -1L.
		return (((buffer[bufferOffset + 0] & 0xFFL) << 56) |
			((buffer[bufferOffset + 1] & 0xFFL) << 48) |
			((buffer[bufferOffset + 2] & 0xFFL) << 40) |
			((buffer[bufferOffset + 3] & 0xFFL) << 32) |
			((buffer[bufferOffset + 4] & 0xFFL) << 24) |
			((buffer[bufferOffset + 5] & 0xFFL) << 16) |
			((buffer[bufferOffset + 6] & 0xFFL) << 8) |
			((buffer[bufferOffset + 7] & 0xFFL) << 0));
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @return
	 *            the extracted value
	 */
	public static final short extractShort(byte[] buffer, int bufferOffset) {
		// The two masked bytes form an unsigned value in an int, and the cast back to short
		// restores the sign. For example, FF FE gives 0xFFFE, which becomes -2. Compare
		// extractUnsignedShort, which returns 65534 for the same bytes.
		return (short) ((buffer[bufferOffset] & 0xFF) << 8 |
			(buffer[bufferOffset + 1] & 0xFF) << 0);
	}

	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @return
	 *            the extracted value
	 */
	public static final int extractUnsignedByte(byte[] buffer, int bufferOffset) {
		// The byte is returned as a value from 0 to 255 in an int. For example, 0xFF reads as 255,
		// not -1.
		return buffer[bufferOffset] & 0xFF;
	}
	
	/**
	 * Extract data from a section of a byte array.
	 * 
	 * @param buffer
	 *            byte array the data will be read from
	 * @param bufferOffset
	 *            offset in buffer where to read from
	 * @return
	 *            the extracted value
	 */
	public static final int extractUnsignedShort(byte[] buffer, int bufferOffset) {
		// The result is not cast to short, so it stays in the range 0 to 65535. This is the
		// unsigned counterpart of extractShort.
		return ((buffer[bufferOffset] & 0xFF) << 8 |
			((buffer[bufferOffset + 1] & 0xFF) << 0));
	}

	/*
	 * Extract ends here
	 */

	public static final int sizeof(byte value) {
		// This returns the fixed encoded width of the type. The argument's value is ignored and is
		// there only to pick the overload.
		return SIZEOF_byte;
	}
	
	public static final int sizeof(char value) {
		return SIZEOF_char;
	}
	
	public static final int sizeof(double value) {
		return SIZEOF_double;
	}
	
	public static final int sizeof(float value) {
		return SIZEOF_float;
	}
	
	public static final int sizeof(int value) {
		return SIZEOF_int;
	}
	
	public static final int sizeof(long value) {
		return SIZEOF_long;
	}
	
	public static final int sizeof(short value) {
		return SIZEOF_short;
	}
	
	public static final int sizeof(boolean value) {
		return SIZEOF_boolean;
	}
	
	/**
	 * Bytes need no multiplier, so the size is just the element count. A null array throws
	 * NullPointerException in this and every other array form.
	 */
	public static final int sizeof(byte [] value) {
		return value.length;
	}
	
	public static final int sizeof(char [] value) {
		// This is the number of bytes insert would write for the whole array. For example, 5 chars
		// need 10 bytes. The product is an int, so it wraps if the element count times the width
		// exceeds Integer.MAX_VALUE.
		return SIZEOF_char * value.length;
	}
	
	public static final int sizeof(double [] value) {
		return SIZEOF_double * value.length;
	}
	
	public static final int sizeof(float [] value) {
		return SIZEOF_float * value.length;
	}
	
	public static final int sizeof(int [] value) {
		return SIZEOF_int * value.length;
	}
	
	public static final int sizeof(long [] value) {
		// This computes 8 * length as an int. For example, 3 longs need 24 bytes. Arrays of more
		// than 268,435,455 longs push the product past Integer.MAX_VALUE, and it wraps.
		return SIZEOF_long * value.length;
	}
	
	public static final int sizeof(short [] value) {
		return SIZEOF_short * value.length;
	}
	
	public static final int sizeof(boolean [] value) {
		// One byte per boolean, so this equals value.length.
		return SIZEOF_boolean * value.length;
	}
}
