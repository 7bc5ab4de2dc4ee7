/*
 * Serializes objects into a compact tagged byte format, staging output in a REQUEST_MAX-byte
 * buffer that is drained to the wrapped stream when full, on flush and on close. Null, repeated
 * objects, XSerializable objects and arrays are encoded here. An identity hash table hands out
 * handles so that a repeated object or class becomes a back-reference. Any other object goes to
 * the inherited ObjectOutputStream machinery, which is set up lazily on first need and writes into
 * the same buffer through OutputAbstraction. While defaultMode is above zero, every overridden
 * write method, flush, close and reset forwards to the superclass, so that handover never
 * re-enters the custom encoding.
 */
package java.io;

/** @hidden **/
public class XObjectOutputStream extends ObjectOutputStream implements XObjectStreamConstants {
  /**
   * Text printed by main.
   */
  private static String buildOptions = 
     "build options:"
  +" EXTENDS_OBJECT_STREAM"
  +" REENABLE"
  +" LAZY"
  +" INLINE_RESERVE"
  ;

  /**
   * Wraps this stream itself, so writeBytes, writeChars and writeUTF output comes back through
   * this class's write methods and lands in buf.
   */
  DataOutputStream dout = new DataOutputStream(this);
  /**
   * Final destination for drained bytes; left unset by the no-argument constructor.
   */
  OutputStream    out;
  /**
   * Set once an object has gone through the superclass serializer since the last reset; reset uses
   * it to choose between TC_XXRESET and TC_XRESET.
   */
  boolean oout_used = false;
  /**
   * True once the superclass serializer has been lazily initialised in writeObject.
   */
  boolean oout_init = false;
  /**
   * Nesting count of delegations to the superclass. It is raised before and lowered in a finally
   * block after each delegation. enableSubclassImplementation is false whenever the count is above
   * zero and is restored to true only when it drops back to zero.
   */
  int defaultMode   = 0;

  /**
   * Number of pending bytes in buf, kept between 0 and REQUEST_MAX. It is public so callers can
   * fill buf directly after reserve and then commit with deliver.
   */
  public int bufcnt;

  public byte[] buf;
  {
    bufcnt = 0;
    buf = new byte[REQUEST_MAX];
  }

  /**
   * Handle table shared by classes and objects, so one counter numbers both.
   */
  private final WireHashtable wireObjectTable;
  {
    wireObjectTable = new WireHashtable();
  }

  /**
   * Reentrance guards: a nested close or flush while one is in progress does nothing.
   */
  private int closeDepth = 0;
  private int flushDepth = 0;

  /**
   * Replacement settings and protocol version recorded before lazy initialisation, so writeObject
   * can replay them on the superclass once it exists.
   */
  boolean enableReplace = false;
  boolean enableReplaceCalled = false;
  boolean versionSet = false;
  int     version;

  /**
   * Leaves out unset and the handle table unallocated, so reset() must run before any object is
   * written.
   */
  XObjectOutputStream() throws IOException {
  }

  public XObjectOutputStream(OutputStream out) throws IOException {
    this.out = out;
    // Allocates the handle table with room for 100 handles and 101 hash buckets.
    wireObjectTable.reset(100);
  }

  public void close() throws IOException {
    if (defaultMode > 0) {
      super.close();
      return;
    }
    // Flushes pending bytes before closing out; the finally block closes out and restores the
    // depth even if flush throws.
    if (closeDepth == 0) {
      closeDepth++;
      try {
        flush();
      } finally {
        out.close();
        --closeDepth;
      }
    }
  }

  /**
   * Commits len bytes that a caller wrote straight into buf, starting at the old bufcnt; pair it
   * with reserve so those bytes are known to fit.
   */
  public final void deliver(int len) {
    bufcnt += len;
  }

