/*
 * Command that calls the owner's extractAI when started and then marks itself complete in the same
 * call.
 */
package app.action;

public final class ExtractAiBehavior extends ActorCommand {
   private final String name;

   public ExtractAiBehavior() {
      this.name = "extractAI";
   }

   @Override
   public String describe() {
      return this.name;
   }

   @Override
   public void start() {
      this.getOwner().extractAI();
      this.complete();
   }
}
