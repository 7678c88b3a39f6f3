/*
 * Command that places the owner's actor on the ground plane when started and completes at once.
 */
package app.action;

import rs.lib.mp.gl.actor.WorldActor;

import geom.Vector2;

public final class PositionBehavior extends ActorCommand {
   private float x;
   private float z;
   private int targetIndex = -1;
   private float offsetX;
   private float offsetZ;

   public PositionBehavior(float x, float z) {
      this.x = x;
      this.z = z;
   }

   @Override
   public String describe() {
      // Reports the node index and offsets, not the stored x and z.
      return "position(" + this.targetIndex + ", " + this.offsetX + ", " + this.offsetZ + ")";
   }

   @Override
   public void start() {
      // With a node index, the actor moves relative to that node, and a NaN offset leaves its axis
      // unchanged; otherwise the actor goes to the stored x and z.
      if (this.targetIndex != -1) {
         Vector2 targetPosition = this.getOwner().getNodes().getNode(this.targetIndex).getPosition();
         WorldActor actor = this.getOwner().actor;
         if (!Float.isNaN(this.offsetX)) {
            actor.setWorldX(targetPosition.getData()[0] + this.offsetX);
         }

         if (!Float.isNaN(this.offsetZ)) {
            // The node position's second coordinate serves as world z.
            actor.setWorldZ(targetPosition.getData()[1] + this.offsetZ);
         }
      } else {
         this.getOwner().actor.setWorldPositionXZ(new Vector2(this.x, this.z));
      }

      this.complete();
   }
}
