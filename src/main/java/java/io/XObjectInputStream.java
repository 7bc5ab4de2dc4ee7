/*
 * Reads a tagged object stream from a wrapped InputStream through a fixed buffer, where buf holds
 * the bytes, bufcnt is the read position and buflen is the fill level. It can also hand off to the
 * inherited ObjectInputStream reader for "juxtaposed" objects that share the same bytes.
 * readObject dispatches on a leading tag byte: null, back-reference, XSerializable object, array,
 * two kinds of reset, or lazy creation of the inherited reader; any other tag passes through to
 * super.readObject. Primitive reads call request to make the bytes available, decode them with
 * UtilsIO and advance bufcnt. While defaultMode is above zero, every overridden read forwards to
 * super, and InputAbstraction feeds the inherited reader from the same buffer so both views
 * consume bytes in order.
 */
package java.io;

import java.lang.reflect.Array;
import java.util.Vector;

/*
 * Buffered reading stream for extreme objects. We use a
 * fixed-size linear buffer. XObjectInputStream can replace
 * regular ObjectInputStream, but is distinct from BufferedInputStream.
 * A user must generally call XObjectInputStream explicitly
 * (via a constructor that takes an InputStream as an argument).
 * Upon an <code>XObjectInputStream.close()</code> the underlying
 * InputStream is closed, too.
 */

