/*
 * Implementers encode their own state: XObjectOutputStream calls objectOut after their descriptor.
 */
package java.io;

/** @hidden **/
public interface XSerializable extends Serializable {
  public void objectIn(XObjectInputStream s) throws IOException, ClassNotFoundException;
  public void objectOut(XObjectOutputStream s) throws IOException;
}
