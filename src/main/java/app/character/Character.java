/*
 * Enum of the two characters, with a static registry of its entries in declaration order.
 */
package app.character;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Character {
   GRANDPA,
   GRANDMA;

   private static final EnumEntries<Character> registry = EnumEntriesKt.enumEntries(values());

   public static EnumEntries<Character> getRegistry() {
      return registry;
   }
}