  protected boolean enableReplaceObject(boolean enable) throws SecurityException {
    boolean priorEnableReplace;
    // Before lazy initialisation the setting is only stored and the previous value returned.
    // Afterwards it is forwarded to the superclass with delegation switched on, and the
    // superclass's answer is returned.
    enableReplaceCalled = true;
    priorEnableReplace = enableReplace;
    enableReplace = enable;
    if (oout_init) {
      defaultMode++;
      enableSubclassImplementation = false;
      try {
	return super.enableReplaceObject(enable);
      } finally {
	defaultMode--;
	if (defaultMode == 0) enableSubclassImplementation = true;
      }
    }
    return priorEnableReplace;
  }

  public void flush() throws IOException {
    if (defaultMode > 0) {
      super.flush();
      return;
    }
    if (flushDepth == 0) {
      flushDepth++;
      try {
        // Moves buffered bytes to out first, then flushes out itself, so nothing staged in buf is
        // left behind.
        if (bufcnt > 0) {
	  out.write(buf, 0, bufcnt);
	  bufcnt = 0;
        }
        out.flush();
      } finally {
        flushDepth--;
      }
    }
  }

  public static void main(String[] args) { System.out.println(buildOptions); } 

/**
  Reserve a certain number of free bytes in the buffer or trigger
  a drain.
**/
  public final void reserve(int bytes) throws IOException {
    // Drains when the request would overflow, e.g. bufcnt 1000 plus 30 bytes gives 1030 > 1024.
    // After a drain bufcnt is 0, so a request no larger than REQUEST_MAX always fits.
    bytes += bufcnt;
    if (bytes > REQUEST_MAX) { 
      xdrain();
    }
  }

/**
  Reset this stream and write a reset marker into the buffer.
**/
  public void reset() throws IOException {
    if (defaultMode > 0) {
      // A reset arriving during delegation is passed straight to the superclass.
      System.err.println("XObjectOutputStream: Suspicious reset call.");
      super.reset();
      return;
    }

    // Forgets every handle, so later writes start numbering from 0 again.
    wireObjectTable.reset(100);
    // If the superclass serializer was used, TC_XXRESET is followed by the superclass's own reset
    // and a null written by it, both landing in buf through OutputAbstraction. Otherwise a single
    // TC_XRESET byte is written.
    if (oout_used) {
      if (bufcnt + 1 > REQUEST_MAX) xdrain();
      buf[bufcnt++] = TC_XXRESET;
      defaultMode++;
      enableSubclassImplementation = false;
      try {
	super.reset();
	super.writeObject(null);
      } finally { 
	defaultMode--;
	if (defaultMode == 0) 
	  enableSubclassImplementation = true;
      }
      oout_used = false;
    } else {
      if (bufcnt + 1 > REQUEST_MAX) xdrain();
      buf[bufcnt++] = TC_XRESET;
    }
  }

  public void useProtocolVersion(int version) throws IOException {
    // Before lazy initialisation the version is only recorded; writeObject applies it right after
    // _init.
    if (!oout_init) {
      this.versionSet = true;
      this.version    = version;
    } else {
      super.useProtocolVersion(version);
    }
  }

/**
  Write a byte.
**/
  public void write(int val) throws IOException {
    if (defaultMode > 0) {
      super.write(val);
      return;
    }

    if (bufcnt >= REQUEST_MAX) xdrain();
    buf[bufcnt++] = (byte)val;
  }

/**
  Write the given byte array.
**/
  public void write(byte[] b) throws IOException { 
    if (defaultMode > 0) {
      super.write(b);
      return;
    }
    write(b, 0, b.length);
  }

