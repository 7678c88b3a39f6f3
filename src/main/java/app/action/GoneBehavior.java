package app.action;

import app.character.CommandQueue;

import events.EffectUtil;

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
      this.getScript().actor.setVisible(false);
      this.getScript().getIxriTix().setGone(true);
      // Posts a "disappear" event so other scripts can react after the actor is hidden.
      this.getScript().getScriptQueue().post(new EffectUtil.Event("disappear", this.getScript(), 0, false, false), 0);
      this.getScript().getCommandQueue().clear();
      // onStop runs only if setVisible(false) was not called beforehand and the script is still
      // running.
      if (this.visible && this.getScript().isRunning()) {
         this.getScript().onStop();
      }

   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }
}
