/*
 * Enum of body poses; a private static field holds its entries.
 */
package poses;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Pose {
   STAND,
   SIT,
   LIE,
   LIE_BACK,
   LIE_ON_PAWS;

   private static final EnumEntries<Pose> registry = EnumEntriesKt.enumEntries(values());
}
