/*
 * Pairs a RefOwner with a RefLabel and prints them as "[label] owner name".
 */
package norterex;

class NamedRef {
   final RefOwner owner;
   final RefLabel label;

   protected NamedRef(RefOwner owner, RefLabel label) {
      this.owner = owner;
      this.label = label;
   }

   @Override
   public String toString() {
      return "[" + this.label + "] " + this.owner.getInfo().getName();
   }
}
