/*
 * Inserts two egg views from model eggs 11 and 12 into the scene, each at 0.65 of the vector scale
 * and with a distance of 245 meters. The first goes into the "streetLife" container at the index
 * of its "shadow" child. The second goes into "secondLine" at the index of "second_line_house_2".
 * Inserting at a found child's index puts the egg ahead of that child in the child list.
 */
package pelsaLix.decor

import eggs.EggView
import hashing.Hashing
import kotlin.math.PI
import parts.HorsePartBase
import rs.lib.mp.pixi.DisplayObjectContainer

class PelsaLixDecorator : HorsePartBase() {
    override fun onUnload() {
    }

    override fun buildEggs() {
        val model = context.model
        val scale = getVectorScale()
        val streetLife = getContainer().getChildByName("streetLife") as DisplayObjectContainer
        val shadowNameHash = Hashing.hash("shadow")
        val shadowShape = streetLife.children.firstOrNull { it.nameHash == shadowNameHash }
        // The child is matched by name hash, so the lookup hashes the name with the same function.
        val shadowIndex = streetLife.children.indexOf(shadowShape)

        val egg = model.getEgg(11)
        val eggView1 = EggView(egg, view)
        eggView1.place(streetLife, 870.35f, 578.69995f)
        eggView1.setScale(scale * 0.65f)
        // Rotates the first egg by a quarter turn in the negative direction; the second egg keeps
        // its default rotation.
        eggView1.setRotation(-PI.toFloat() / 2)
        eggView1.distanceMeters = 245f
        streetLife.addChildAt(eggView1, shadowIndex)

        val secondLine = getContainer().getChildByName("secondLine") as DisplayObjectContainer
        val secondLineHouse2NameHash = Hashing.hash("second_line_house_2")
        val secondLineHouse2Shape = secondLine.children.firstOrNull { it.nameHash == secondLineHouse2NameHash }
        val secondLineHouse2Index = secondLine.children.indexOf(secondLineHouse2Shape)

        val egg2 = model.getEgg(12)
        val eggView2 = EggView(egg2, view)
        eggView2.name = "egg2"
        eggView2.place(streetLife, 685.15f, 426.40002f)
        eggView2.setScale(scale * 0.65f)
        eggView2.distanceMeters = 245f
        secondLine.addChildAt(eggView2, secondLineHouse2Index)
    }
}
