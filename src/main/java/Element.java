/**
 * Holds one public integer index, set by the constructor or left at zero.
 */
public class Element {
   public int index;

   public Element(int n) {
      this.index = n;
   }

   public Element() {}
}