  public void write(byte[] b, int off, int len) throws IOException { 
    if (defaultMode > 0) {
      super.write(b, off, len);
      return;
    }
    if (len < 0) throw new IndexOutOfBoundsException();
    // Small writes are copied into buf. A larger one drains buf first, so earlier bytes stay ahead
    // of it, then goes to out unbuffered. For example, with bufcnt 1000 and len 100 only 24 bytes
    // are free, so 1000 bytes are drained and the 100 are written directly.
    if (len <= REQUEST_MAX - bufcnt) {
      System.arraycopy(b, off, buf, bufcnt, len);
      bufcnt += len;
    } else {
      xdrain();
      out.write(b, off, len);
    }
  }

/**
  Write an array of data.
**/
  private void writeArray(Class arrayClazz, Object array) throws IOException {
    // Writes a 4-byte element count, then the elements. Byte arrays that do not fit are written
    // directly after a drain. Other primitive arrays are split into chunks: the first fills
    // whatever room is left and each later chunk, after a drain, holds at most one full buffer.
    Class componentClazz = arrayClazz.getComponentType();
    
    if (componentClazz.isPrimitive()) {
      if (componentClazz == Byte.TYPE) {
        byte[] data = (byte[])array;
        int count = data.length;
        if (bufcnt + 4 > REQUEST_MAX) xdrain();
        bufcnt = UtilsIO.insert(buf, bufcnt, count);
        if (count > REQUEST_MAX - bufcnt) {
          xdrain();
          out.write(data);
        } else {
          bufcnt = UtilsIO.insert(buf, bufcnt, data, 0, count);
        }
      } else if (componentClazz == Integer.TYPE) {
        int[] data = (int[])array;
        int count = data.length;
        int offset = 0;
        int maxcount;
        int chunk;
        if (bufcnt + 4 > REQUEST_MAX) xdrain();
        bufcnt = UtilsIO.insert(buf, bufcnt, count);
        // Example: with bufcnt 504 after the count, maxcount is (1024 - 504) / 4 = 130. A 300-int
        // array sends 130 ints now, then drains and sends the remaining 170.
        maxcount = (REQUEST_MAX - bufcnt) / 4;
        chunk = count > maxcount ? maxcount : count;
        bufcnt = UtilsIO.insert(buf, bufcnt, data, offset, chunk);
        offset += chunk;
        while (offset < count) {
          xdrain();
          chunk = count - offset;
          if (chunk > REQUEST_MAX_int) chunk = REQUEST_MAX_int;
          bufcnt = UtilsIO.insert(buf, bufcnt, data, offset, chunk);
          offset += chunk;
        }
      } else if (componentClazz == Character.TYPE) {
        char[] data = (char[])array;
        int count = data.length;
        int offset = 0;
        int maxcount;
        int chunk;
        if (bufcnt + 4 > REQUEST_MAX) xdrain();
        bufcnt = UtilsIO.insert(buf, bufcnt, count);
        maxcount = (REQUEST_MAX - bufcnt) / 2;
        chunk = count > maxcount ? maxcount : count;
        bufcnt = UtilsIO.insert(buf, bufcnt, data, offset, chunk);
        offset += chunk;
        while (offset < count) {
          xdrain();
          chunk = count - offset;
          if (chunk > REQUEST_MAX_char) chunk = REQUEST_MAX_char;
          bufcnt = UtilsIO.insert(buf, bufcnt, data, offset, chunk);
          offset += chunk;
        }
      } else if (componentClazz == Float.TYPE) {
        float[] data = (float[])array;
        int count = data.length;
        int offset = 0;
        int maxcount;
        int chunk;
        if (bufcnt + 4 > REQUEST_MAX) xdrain();
        bufcnt = UtilsIO.insert(buf, bufcnt, count);
        maxcount = (REQUEST_MAX - bufcnt) / 4;
        chunk = count > maxcount ? maxcount : count;
        bufcnt = UtilsIO.insert(buf, bufcnt, data, offset, chunk);
        offset += chunk;
        while (offset < count) {
          xdrain();
          chunk = count - offset;
          if (chunk > REQUEST_MAX_float) chunk = REQUEST_MAX_float;
          bufcnt = UtilsIO.insert(buf, bufcnt, data, offset, chunk);
          offset += chunk;
        }
      } else if (componentClazz == Long.TYPE) {
        long[] data = (long[])array;
        int count = data.length;
        int offset = 0;
        int maxcount;
        int chunk;
        if (bufcnt + 4 > REQUEST_MAX) xdrain();
        bufcnt = UtilsIO.insert(buf, bufcnt, count);
        maxcount = (REQUEST_MAX - bufcnt) / 8;
        chunk = count > maxcount ? maxcount : count;
        bufcnt = UtilsIO.insert(buf, bufcnt, data, offset, chunk);
        offset += chunk;
        while (offset < count) {
          xdrain();
          chunk = count - offset;
          if (chunk > REQUEST_MAX_long) chunk = REQUEST_MAX_long;
          bufcnt = UtilsIO.insert(buf, bufcnt, data, offset, chunk);
          offset += chunk;
        }
      } else if (componentClazz == Double.TYPE) {
        double[] data = (double[])array;
        int count = data.length;
        int offset = 0;
        int maxcount;
        int chunk;
        if (bufcnt + 4 > REQUEST_MAX) xdrain();
        bufcnt = UtilsIO.insert(buf, bufcnt, count);
        maxcount = (REQUEST_MAX - bufcnt) / 8;
        chunk = count > maxcount ? maxcount : count;
        bufcnt = UtilsIO.insert(buf, bufcnt, data, offset, chunk);
        offset += chunk;
        while (offset < count) {
          xdrain();
          chunk = count - offset;
          if (chunk > REQUEST_MAX_double) chunk = REQUEST_MAX_double;
          bufcnt = UtilsIO.insert(buf, bufcnt, data, offset, chunk);
          offset += chunk;
        }
      } else if (componentClazz == Short.TYPE) {
        short[] data = (short[])array;
        int count = data.length;
        int offset = 0;
        int maxcount;
        int chunk;
        if (bufcnt + 4 > REQUEST_MAX) xdrain();
        bufcnt = UtilsIO.insert(buf, bufcnt, count);
        maxcount = (REQUEST_MAX - bufcnt) / 2;
        chunk = count > maxcount ? maxcount : count;
        bufcnt = UtilsIO.insert(buf, bufcnt, data, offset, chunk);
        offset += chunk;
        while (offset < count) {
          xdrain();
          chunk = count - offset;
          if (chunk > REQUEST_MAX_short) chunk = REQUEST_MAX_short;
          bufcnt = UtilsIO.insert(buf, bufcnt, data, offset, chunk);
          offset += chunk;
        }
      } else if (componentClazz == Boolean.TYPE) {
        boolean[] data = (boolean[])array;
        int count = data.length;
        int offset = 0;
        int maxcount;
        int chunk;
        if (bufcnt + 4 > REQUEST_MAX) xdrain();
        bufcnt = UtilsIO.insert(buf, bufcnt, count);
        // Booleans are sized at one byte each, so no division is needed here.
        maxcount = (REQUEST_MAX - bufcnt);
        chunk = count > maxcount ? maxcount : count;
        bufcnt = UtilsIO.insert(buf, bufcnt, data, offset, chunk);
        offset += chunk;
        while (offset < count) {
          xdrain();
          chunk = count - offset;
          if (chunk > REQUEST_MAX_boolean) chunk = REQUEST_MAX_boolean;
          bufcnt = UtilsIO.insert(buf, bufcnt, data, offset, chunk);
          offset += chunk;
        }
      } else {
        throw new IOException("unknown array type '"+arrayClazz.getName()+"'");
      }
    } else {
      // Object elements go through writeObject one by one, so they get handles, back-references
      // and replacement like any top-level object.
      Object[] data = (Object[])array;
      int count = data.length;
      if (bufcnt + 4 > REQUEST_MAX) xdrain();
      bufcnt = UtilsIO.insert(buf, bufcnt, count);
      for (int i = 0; i < count; i++) writeObject(data[i]); 
    }
  }

