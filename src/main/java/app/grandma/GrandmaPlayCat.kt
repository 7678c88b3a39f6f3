/*
 * Moves grandma to a point set from anchor node 0 and the tree layout, then starts her
 * "play_cat_grandma" activity alongside the cat. With flag 1 she is placed there at once; without
 * it she walks there first and the activity is applied only when the walk ends. On exit, the next
 * step depends on state: she holds an idle frame, hands off to the cat's linked script, starts a
 * paired CatPlayScene, or walks home and finishes.
 */
package app.grandma

import app.action.AnimationFrameCommand
import app.action.FinishBehavior
import app.action.RouteToNodeAction
import app.action.WaitDoorBehavior
import geom.Vector2
import spots.PoseType
import app.scene.CatPlayScene
import app.scene.ScriptPairScenario
import scripting.Script
import app.ixritix.IxriTix
import app.street.animal.CatActor
import app.street.animal.CatScript

class GrandmaPlayCat(actor: Grandma) : GrandmaBehavior("grandma_play_cat", actor) {

    companion object {
        val ANCHOR_NODE = 0
    }

    val cat: CatActor
        get() = gameContext.cat

    private val treeLayout = navigation.getLayout(PoseType.SpotType.TREE)

    /**
     * The second component puts grandma one unit past the tree layout's z, measured from the
     * anchor node. Example: z = 10 and anchor y = 7 give (0, 4), so the target y is 11.
     */
    private val catOffset = Vector2(
        0f,
        treeLayout.z - nodes.getNode(ANCHOR_NODE).position.data[1] + 1f
    )
    private val playDirection = 1

    override fun allowsFlip(baseAnim: String): Boolean {
        // Animations with "play_cat" in their name are never mirrored; all other names use the
        // base rule.
        if (baseAnim.contains("play_cat")) return false
        return super.allowsFlip(baseAnim)
    }

    override fun onActivate() {
        actor.clearActivity()
    }

    /** Ended or cancelled, the play leaves grandma out of the cat's game. */
    override fun doFinish() {
        actor.clearActivity()
    }

    override fun beginScript() {
        // Grandma is hidden in both branches below.
        actor.setVisible(false)
        if (hasFlag(1)) {
            stopMovement()
            actor.setWorldPositionXZ(nodes.getNode(ANCHOR_NODE).position.plus(catOffset))
            direction = playDirection
            actor.setActivity("play_cat_grandma")
        } else {
            // The animation is only applied once the walk to the tree is done
            actor.queuedActivity = "play_cat_grandma"
            beginPlayCat()
        }
    }

    private fun beginPlayCat() {
        // The queued steps run in this order: home-out spawn at 2, an exact route that stops at
        // the anchor plus offset, then the callback that applies the stored activity.
        addHomeOutSpawn(2)
        val act = RouteToNodeAction(ANCHOR_NODE, catOffset)
        act.exact = true
        act.stop = true
        enqueueCommand(act)
        enqueueCallback { actor.applyQueuedActivity() }
    }

    override fun onExitCleanup() {
        // Both actors must already be in the shared activity to keep playing; otherwise grandma
        // walks home.
        if (actor.isActivity("play_cat_grandma") && cat.isActivity("play_cat_grandma")) {
            // The cat still has the activity queued and not yet applied, so grandma only holds an
            // idle frame.
            if (cat.queuedActivity == "play_cat_grandma") {
                enqueueCommand(AnimationFrameCommand(idleAnimName()))
                return
            }
            val script = cat.getLinkedScript()
            if (script != null) {
                // The cat's linked script is queued by reference before it is stopped.
                enqueueScript(Script.Ref(script))
                script.stopScript()
            } else {
                enqueueCallback {
                    val grandmaScript = grandma.currentScript as GrandmaBehavior
                    val catPlayScript = cat.currentScript as CatScript
                    val mode = ScriptPairScenario.ScriptStartMode.BOTH
                    // With no linked script, a paired scene is built from both current scripts and
                    // started in BOTH mode.
                    currentCommand = CatPlayScene(grandmaScript, catPlayScript, mode)
                }
            }
        } else {
            enqueuePlayAnimation("idle/45")
            enqueueCommand(RouteToNodeAction(2))
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(homeInAction())
            enqueueCommand(FinishBehavior())
        }
    }
}
