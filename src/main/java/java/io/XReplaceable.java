/*
 * Lets an XSerializable object name a substitute to be written.
 */
package java.io;

/** @hidden **/
public interface XReplaceable extends XSerializable {
  public Object writeReplace();
}