    public final void writeBoolean(boolean value) throws IOException {
	if (defaultMode > 0) { super.writeBoolean(value); return; }
	// Each primitive writer reserves its byte width, then stores the value through UtilsIO.insert,
	// which returns the new buffer position.
	if (bufcnt + 1 > REQUEST_MAX) xdrain();
	bufcnt = UtilsIO.insert(buf, bufcnt, value);
    }
    
    public final void writeByte(int value) throws IOException {
	if (defaultMode > 0) { super.writeByte(value); return; }
	if (bufcnt + 1 > REQUEST_MAX) xdrain();
	bufcnt = UtilsIO.insert(buf, bufcnt, (byte) value);
    }
    
    public void writeBytes(String value) throws IOException {
	if (defaultMode > 0) { super.writeBytes(value); return; }
	dout.writeBytes(value);
    }
    
    public final void writeChar(int value) throws IOException {
	if (defaultMode > 0) { super.writeChar(value); return; }
	if (bufcnt + 2 > REQUEST_MAX) xdrain();
	bufcnt = UtilsIO.insert(buf, bufcnt, (char) value);
    }
    
    public void writeChars(String value) throws IOException {
	if (defaultMode > 0) { super.writeChars(value); return; }
	dout.writeChars(value);
    }
    
/**
  Write either an array or the description of a serializable object class.
**/
  private void writeDescriptor(byte type, Class objectClazz) throws IOException {
    // A class already in the table costs 6 bytes: type, TC_XREFERENCE and a 4-byte handle. On
    // first sight only 2 bytes are reserved, because the UTF class name goes through dout and this
    // class's write methods, which drain on their own. The class gets its handle only after its
    // name is written.
    int handle = wireObjectTable.findWireOffset(objectClazz);
    if (handle >= 0) {
      if (bufcnt + 6 > REQUEST_MAX) xdrain();
      buf[bufcnt++] = type;
      buf[bufcnt++] = TC_XREFERENCE;
      // For example, handle 3 goes on the wire as 0x7e0003.
      handle += 0x7e0000; // 126 << 16
      bufcnt = UtilsIO.insert(buf, bufcnt, handle);
    } else {
      if (bufcnt + 2 > REQUEST_MAX) xdrain();
      buf[bufcnt++] = type;
      buf[bufcnt++] = TC_XCLASSDESC;
      writeUTF(objectClazz.getName());
      wireObjectTable.assignWireOffset(objectClazz);
    }
  }