public class XObjectInputStream extends ObjectInputStream
implements XObjectStreamConstants
{
  /**
   * Set once a TC_XXLAZY tag has created the inherited reader; juxtaposed objects and TC_XXRESET
   * are refused until then.
   */
  boolean iin_init= false;
  /**
   * Set when a juxtaposed object has passed through since the last reset; TC_XXRESET requires it
   * and symmetricReset uses it to decide whether a sentinel must be read.
   */
  boolean iin_used= false;

  /**
   * A nesting counter rather than a flag: each delegation increments it and decrements it in a
   * finally block, so overlapping delegations keep forwarding to super until the outermost one
   * ends.
   */
  int defaultMode= 0;               // cnt for juxt default deserialization

  /**
   * Wraps this stream itself, so readUTF and readLine decode through this class's read methods and
   * the shared buffer.
   */
  DataInputStream din= new DataInputStream(this); // as an aid, from the JDK

  /**
   * Every buffer refill and every direct read past the buffer goes to this stream.
   */
  InputStream in;                   // wrapped input stream
  /**
   * Invariant: 0 <= bufcnt <= buflen <= buf.length, and the bytes from bufcnt up to buflen are the
   * unread ones.
   */
  public int buflen= 0;             // buffer fill level, "valid" bytes
  public int bufcnt= 0;             // buffer current index
  public byte buf[]= new byte[2048];// buffer

  // wireObject hashtable
  private final WireHashtable wireObjectTable= new WireHashtable();

  /**
   * A close that arrives while another close is running returns at once, so the wrapped stream is
   * closed once per call chain.
   */
  private int closeDepth= 0;

  boolean enableResolveCalled= false;
  boolean enableResolve= false;

  // note package-access constructor policy: suppress construction in default
  // context, require explicit construction with underlying stream (in, below)

  XObjectInputStream() throws IOException {}

  /**
   * Only this constructor sets the wrapped stream and creates the handle table, with 100 as
   * initial capacity and growth step.
   */
  public XObjectInputStream(InputStream in)
  throws IOException
  {
    this.in= in;
    wireObjectTable.reset(100);
  }

  /*
   * Accept count consumed bytes.
   */

  public final void accept(int count) throws IOException
  {
    // bufcnt is advanced by exactly count, so the caller must first have made those bytes
    // available with request.
    bufcnt+= count;
  }

  public int available() throws IOException
  {
    // Outside a delegation this reports 0 regardless of how many bytes are buffered.
    return ((defaultMode>0) ?
      super.available()
    :
      0
    );
  }

  public void close() throws IOException
  {if (defaultMode>0) {super.close(); return;}

    // The depth is raised before the closes and lowered afterwards, so a nested call to close
    // during them returns early.
    if (closeDepth!=0) return;
    closeDepth++;

    // The inherited reader is closed only after TC_XXLAZY has created it.
    if (iin_init) super.close();
    in.close();

    closeDepth--;
  }

  protected boolean enableResolveObject(boolean enable)
  throws SecurityException
  {
    // The requested setting is recorded so that TC_XXLAZY can apply it to the inherited reader
    // once that reader exists; until then the previous setting is returned.
    enableResolveCalled= true;
    boolean result= enableResolve;
    enableResolve= enable;
    if (iin_init) {
      try {
        defaultMode++;
        // enableSubclassImplementation is cleared during delegation and restored only when the
        // outermost delegation returns, that is, when defaultMode is zero again.
        enableSubclassImplementation= false;
        return super.enableResolveObject(enable);
      } finally {
        defaultMode--;
        if (defaultMode==0) enableSubclassImplementation= true;
      }
    } else return result;
  }

  /**
   * For native java arrays.
   */

  private Object inputArray()
  throws IOException,ClassNotFoundException
  {
    // The array's wire form is a class descriptor, then an int length, then the elements.
    Class c= readDescriptor();
    Class componentType= c.getComponentType();
    int length= readInt();
    Object o= Array.newInstance(componentType,length);
    // Registering the array before its elements lets the elements refer back to it by handle.
    wireObjectTable.assignWireOffset(o); // assign handle *before* reading data
    int remaining= length;
    // An empty array carries no element bytes, so it returns right after the length.
    if (remaining==0) return o;

    if (componentType.isPrimitive()) {
      if (componentType == Byte.TYPE) {
        byte ary[]= (byte []) o;
        while (remaining>0) {
          // read may deliver fewer bytes than asked, so the loop continues at the next free index
          // until the array is full; a negative result means EOF.
          int got= read(ary,length-remaining,remaining);
          if (got>=0) remaining-= got; else throw new StreamCorruptedException("expecting array data");
        }
        return ary;
      }
      else if (componentType == Boolean.TYPE) {
        boolean ary[]= (boolean []) o;
        // Booleans take one byte each: first take whatever is already buffered, then request
        // chunks of at most REQUEST_MAX_boolean. For example, length 10 with 3 bytes buffered
        // extracts 3, and then a single request of 7 follows if 7 is within the limit.
        int cnt= buflen-bufcnt;
          if (cnt>remaining) cnt= remaining; // initial direct extract
          int index= length-remaining;
          // UtilsIO.extract returns the new read position, which becomes bufcnt.
          bufcnt= UtilsIO.extract(buf,bufcnt,ary,index,cnt);
          remaining-= cnt;
        while (remaining>0) {
          cnt= remaining;
          if (cnt>REQUEST_MAX_boolean) cnt= REQUEST_MAX_boolean;
          // A short count from request means the stream ended before the array did.
          if (request(cnt)<cnt) throw new EOFException("unexpected EOF");
          index= length-remaining;
          bufcnt= UtilsIO.extract(buf,bufcnt,ary,index,cnt);
          remaining-= cnt;
        }
        return ary;
      }
      else if (componentType == Character.TYPE) {
        char ary[]= (char []) o;
        int chunksize;
                                          // initial direct extract ...
          int cnt= (buflen-bufcnt)/2;     // 2 bytes per char
          if (cnt>remaining) cnt= remaining; // ... no more than remain
          int index= length-remaining;
          bufcnt= UtilsIO.extract(buf,bufcnt,ary,index,cnt);
          remaining-= cnt;
        while (remaining>0) {
          chunksize= remaining;
          if (chunksize>REQUEST_MAX_char) chunksize= REQUEST_MAX_char;
          // Each chunk needs 2 bytes per char; a shortfall is treated as EOF.
          if (request(2*chunksize)<2*chunksize) throw new EOFException("unexpected EOF");
          index= length-remaining;
          bufcnt= UtilsIO.extract(buf,bufcnt,ary,index,chunksize);
          remaining-= chunksize;
        }
        return ary;
      }
      else if (componentType == Short.TYPE) {
        short ary[]= (short []) o;
        int chunksize;
                                          // initial direct extract ...
          int cnt= (buflen-bufcnt)/2;     // 2 bytes per short
          if (cnt>remaining) cnt= remaining; // ... no more than remain
          int index= length-remaining;
          bufcnt= UtilsIO.extract(buf,bufcnt,ary,index,cnt);
          remaining-= cnt;
        while (remaining>0) {
          chunksize= remaining;
          if (chunksize>REQUEST_MAX_short) chunksize= REQUEST_MAX_short;
          if (request(2*chunksize)<2*chunksize) throw new EOFException("unexpected EOF");
          index= length-remaining;
          bufcnt= UtilsIO.extract(buf,bufcnt,ary,index,chunksize);
          remaining-= chunksize;
        }
        return ary;
      }
      else if (componentType == Integer.TYPE) {
        int ary[]= (int []) o;
        int chunksize;
                                          // initial direct extract ...
          int cnt= (buflen-bufcnt)/4;     // 4 bytes per int
          if (cnt>remaining) cnt= remaining; // ... no more than remain
          int index= length-remaining;
          bufcnt= UtilsIO.extract(buf,bufcnt,ary,index,cnt);
          remaining-= cnt;
        while (remaining>0) {
          chunksize= remaining;
          if (chunksize>REQUEST_MAX_int) chunksize= REQUEST_MAX_int;
          if (request(4*chunksize)<4*chunksize) throw new EOFException("unexpected EOF");
          index= length-remaining;
          bufcnt= UtilsIO.extract(buf,bufcnt,ary,index,chunksize);
          remaining-= chunksize;
        }
        return ary;
      }
      else if (componentType == Long.TYPE) {
        long ary[]= (long []) o;
        int chunksize;
                                          // initial direct extract ...
          int cnt= (buflen-bufcnt)/8;     // 8 bytes per long
          if (cnt>remaining) cnt= remaining; // ... no more than remain
          int index= length-remaining;
          bufcnt= UtilsIO.extract(buf,bufcnt,ary,index,cnt);
          remaining-= cnt;
        while (remaining>0) {
          chunksize= remaining;
          if (chunksize>REQUEST_MAX_long) chunksize= REQUEST_MAX_long;
          if (request(8*chunksize)<8*chunksize) throw new EOFException("unexpected EOF");
          index= length-remaining;
          bufcnt= UtilsIO.extract(buf,bufcnt,ary,index,chunksize);
          remaining-= chunksize;
        }
        return ary;
      }
      else if (componentType == Float.TYPE) {
        float ary[]= (float []) o;
        int chunksize;
                                          // initial direct extract ...
          int cnt= (buflen-bufcnt)/4;     // 4 bytes per float
          if (cnt>remaining) cnt= remaining; // ... no more than remain
          int index= length-remaining;
          bufcnt= UtilsIO.extract(buf,bufcnt,ary,index,cnt);
          remaining-= cnt;
        while (remaining>0) {
          chunksize= remaining;
          if (chunksize>REQUEST_MAX_float) chunksize= REQUEST_MAX_float;
          if (request(4*chunksize)<4*chunksize) throw new EOFException("unexpected EOF");
          index= length-remaining;
          bufcnt= UtilsIO.extract(buf,bufcnt,ary,index,chunksize);
          remaining-= chunksize;
        }
        return ary;
      }
      else if (componentType == Double.TYPE) {
        double ary[]= (double []) o;

        int chunksize;
                                          // initial direct extract ...
          int cnt= (buflen-bufcnt)/8;     // 8 bytes per double
          if (cnt>remaining) cnt= remaining; // ... no more than remain
          int index= length-remaining;
          bufcnt= UtilsIO.extract(buf,bufcnt,ary,index,cnt);
          remaining-= cnt;
        while (remaining>0) {
          chunksize= remaining;
          if (chunksize>REQUEST_MAX_double) chunksize= REQUEST_MAX_double;
          if (request(8*chunksize)<8*chunksize) throw new EOFException("unexpected EOF");
          index= length-remaining;
          bufcnt= UtilsIO.extract(buf,bufcnt,ary,index,chunksize);
          remaining-= chunksize;
        }
        return ary;
      }
      else throw new IOException("unknown array type '"+c.getName()+"'");
    }
    else {
      Object ary[]= (Object []) o;
      int cnt;
      // Each element is read through readObject, so nulls, back-references and nested objects or
      // arrays all apply per element.
      for (cnt= 0; cnt<length; cnt++) ary[cnt]= readObject();
      return ary;
    }
  }

   public int read() throws IOException
  {
    // During a delegation every read goes to the inherited implementation; the same pattern opens
    // most of the overridden reads below.
    if (defaultMode>0) return super.read();

    // A single byte is buffered through request; the mask returns it as 0 to 255 and keeps -1 for
    // EOF.
    if (request(1)<1) return -1;
    return 0xff & buf[bufcnt++];
  }

  public int read(byte b[]) throws IOException
  {
    if (defaultMode>0) return super.read(b);

    return read(b,0,b.length);
  }

  /*
   * If the buffer holds enough data, deliver from the buffer. If the buffer
   * is empty and len is short, refill the buffer first. Otherwise deliver the
   * buffered rest and read once more directly into the caller's buffer, or
   * read directly if nothing is buffered.
   * This method does not call request().
   */

   public int read(byte b[],int off,int len) throws IOException
  {
    int cnt;

    if (defaultMode>0) return super.read(b,off,len);

    if (len<=0) {
      // A zero length returns 0 without touching the wrapped stream; a negative length is
      // rejected.
      if (len==0) return 0;
      throw new IndexOutOfBoundsException();
    }
    else {
      cnt= buflen-bufcnt;
      if (len<=cnt) {
        System.arraycopy(buf,bufcnt,b,off,len);
        bufcnt+= len;
        return len;
      }
      else { // cnt<len, cnt can be 0 now
        /*
         * If len is less than the buffer and the buffer is empty (cnt==0)
         * then fill the buffer upfront.
         */
        if (cnt==0 && len<REQUEST_MAX) {
          // The buffer is empty, so the pointers restart at 0, and each refill reads up to
          // REQUEST_MAX minus the fill level, which can buffer more than len for later reads.
          bufcnt= 0; buflen= 0;
          while (cnt<len) {
            int got= in.read(buf,buflen,REQUEST_MAX-buflen);
            // On EOF the bytes gathered so far are delivered; with none gathered, the negative
            // value is passed on.
            if (got<0) {
              if (cnt>0) {
                System.arraycopy(buf,bufcnt,b,off,cnt);
                bufcnt+= cnt;
                return cnt;
              } else return got;
            }
            else {
              buflen+= got;
              cnt+= got;
            }
          }
          System.arraycopy(buf,bufcnt,b,off,len);
          bufcnt+= len;
          return len;
        }
        else if (cnt>0) {               // deliver the buffered rest first
          System.arraycopy(buf,bufcnt,b,off,cnt);
          bufcnt+= cnt;
          /*
           * Use underlying stream "directly" for one subsequent read.
           */
          int got= in.read(b,off+cnt,len-cnt);
          if (got>0) return cnt+got;
          else return cnt;
        }
        else return in.read(b,off,len);
      }
    }
  }

  public final boolean readBoolean() throws IOException
  {
    if (defaultMode>0) return super.readBoolean();

    if (request(1)<1) throw new EOFException("unexpected EOF");
    boolean result= UtilsIO.extractBoolean(buf,bufcnt);
    bufcnt++;
    return result;
  }

  public final byte readByte() throws IOException
  {
    if (defaultMode>0) return super.readByte();

    if (request(1)<1) throw new EOFException("unexpected EOF");
    byte result= UtilsIO.extractByte(buf,bufcnt);
    bufcnt++;
    return result;
  }

  public final char readChar() throws IOException
  {
    if (defaultMode>0) return super.readChar();

    if (request(2)<2) throw new EOFException("unexpected EOF");
    char result= UtilsIO.extractChar(buf,bufcnt);
    bufcnt+= 2;
    return result;
  }

  private Class readDescriptor()
  throws IOException,ClassNotFoundException
  {
    Class c;
    if (request(1)<1) throw new EOFException("unexpected EOF");
    // The tag byte is consumed here, unlike in readObject, which only peeks at it.
    switch (buf[bufcnt++]) {
      case TC_XREFERENCE: {
        // Subtracting 0x7E0000 from the handle gives the table index; for example, 0x7E0002 refers
        // to the third entry.
        int wireOffset= readInt()-0x7E0000;
        return (Class) wireObjectTable.wireHandle2Object.elementAt(wireOffset);
      }
      case TC_XCLASSDESC: {             // class name
        String classNameString= readUTF();
        // The class is loaded without being initialized, always through the system class loader.
        c= Class.forName(classNameString,false,ClassLoader.getSystemClassLoader());
        // The class takes a handle so that later TC_XREFERENCE tags can name it.
        wireObjectTable.assignWireOffset(c);
        return c;
      }
      default:
        throw new StreamCorruptedException("no class descriptor");
    }
  }

  public final double readDouble() throws IOException
  {
    if (defaultMode>0) return super.readDouble();

    if (request(8)<8) throw new EOFException("unexpected EOF");
    double result= UtilsIO.extractDouble(buf,bufcnt);
    bufcnt+= 8;
    return result;
  }

  public final float readFloat() throws IOException
  {
    if (defaultMode>0) return super.readFloat();

    if (request(4)<4) throw new EOFException("unexpected EOF");
    float result= UtilsIO.extractFloat(buf,bufcnt);
    bufcnt+= 4;
    return result;
  }

  public void readFully(byte b[]) throws IOException
  {
    if (defaultMode>0) {super.readFully(b); return;}

    readFully(b,0,b.length);
  }

  public final void readFully(byte b[],int off,int len) throws IOException
  {
    if (defaultMode>0) {super.readFully(b,off,len); return;}

    while (len>0) {
      // read may return fewer bytes than asked, so the loop advances off and len until all arrive.
      int cnt= read(b,off,len);
      if (cnt<0) throw new EOFException("unexpected EOF");
      off+= cnt; len-= cnt;
    }
  }

  public final int readInt() throws IOException
  {
    if (defaultMode>0) return super.readInt();

    if (request(4)<4) throw new EOFException("unexpected EOF");
    int result= UtilsIO.extractInt(buf,bufcnt);
    bufcnt+= 4;
    return result;
  }

  public String readLine() throws IOException
  {
    if (defaultMode>0) return super.readLine();

    // din reads its bytes back through this stream, so the line comes from the shared buffer.
    return din.readLine();
  }

  public final long readLong() throws IOException
  {
    if (defaultMode>0) return super.readLong();

    if (request(8)<8) throw new EOFException("unexpected EOF");
    long result= UtilsIO.extractLong(buf,bufcnt);
    bufcnt+= 8;
    return result;
  }

  public final Object readObject()
  throws OptionalDataException,ClassNotFoundException,IOException
  {
    if (defaultMode>0) return super.readObject();

begin:
    while (true) {
      if (request(1)<1) throw new EOFException("unexpected EOF");
      // The tag is only peeked at: each case below consumes it itself, and the default case leaves
      // it so that the inherited reader sees its own tag byte.
      switch (buf[bufcnt]) {
        case TC_XNULL: {
          bufcnt++;
          return null;
        }
        case TC_XREFERENCE: {
          bufcnt++;
          int wireOffset= readInt()-0x7E0000;
          return wireObjectTable.wireHandle2Object.elementAt(wireOffset);
        }
        case TC_XOBJECT: {
          bufcnt++;
          Class c= readDescriptor();
          if (!XSerializable.class.isAssignableFrom(c))
            throw new InvalidClassException(c.getName(),"not XSerializable");
          Object o= null;
          try {
            o= c.newInstance();
          }
          catch (InstantiationException ex) {
            throw new IOException(
              c.getName()+" has no default constructor"
            );
          }
          catch (IllegalAccessException ex) {
            throw new IOException(
              "default constructor of "+c.getName()+" not accessible"
            );
          }
          // The handle is taken before objectIn runs, so references to this object met while
          // reading its own fields resolve to it.
          int wireOffset= wireObjectTable.assignWireOffset(o);
          ((XSerializable) o).objectIn(this);
          // A replacement from readResolve, and then from resolveObject if enabled, is stored
          // under the same handle, so later references get the replacement.
          if (o instanceof XResolvable)
            o= ((XResolvable) o).readResolve();
          if (enableResolve) o= resolveObject(o);
          wireObjectTable.wireHandle2Object.setElementAt(o,wireOffset);
          return o;
        }
        case TC_XARRAY: {
          bufcnt++;
          return inputArray();
        }
        case TC_XXRESET: {                  // reset of the juxtaposed stream
          bufcnt++;
          // This stream's handle table is cleared first; then one object is read and discarded
          // through the inherited reader before the loop goes on to the next tag.
          resetStream();
          if (!iin_init)
            throw new RuntimeException("missing explicit stream creation");
          if (!iin_used) throw new RuntimeException(
            "suspicious TC_XXRESET received"
          );
          defaultMode++;
          enableSubclassImplementation= false;
          try {
            super.readObject();
          } finally {
            defaultMode--;
            if (defaultMode==0) enableSubclassImplementation= true;
          }
          // Clearing iin_used means that another TC_XXRESET is refused until a juxtaposed object
          // has been read again.
          iin_used= false;
          continue begin;
        }
        case TC_XRESET: {
          bufcnt++;
          resetStream();
          continue begin;
        }
        case TC_XXLAZY: {                   // a juxtaposed ObjectStream
          bufcnt++;
          defaultMode++;
          enableSubclassImplementation= false;
          try {
            // The inherited reader is given a view of this stream, so its header and data come
            // from the shared buffer; any resolve setting recorded earlier is applied to it.
            super._init(new InputAbstraction(this));
            if (enableResolveCalled) super.enableResolveObject(enableResolve);
          } finally {
            defaultMode--;
            if (defaultMode==0) enableSubclassImplementation= true;
          }
          iin_init= true;
          continue begin;
        }
        default: {                          // pass juxtaposed Objects through
          // Any unknown tag is taken to begin a juxtaposed object, which the inherited reader
          // parses starting at that byte.
          if (!iin_init)
            throw new RuntimeException("missing explicit stream creation");
          iin_used= true;
          defaultMode++;
          enableSubclassImplementation= false;
          try {
            return super.readObject();
          } finally {
            defaultMode--;
            if (defaultMode==0) enableSubclassImplementation= true;
          }
        }
      } // switch..
    } // while..
  } // readObject()

  public final short readShort() throws IOException
  {
    if (defaultMode>0) return super.readShort();

    if (request(2)<2) throw new EOFException("unexpected EOF");
    short result= UtilsIO.extractShort(buf,bufcnt);
    bufcnt+= 2;
    return result;
  }

  public String readUTF() throws IOException
  {
    if (defaultMode>0) return super.readUTF();

    return din.readUTF();
  }

  public final int readUnsignedByte() throws IOException
  {
    if (defaultMode>0) return super.readUnsignedByte();

    if (request(1)<1) throw new EOFException("unexpected EOF");
    int result= UtilsIO.extractUnsignedByte(buf,bufcnt);
    bufcnt++;
    return result;
  }

  public final int readUnsignedShort() throws IOException
  {
    if (defaultMode>0) return super.readUnsignedShort();

    if (request(2)<2) throw new EOFException("unexpected EOF");
    int result= UtilsIO.extractUnsignedShort(buf,bufcnt);
    bufcnt+= 2;
    return result;
  }

  /*
   * Make sure that we have at least length bytes in the buffer. Returns
   * length, or the fewer bytes available at EOF or when the buffer is full.
   */

  public final int request(int length) throws IOException
  {
    /*
     * If we already have enough data there, return right away.
     */

    int have= buflen-bufcnt;
    // If enough bytes are already unread, the buffer is left as is.
    if (have<length) {
 
    /*
     * If current buffer exhausted, start filling from its beginning.
     */

      if (have==0) {
        // With nothing unread, filling restarts at the front, so the whole REQUEST_MAX window is
        // free. Example: length 4 and a wrapped read returning 10 bytes gives buflen 10 and
        // returns 4.
        bufcnt= buflen= 0;
        while (have<length) {
          int got= in.read(buf,buflen,REQUEST_MAX-buflen);
          // At EOF the partial count is returned, and callers that need exact counts turn it into
          // an EOFException.
          if (got<0) return have; // EOF may legally intervene
          have+= got;
          buflen+= got;
        }
        return length;
      }

    /*
     * We still have data in the buffer; append the missing bytes, as far as
     * the buffer allows.
     */
 
      int cnt= length-have;                     // here have==buflen-bufcnt>0
      // Unread bytes are not moved to the front, so the append stops at the array's end. Example:
      // with length 2048, bufcnt 2040 and buflen 2046, a request for 10 has 6 unread bytes and may
      // add only 2, so it returns 8.
      if (buflen+cnt>buf.length) cnt= buf.length-buflen;

      while (cnt>0) {
        int got= in.read(buf,buflen,cnt);             
        if (got<0) break;
        buflen+= got;
        cnt-= got;
      }

      // The result is the number of unread bytes, which is below length if EOF came first or the
      // buffer end was reached.
      return buflen-bufcnt;
    }
    else return length;
  }

  private void resetStream() throws IOException
  {
    // Dropping every handle means that later back-references count again from index 0.
    wireObjectTable.reset(100);
  }

  public long skip(long len) throws IOException
  {
    if (defaultMode>0) return super.skip(len);

    int cnt= buflen-bufcnt;
    // A skip within the buffered bytes only advances bufcnt.
    if (len<=cnt) {
      bufcnt+= len;
      return len;
    }
    else {
      // Otherwise the buffered rest is discarded, and the wrapped stream skips the remainder; its
      // result can be short.
      bufcnt+= cnt;
      return cnt+in.skip(len-cnt);
    }
  }

  public int skipBytes(int len) throws IOException
  {
    if (defaultMode>0) return super.skipBytes(len);

    return (int) skip(len);
  }

 /*
  * Consume the reset marker; if juxtaposed objects were read, also consume
  * the null sentinel of the juxtaposed stream; then reset the handle table.
  */

  public void symmetricReset()
  throws ClassNotFoundException,IOException
  {
    // One tag byte is consumed whatever its value.
    if (request(1)<1) throw new EOFException("unexpected EOF"); bufcnt++; // TC_XRESET or TC_XXRESET
    // If juxtaposed objects were read, the inherited reader must yield a null sentinel at this
    // point; anything else aborts with a RuntimeException.
    if (iin_used) {
      defaultMode++;
      enableSubclassImplementation= false;
      try {
        Object sentinel= super.readObject();
        if (sentinel!=null) throw new RuntimeException("symmetricReset(): null expected");
      } finally {
        defaultMode--;
        if (defaultMode==0) enableSubclassImplementation= true;
      }
      iin_used= false;
    }

    resetStream();
  }

  /*
   * An InputStream abstraction to provide for a nested ObjectInputStream on
   * top of the same stream.
   */

  static class InputAbstraction extends InputStream
  {
    /**
     * The view works on outer's buffer fields directly rather than calling outer.read, which
     * during a delegation forwards to super.
     */
    private final XObjectInputStream outer;

    InputAbstraction(XObjectInputStream outer) {this.outer= outer;}

    /**
     * Closing the inherited reader must not close the shared stream, so close does nothing.
     */
    public void close() throws IOException {} // leave the outer stream open

    public int read() throws IOException
    {
      // The byte is taken from the shared buffer and advances outer.bufcnt, so the outer reader
      // continues after it.
      if (outer.request(1)<1) return -1;
      return 0xff & outer.buf[outer.bufcnt++]; // count as read
    }

    public int read(byte b[]) throws IOException
    {
      return read(b,0,b.length);
    }

    public int read(byte b[],int off,int len) throws IOException
    {
      int cnt;

      if (len<=0) {
        if (len==0) return 0;
        throw new IndexOutOfBoundsException();
      }
      else {
        // The rest mirrors outer.read(byte[],int,int) step by step, updating outer's buffer
        // positions.
        cnt= outer.buflen-outer.bufcnt;
        if (len<=cnt) {
          System.arraycopy(outer.buf,outer.bufcnt,b,off,len);
          outer.bufcnt+= len; // count as read
          return len;
        }
        else { // cnt<len, cnt can be 0 now
          /*
           * If len is less than the buffer and the buffer is empty (cnt==0)
           * then fill the buffer upfront.
           */
          if (cnt==0 && len<REQUEST_MAX) {
            // The buffer is empty here, so resetting the positions loses no unread data.
            outer.bufcnt= 0; outer.buflen= 0;   // drop all data
            while (cnt<len) {
              int got= outer.in.read(outer.buf,outer.buflen,REQUEST_MAX-outer.buflen);
              if (got<0) {
                if (cnt>0) {
                  System.arraycopy(outer.buf,outer.bufcnt,b,off,cnt);
                  outer.bufcnt+= cnt;
                  return cnt;
                } else return got;
              }
              else {
                outer.buflen+= got;
                cnt+= got;
              }
            }
            System.arraycopy(outer.buf,outer.bufcnt,b,off,len);
            outer.bufcnt+= len; // count as read
            return len;
          }
          else if (cnt>0) {               // deliver the buffered rest first
            System.arraycopy(outer.buf,outer.bufcnt,b,off,cnt);
            outer.bufcnt+= cnt;           // count as read
            /*
             * Use underlying stream "directly" for one subsequent read.
             */
            int got= outer.in.read(b,off+cnt,len-cnt);
            if (got>0) return cnt+got;
            else return cnt;
          }
          else return outer.in.read(b,off,len);
        }
      }
    }

    public long skip(long len) throws IOException
    {
      // Buffered bytes are skipped first by advancing outer.bufcnt, and the remainder is skipped
      // on the wrapped stream.
      int cnt= outer.buflen-outer.bufcnt;
      if (len<=cnt) {
        outer.bufcnt+= len; // count as read
        return len;
      }
      else {
        outer.bufcnt+= cnt;
        return cnt+outer.in.skip(len-cnt);
      }
    }
  } // inner abstraction for XObjectInputStream

  /**
   * Being an inner class, it lets the outer stream read wireHandle2Object and call the private
   * assignWireOffset directly.
   */
  class WireHashtable
  {
    private Vector wireHandle2Object;
    private int nextWireOffset;

    /**
     * The object's handle is its index in the vector; the counter check ensures that indices are
     * handed out consecutively from 0.
     */
    private int assignWireOffset(Object o)
    throws IOException
    {
      wireHandle2Object.addElement(o);
      if (++nextWireOffset!=wireHandle2Object.size())
        throw new StreamCorruptedException("Elements not assigned in order");
      return nextWireOffset-1;
    }

    void reset(int size)
    {
      if (wireHandle2Object==null) {
        // The vector is created on first use with the given capacity and growth step; later resets
        // empty it instead.
        wireHandle2Object= new Vector(size,size);
      }
      else {
        // setSize(0) clears the vector's references to the objects already read, keeping the
        // vector itself.
        wireHandle2Object.setSize(0);
      }
      nextWireOffset= 0;
    }
  }

}
