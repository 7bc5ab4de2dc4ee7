/*
 * Writes two Items that link to each other, plus a HashMap, to the file named by args[0], then
 * reads them back in the same order and prints them. Each Item serializes itself: objectOut writes
 * id, label, the linked Item and the scores array, and objectIn reads them in that order. The last
 * Item check shows whether the cycle came back as shared instances.
 */
import java.io.*;
import java.util.HashMap;

/** Writes two objects that refer to each other and a HashMap to a file, then reads them back. */
public class Example {
  public static class Item implements XSerializable {
    public int id;
    public String label;
    public Item other;
    public int[] scores;

    public Item() {}

    Item(int id, String label, int... scores) {
      this.id = id;
      this.label = label;
      this.scores = scores;
    }

    public void objectOut(XObjectOutputStream out) throws IOException {
      out.writeInt(id);
      out.writeObject(label);
      out.writeObject(other);
      UtilsSer.valueSerialize(out, scores);
    }

    /**
     * Reads must follow objectOut's order exactly, or the int and the later object records would
     * be misread.
     */
    public void objectIn(XObjectInputStream in) throws IOException, ClassNotFoundException {
      id = in.readInt();
      label = (String) in.readObject();
      other = (Item) in.readObject();
      scores = UtilsSer.valueDeSerializeArrayInt(in);
    }

    public String toString() {
      return "Item " + id + " " + label + " scores " + java.util.Arrays.toString(scores) + " -> Item " + other.id;
    }
  }

  public static void main(String[] args) throws Exception {
    Item first = new Item(1, "first", 10, 20, 30);
    Item second = new Item(2, "second", 40);
    first.other = second;
    second.other = first;
    HashMap<String, Integer> map = new HashMap<>();
    map.put("one", 1);
    map.put("two", 2);

    // Try-with-resources closes the writer before the file is reopened, so buffered bytes reach
    // the file first.
    try (XObjectOutputStream out = new XObjectOutputStream(new FileOutputStream(args[0]))) {
      out.writeObject(first);
      out.writeObject(second);
      out.writeObject(map);
    }

    try (XObjectInputStream in = new XObjectInputStream(new FileInputStream(args[0]))) {
      Item a = (Item) in.readObject();
      Item b = (Item) in.readObject();
      System.out.println(a);
      System.out.println(b);
      System.out.println("second refers back to the first: " + (b.other == a));
      System.out.println(in.readObject());
    }
  }
}
