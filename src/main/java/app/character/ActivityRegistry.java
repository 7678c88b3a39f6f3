/*
 * Holds a fixed table from activity ids to the SkinInfo conditions for each activity, reached
 * through a singleton or a static getter. The first SkinInfo argument is a list of season strings,
 * written out or built as Seasons.all minus winter; the second is a string list, set only for
 * grandpa_shaman; the third, fourth and fifth are integer ranges, where Integer.MAX_VALUE as the
 * upper end leaves a range open above. The three booleans are false in every entry except the
 * seventh, which is true for ice skating, pig sledding, pig pursuit, ski, snowman and winter
 * fishing.
 */
package app.character;

import java.util.Map;

import kotlin.ranges.IntRange;

import season.Seasons;

import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class ActivityRegistry {
   /**
    * Singleton instance; the private constructor keeps it the only one, and since the table is
    * static the instance carries no state of its own.
    */
   public static final ActivityRegistry INSTANCE = new ActivityRegistry();
   /**
    * Keys are activity ids and lookups need the exact string. A null argument of a SkinInfo
    * allows any value.
    */
   public static final Map<String, SkinInfo> activities = MapsKt.mapOf(TuplesKt.to("grandpa_apple_tree", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("grandpa_artist", new SkinInfo(CollectionsKt.listOf(new String[]{"summer", "naked", "spring", "autumn", "winter"}), null, null, null, null, false, false, false)), TuplesKt.to("grandpa_bench", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("grandpa_bench_chicken_feed", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("grandpa_coffee", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("grandpa_digging", new SkinInfo(CollectionsKt.minus(Seasons.all, "winter"), null, null, null, null, false, false, false)), TuplesKt.to("grandpa_dog_play", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("grandpa_fishing", new SkinInfo(CollectionsKt.minus(Seasons.all, "winter"), null, null, null, null, false, false, false)), TuplesKt.to("grandpa_grab_chicken", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("grandpa_ice_skating", new SkinInfo(CollectionsKt.listOf("winter"), null, null, null, null, false, true, false)), TuplesKt.to("grandpa_mow", new SkinInfo(CollectionsKt.listOf(new String[]{"summer", "autumn"}), null, null, null, null, false, false, false)), TuplesKt.to("grandpa_mushrooms", new SkinInfo(CollectionsKt.listOf(new String[]{"summer", "autumn"}), null, null, null, null, false, false, false)), TuplesKt.to("grandpa_pig_sledding", new SkinInfo(CollectionsKt.listOf("winter"), null, null, null, null, false, true, false)), TuplesKt.to("grandpa_pig_pursuit", new SkinInfo(null, null, null, null, null, false, true, false)), TuplesKt.to("grandpa_roaming", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("grandpa_shaman", new SkinInfo(CollectionsKt.minus(Seasons.all, "winter"), CollectionsKt.listOf("clear"), null, null, null, false, false, false)), TuplesKt.to("grandpa_single_action", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("grandpa_ski", new SkinInfo(CollectionsKt.listOf("winter"), null, null, null, null, false, true, false)), TuplesKt.to("grandpa_snowman", new SkinInfo(CollectionsKt.listOf("winter"), null, new IntRange(-10, Integer.MAX_VALUE), null, null, false, true, false)), TuplesKt.to("grandpa_sunbathe", new SkinInfo(CollectionsKt.listOf(new String[]{"spring", "summer", "autumn"}), null, new IntRange(16, Integer.MAX_VALUE), null, new IntRange(10, 18), false, false, false)), TuplesKt.to("grandpa_swimming", new SkinInfo(CollectionsKt.minus(Seasons.all, "winter"), null, null, new IntRange(22, Integer.MAX_VALUE), null, false, false, false)), TuplesKt.to("grandpa_walk_around_house", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("grandpa_wander", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("grandpa_well", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("grandpa_winter_fishing", new SkinInfo(CollectionsKt.listOf("winter"), null, null, null, null, false, true, false)), TuplesKt.to("grandpa_woodcutter", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("grandpa_workout", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("grandma_bench", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("grandma_coffee", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("grandma_milk_cow", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("grandma_wander", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("cat", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("chicken", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("cow_wander", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("dog", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("horse", new SkinInfo(null, null, null, null, null, false, false, false)), TuplesKt.to("tractor", new SkinInfo(null, null, null, null, null, false, false, false)));

   /**
    * Returns the same map each time, so every caller shares the one table; an id missing from it,
    * such as a misspelled or differently cased one, has no entry here.
    */
   public static Map<String, SkinInfo> getActivities() {
      return activities;
   }

   /**
    * Private so the table is reached only through INSTANCE or the static members.
    */
   private ActivityRegistry() {
   }
}
