/*
 * Command that hides the owner's actor, marks it settled, posts a disappear event to the owner's
 * script queue and clears the command queue when started.
 */
package app.action;

import app.character.CommandQueue;

import events.EventQueue;

public final class GoneBehavior extends ActorCommand {
   private final String name;
   private boolean visible;

   public GoneBehavior() {
      this.name = "gone";
      this.visible = true;
   }

   @Override
   public String describe() {
      return this.name;
   }

   @Override
   public void start() {
      this.getOwner().actor.setVisible(false);
      this.getOwner().actor.setSettled(true);
      this.getOwner().getScriptQueue().post(new EventQueue.Event("disappear", this.getOwner(), 0, false, false), 0);
      this.getOwner().getCommandQueue().clear();
      // Stopping the owner is skipped only when setVisible(false) was called on this command
      // before start; visible starts true.
      if (this.visible && this.getOwner().isRunning()) {
         this.getOwner().onStop();
      }

   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }
}
