/*
 * Command that plays the first idle animation the skeleton has and holds the owner in place until
 * a countdown in milliseconds runs out.
 */
package app.action;

import java.util.Iterator;

import app.character.ActorScript;

import rs.core.MpLoggerKt;

import kotlin.collections.CollectionsKt;

import geom.Vector3;

public class IdleBehavior extends ActorCommand {
   private int remainingMs;
   private final String name;
   private float heading;

   public IdleBehavior(int duration_ms) {
      this.remainingMs = duration_ms;
      this.name = "idle(" + duration_ms + " ms)";
      // NaN heading is passed as is to runTransitionAnimations.
      this.heading = Float.NaN;
   }

   @Override
   public String describe() {
      return this.name;
   }

   @Override
   public void update(float dt) {
      this.getOwner().getMovementController().applyForceVector(new Vector3(0.0F), this.getOwner().getMovementController().getAcceleration(), dt);
      // Each frame takes off at most 50 ms, so one long frame cannot end the wait at once: dt 0.2
      // s subtracts 50, not 200.
      this.remainingMs -= Math.min(50, (int)(dt * 1000));
      if (this.remainingMs <= 0) {
         this.complete();
      }
   }

   @Override
   public void start() {
      this.getOwner().actor.setVisible(true);
      // Candidates are tried in this order on the first track name; the loop returns after the
      // first match.
      Iterator iterator = CollectionsKt.listOf(new String[]{this.getOwner().actor.getDefaultAnimation() + "/idle", "idle/default", "idle", "stand"}).iterator();

      while(iterator.hasNext()) {
         final String animName = (String)iterator.next();
         if (this.getOwner().getSpineObject().getState().hasAnimation(animName)) {
            this.getOwner().runTransitionAnimations(this.getOwner().actor.getTrackNames()[0], animName, true, this.heading, given -> kotlin.Unit.INSTANCE);
            return;
         }
      }

      // Reached only when no candidate exists; the command is still completed later by the
      // countdown in update.
      MpLoggerKt.severe(this.getOwner().actor.getName() + ".setState() Can't find animation for idle");
   }
}
