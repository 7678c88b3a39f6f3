/*
 * Command that shows the actor and plays a standing animation on track 0. A finite stay completes
 * at once; an infinite one never completes itself, since update does nothing.
 */
package app.action;

import app.ixritix.AnimParams;

public final class StayBehavior extends ActorCommand {
   private final boolean infinite;
   private final String label;

   public StayBehavior(boolean infinite) {
      this.infinite = infinite;
      this.label = "stay(infinite=" + infinite + ")";
   }

   @Override
   public String describe() {
      return this.label;
   }

   @Override
   public void update(float dt) {
   }

   @Override
   public void start() {
      this.getOwner().actor.setVisible(true);
      // Falls back to walk/stay when the skeleton has no stand animation.
      String standAnim = !this.getOwner().getSpineObject().getState().hasAnimation("stand") ? "walk/stay" : "stand";
      this.getOwner().getTrackManager().playOnTrack(0, new AnimParams(standAnim, true));
      if (!this.infinite) {
         this.complete();
      }
   }
}
