package app.action;

import app.character.CommandQueue;

public class FinishBehavior extends ActorCommand {
   private final String name;

   public FinishBehavior() {
      this.name = "finish";
   }

   @Override
   public String describe() {
      return this.name;
   }

   @Override
   public void update(float dt) {
   }

   @Override
   public void start() {
      // Empties the command queue before stopping. The isRunning check keeps onStop from running
      // twice.
      CommandQueue.clear$default(this.getScript().getCommandQueue(), null, 1, null);
      if (this.getScript().isRunning) {
         this.getScript().onStop();
      }

   }
}
