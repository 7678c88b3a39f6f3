/*
 * Command that does nothing on start and completes on the first update in which the game's door
 * controller reports open.
 */
package app.action;

public final class WaitDoorBehavior extends ActorCommand {
   private final String name;

   public WaitDoorBehavior() {
      this.name = "waitDoor";
   }

   @Override
   public String describe() {
      return this.name;
   }

   @Override
   public void update(float dt) {
      if (this.getOwner().getGameContext().getDoorController().isOpen()) {
         this.complete();
      }
   }

   @Override
   public void start() {
   }
}
