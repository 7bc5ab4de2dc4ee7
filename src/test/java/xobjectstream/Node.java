package xobjectstream;

import java.io.IOException;
import java.io.XObjectInputStream;
import java.io.XObjectOutputStream;
import java.io.XSerializable;

/** An XSerializable object as a user writes one: an int, a String and a reference to another. */
public class Node implements XSerializable {
  public int value;
  public String name;
  public Node next;

  /**
   * Reading needs this public no-argument constructor; the tests show that a missing or private
   * one fails with IOException.
   */
  public Node() {}

  public Node(int value, String name) {
    this.value = value;
    this.name = name;
  }

  public void objectOut(XObjectOutputStream s) throws IOException {
    s.writeInt(value);
    s.writeObject(name);
    s.writeObject(next);
  }

  /**
   * Reads in the order objectOut writes.
   */
  public void objectIn(XObjectInputStream s) throws IOException, ClassNotFoundException {
    value = s.readInt();
    name = (String) s.readObject();
    next = (Node) s.readObject();
  }
}
