/*
 * Adds a readResolve hook, returning an Object, to XSerializable.
 */
package java.io;

/** @hidden **/
public interface XResolvable extends XSerializable {
  public Object readResolve();
}
