/*
 * Command that empties the owner's command queue and stops the owner if it is running.
 */
package app.action;

public class FinishBehavior extends ActorCommand {
   private final String name;

   public FinishBehavior() {
      this.name = "finish";
   }

   @Override
   public String describe() {
      return this.name;
   }

   /**
    * Both update and start leave out complete(), so this command never ends itself.
    */
   @Override
   public void update(float dt) {
   }

   @Override
   public void start() {
      this.getOwner().getCommandQueue().clear();
      if (this.getOwner().isRunning()) {
         this.getOwner().onStop();
      }

   }
}
