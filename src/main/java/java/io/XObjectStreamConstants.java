package java.io;

/**
Stream protocol codes
**/
/** @hidden **/
public interface XObjectStreamConstants extends ObjectStreamConstants {

/**
Encoding codes
**/
/** @hidden **/
  public static final byte TC_XOFFSET          = 14;
/** @hidden **/
  public static final byte TC_XNULL            = -116;
/** @hidden **/
  public static final byte TC_XREFERENCE       = 127;

  /**
   * Tags from here on are negative as bytes; they are the unsigned values 128 and up.
   */
  public static final byte TC_XCLASSDESC       = -128;
  public static final byte TC_XOBJECT          = -127;
  public static final byte TC_XSTRING          = -126;
  public static final byte TC_XARRAY           = -125;
  public static final byte TC_XCLASS           = -124;
  public static final byte TC_XBLOCKDATA       = -123;
  public static final byte TC_XENDBLOCKDATA    = -122;
  public static final byte TC_XRESET           = -121;
  public static final byte TC_XBLOCKDATALONG   = -120;
  public static final byte TC_XEXCEPTION       = -119;
  /**
   * Reset marker written when the superclass stream was used as well.
   */
  public static final byte TC_XXRESET          = -118;
  /**
   * Marker written once, just before the superclass stream's header.
   */
  public static final byte TC_XXLAZY           = -117;

  /**
   * Size in bytes of the writer's buffer and of one refill of the reader's, and the most bytes that
   * one reserve or request may ask for.
   */
  public static final int REQUEST_MAX          = 1024;

  /**
   * Largest number of elements in one chunk for each primitive type; each limit fills exactly
   * REQUEST_MAX bytes, e.g. 256 ints of 4 bytes.
   */
  public static final int REQUEST_MAX_boolean  = 1024;
  public static final int REQUEST_MAX_byte     = 1024;
  public static final int REQUEST_MAX_char     = 512;
  public static final int REQUEST_MAX_short    = 512;
  public static final int REQUEST_MAX_int      = 256;
  public static final int REQUEST_MAX_long     = 128;
  public static final int REQUEST_MAX_float    = 256;
  public static final int REQUEST_MAX_double   = 128;
}
