/*
 * Command that plays a movement clip chosen from the owner's current animation angle and pushes
 * the owner along that angle each frame until a target number of half cycles has played. start
 * turns speed into the target, startAnimation plays the clip on track 0, and update counts half
 * cycles through accumulateCycles and applies a world-space force that is then clamped to bounds.
 * The actor must be started before this command starts.
 */
package app.action;

import app.ixritix.AnimParams;

import kotlin.math.MathKt;

import util.DirectionUtil;

import rs.lib.mp.spine.SpineTrackEntry;

import geom.Vector2;
import geom.Vector3;

public final class MoveCycleBehavior extends ActorCommand {
   private final float speed;
   /**
    * Target length in cycles, always a multiple of 0.5.
    */
   private float cycles;
   /**
    * Half cycles counted so far by accumulateCycles.
    */
   private float cycleCount;
   /**
    * Last track time divided by duration, kept for crossing checks.
    */
   private float lastFraction;
   /**
    * Angle in degrees, used again in update as the push direction.
    */
   private int animIndex;

   public MoveCycleBehavior(float speed) {
      this.speed = speed;
   }

   public MoveCycleBehavior(int speed) {
      this((float)speed);
   }

   private final boolean startAnimation() {
      this.getOwner().actor.setVisible(true);
      int angle = 0;
      if (this.getOwner().actor.getTrackEntries()[0] != null) {
         angle = (int) this.getOwner().getAnimationAngleForTrack(this.getOwner().actor.getMainTrackEntry());
      }

      this.animIndex = angle;
      boolean isWalkDirection = angle >= 0;
      String animName = this.getOwner().getAnimationByAngle(this.animIndex, isWalkDirection);
      SpineTrackEntry trackEntry = this.getOwner().getTrackManager().playOnTrack(0, new AnimParams(animName, false));
      // A missing track entry throws rather than letting start continue.
      if (trackEntry == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         this.getOwner().actor.setTrackAnimation(animName, trackEntry);
         return true;
      }
   }

   // Adds half a cycle each time the animation passes its start or its midpoint.
   private final void accumulateCycles(SpineTrackEntry trackEntry) {
      float calcTime = trackEntry.getTrackTime();
      float duration = trackEntry.getTrackDuration();
      float fraction = calcTime / duration;
      float intPart = (float)Math.floor(fraction);
      float frac = fraction - intPart;
      float prevFrac = this.lastFraction - intPart;
      // E.g. lastFraction 1.4, fraction 1.6 gives intPart 1, prevFrac 0.4, frac 0.6, so the
      // midpoint is crossed; lastFraction 0.9, fraction 1.1 gives prevFrac -0.1, so the loop start
      // is crossed.
      if (prevFrac < 0.0F && frac >= 0.0F || prevFrac < 0.5F && frac >= 0.5F) {
         this.cycleCount += 0.5F;
      }

      this.lastFraction = fraction;
   }

   @Override
   public String describe() {
      return "moveCycle(cycles=" + this.cycles + ")";
   }

   @Override
   public void update(float dt) {
      SpineTrackEntry trackEntry = this.getOwner().getSpineObject().getState().getCurrent(0);
      // Doubled and rounded counts are compared so half-cycle values match exactly; an empty track
      // 0 also ends the command.
      if (trackEntry == null || (float)Math.rint(this.cycleCount * 2) == (float)Math.rint(this.cycles * 2)) {
         this.complete();
         return;
      }

      this.accumulateCycles(trackEntry);
      // Degrees to radians.
      double angleRad = this.animIndex * 0.017453292F;
      Vector2 direction = new Vector2((float)Math.cos(angleRad), (float)Math.sin(angleRad));
      Vector2 position = this.getOwner().getWorldPosition();
      // One step along the animation angle in image space, mapped back to a world-space direction.
      Vector2 p = this.getOwner().toImageSpace(position).add(direction);
      Vector3 v = this.getOwner().toWorldSpace(p);
      // The world direction takes x and z of the mapped point, is normalized and scaled to the
      // actor's current speed.
      Vector2 worldMove = (new Vector2(v.getData()[0], v.getData()[2])).sub(position).normalize().scale(this.getOwner().actor.getCurrentSpeed());
      float[] coords = worldMove.getData();
      float x = worldMove.getData()[0];
      float sign = DirectionUtil.sign(this.getOwner().actor.getDirection());
      // Only the x component is multiplied by the sign of the actor's direction.
      coords[0] = x * sign;
      this.getOwner().getMovementController().applyForce(worldMove, this.getOwner().getMovementController().getAcceleration(), dt);
      this.getOwner().getMovementController().clampToBounds(dt);
   }

   @Override
   public void start() {
      if (!this.getOwner().actor.getStarted()) {
         throw new IllegalArgumentException("Actor " + this.getOwner().actor.getName() + " is not spawned");
      } else {
         // E.g. speed 1.3 gives 2.6, rounded to 3, so cycles is 1.5; speed 0.2 gives 0.4, rounded
         // to 0, so cycles is 0 and the command completes at once.
         float cyclesPerSecond = this.speed * 2;
         float maxCycles = MathKt.roundToInt(cyclesPerSecond);
         this.cycles = maxCycles / 2;
         if (!(this.cycles < 0.4999F)) {
            if (!this.startAnimation()) {
               this.complete();
            }

         } else {
            this.complete();
         }
      }
   }
}