    public final void writeDouble(double value) throws IOException {
	if (defaultMode > 0) { super.writeDouble(value); return; }
	if (bufcnt + 8 > REQUEST_MAX) xdrain();
	bufcnt = UtilsIO.insert(buf, bufcnt, value);
    }
    
    public final void writeFloat(float value) throws IOException {
	if (defaultMode > 0) { super.writeFloat(value); return; }
	if (bufcnt + 4 > REQUEST_MAX) xdrain();
	bufcnt = UtilsIO.insert(buf, bufcnt, value);
    }
    
    public final void writeInt(int value) throws IOException {
	if (defaultMode > 0) { super.writeInt(value); return; }
	if (bufcnt + 4 > REQUEST_MAX) xdrain();
	bufcnt = UtilsIO.insert(buf, bufcnt, value);
    }
    
    public final void writeLong(long value) throws IOException {
	if (defaultMode > 0) { super.writeLong(value); return; }
	if (bufcnt + 8 > REQUEST_MAX) xdrain();
	bufcnt = UtilsIO.insert(buf, bufcnt, value);
    }

  public final void writeObject(Object object) throws IOException {
    if (defaultMode > 0) { super.writeObject(object); return; }
    // Null takes a single TC_XNULL byte and never enters the handle table.
    if (object == null) {
      if (bufcnt + 1 > REQUEST_MAX) xdrain();
      buf[bufcnt++] = TC_XNULL;
      return;
    }
    int handle = wireObjectTable.findWireOffset(object);
    if (handle >= 0) {
      if (bufcnt + 5 > REQUEST_MAX) xdrain();
      buf[bufcnt++] = TC_XREFERENCE;
      handle += 0x7e0000; // 126 << 16
      bufcnt = UtilsIO.insert(buf, bufcnt, handle);
    } else {
      // writeReplace and replaceObject are consulted only for objects not yet in the table. The
      // replacement is written recursively in place of the original, so it can itself be replaced
      // or referenced, and the original gets no handle.
      if (object instanceof XReplaceable) {
        Object replacement = ((XReplaceable)object).writeReplace();
        if (replacement != object) {
          writeObject(replacement);
          return;
        }
      }
      Class objectClazz = object.getClass();
      if (object instanceof XSerializable) {
        if (enableReplace) {
          Object replacement = replaceObject(object);
          if (replacement != object) {
            writeObject(replacement);
            return;
          }
        }
        // The class descriptor is written before the object's handle is assigned, so with an empty
        // table the class gets 0 and the object 1. Assigning the handle before objectOut runs
        // means a reference back to the object from its own fields comes out as a back-reference.
        writeDescriptor(TC_XOBJECT, objectClazz);
        wireObjectTable.assignWireOffset(object);
        ((XSerializable)object).objectOut(this);
      } else {
        if (objectClazz.isArray()) {
          if (enableReplace) {
            Object replacement = replaceObject(object);
            if (replacement != object) {
              writeObject(replacement);
              return;
            }
          }
          writeDescriptor(TC_XARRAY, objectClazz);
          wireObjectTable.assignWireOffset(object);
          writeArray(objectClazz, object);
        } else {
          // On first fallback a TC_XXLAZY byte marks where the superclass serializer's output
          // begins. Its stream header is pushed into buf by super.flush, since OutputAbstraction
          // ignores flush and only collects bytes.
          if (!oout_init) { 
            if (bufcnt + 1 > REQUEST_MAX) xdrain();
            buf[bufcnt++] = TC_XXLAZY;
            defaultMode++;
            enableSubclassImplementation = false;
            try {
              super._init(new OutputAbstraction(this));
              if (versionSet)      super.useProtocolVersion(version);
              if (enableReplaceCalled) super.enableReplaceObject(enableReplace);
              super.flush(); // the client buffer needs to carry the stream contents
            } finally {
              defaultMode--;
              if (defaultMode == 0)
                enableSubclassImplementation = true;
            }
            oout_init = true;
          }
          // Marks that reset must emit TC_XXRESET. The superclass then writes the object and
          // flushes its block data into buf. The raised flushDepth makes any nested flush()
          // reaching the depth check do nothing.
          oout_used = true;
          defaultMode++;
          enableSubclassImplementation = false;

          try {
            super.writeObject(object);
            flushDepth++;
            super.flush();
            flushDepth--;
          } finally { defaultMode--;
            if (defaultMode == 0)
              enableSubclassImplementation = true;
          }
        }
      }
    }
  }

    public final void writeShort(int value) throws IOException {
	if (defaultMode > 0) { super.writeShort(value); return; }
	if (bufcnt + 2 > REQUEST_MAX) xdrain();
	bufcnt = UtilsIO.insert(buf, bufcnt, (short) value);
    }

    public void writeUTF(String value) throws IOException {
	if (defaultMode > 0) { super.writeUTF(value); return; }
	dout.writeUTF(value);
    }
    
/**
  Drain the contents of the current buffer if any and
  reset the buffer to be at front.
 **/
  public final void xdrain() throws IOException {
    // Writes pending bytes to out without flushing out. Does nothing when buf is empty.
    if (bufcnt == 0) return;
    out.write(buf, 0, bufcnt);
    bufcnt = 0; 
  }

  /**
   * Output sink handed to the superclass serializer. It appends to the outer buffer under the same
   * fit-or-drain rule as write(byte[], int, int). close and flush are no-ops, so only the outer
   * stream's own flush and close reach out.
   */
  static class OutputAbstraction extends OutputStream {
    private final XObjectOutputStream outer;

    OutputAbstraction(XObjectOutputStream outer) {
      this.outer = outer;
    }
    public void close() throws IOException {}
    public void flush() throws IOException {}
    public void write(int val) throws IOException {
      if (outer.bufcnt >= REQUEST_MAX) outer.xdrain();
      outer.buf[outer.bufcnt++] = (byte)val;
    }
    public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
    }
    public void write(byte[] b, int off, int len) throws IOException {
      if (len < 0) throw new IndexOutOfBoundsException();
      if (len <= REQUEST_MAX - outer.bufcnt) {
        System.arraycopy(b, off, outer.buf, outer.bufcnt, len);
        outer.bufcnt += len;
      } else {
        outer.xdrain();
        outer.out.write(b, off, len);
      }
    }
  }

  /**
   * Chained hash table keyed by object identity. wireHash2Handle holds the first handle of each
   * bucket, or -1 for none. wireNextHandle links the handles in a chain, and wireHandle2Object
   * maps each handle back to its object. Handles are numbered 0, 1, 2 in the order they are
   * assigned.
   */
  class WireHashtable {
    public Object[]   wireHandle2Object;
    public int[]      wireNextHandle;
    public int[]      wireHash2Handle;
    public int        nextWireOffset;

    WireHashtable() { }

    /**
     * Does not look for duplicates, so callers must check findWireOffset first. When full, the two
     * per-handle arrays double, e.g. 100 to 200. The bucket array keeps its size, so chains grow
     * longer as more handles are added.
     */
    public void assignWireOffset(Object o) throws IOException {
      if (nextWireOffset == wireHandle2Object.length) {
        Object[] wireHandle2ObjectTemp = wireHandle2Object;
        wireHandle2Object = new Object[nextWireOffset*2];
        System.arraycopy(wireHandle2ObjectTemp, 0, wireHandle2Object, 0, nextWireOffset);
        int[] wireNextHandleTemp = wireNextHandle;
        wireNextHandle = new int[nextWireOffset*2];
        System.arraycopy(wireNextHandleTemp, 0, wireNextHandle, 0, nextWireOffset);
      }
      wireHandle2Object[nextWireOffset] = o;
      hashInsert(o, nextWireOffset);
      nextWireOffset++;
    }

    public int findWireOffset(Object o) {
      // Masking the sign bit keeps the modulo non-negative. Comparison uses ==, so objects that
      // are equal but distinct still get separate handles.
      int hash = ((System.identityHashCode(o) & 0x7FFFFFFF) % wireHash2Handle.length);
      int target = wireHash2Handle[hash];
      while (target >= 0) {
        if (wireHandle2Object[target] == o) {
          return target;
        } else {
          target = wireNextHandle[target];
        }
      }
      return -1;
    }

    private void hashInsert(Object o, int wireOffset) {
      int hash       = (((System.identityHashCode(o) & 0x7FFFFFFF) % wireHash2Handle.length));
      int nextHandle = wireHash2Handle[hash];

      // Pushes the new handle onto the head of its bucket's chain.
      wireNextHandle[wireOffset] = nextHandle;
      wireHash2Handle[hash]      = wireOffset;
    }

    void reset(int maxsize) {
      // Arrays grown by assignWireOffset are kept at their current size. Used slots are nulled so
      // the table stops referencing written objects, and every bucket is emptied to -1.
      if (wireHandle2Object != null) {
	for (int i = 0; i < nextWireOffset; i++) {
	  wireHandle2Object[i] = null;
	  wireNextHandle[i] = 0;
	}
      } else {
	wireHandle2Object = new Object[maxsize];
	wireNextHandle = new int[maxsize];
	wireHash2Handle = new int[maxsize + 1];
      }
      nextWireOffset = 0;
      for (int i = 0; i < wireHash2Handle.length; i++) {
	wireHash2Handle[i] = -1;
      }
    }
  }
}
