/*
 * Runs grandpa's ice-skating outing in the sport2 outfit. onEnter either resumes a jump partway
 * through skates/lastochka beside node 18, or brings the actor to node 18 and queues skates/start.
 * Each onExitCleanup then queues one more random trick, or the way home once `finishing` is set or
 * elapsed passes 180. ActionAnim turns culling off while its animation plays, and onSetState turns
 * it back on at every state change.
 */
package app.scene.grandpa

import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.MoveAction
import app.action.WaitDoorBehavior
import app.ixritix.IxriTix

class IceSkatingScene(actor: IxriTix): GrandpaBase("grandpa_ice_skating", actor) {
    private var finishing = false
    var pendingAction: String? = null
    /**
     * The trick draw in onExitCleanup uses indices 2–5 only, so start and finish never repeat.
     */
    private val skateAnims = arrayOf("skates/start", "skates/finish", "skates/skating", "skates/skating2", "skates/toe_loop", "skates/lastochka")

    init {
        this.grandpa.setOutfit("sport2")
    }

    inner class ActionAnim(private val animName: String): ActorCommand() {
        private val description = "action($animName)"
        override fun describe(): String = this.description

        override fun update(dt: Float) {
            waitTrackThen(0, dt)
        }

        override fun start() {
            this@IceSkatingScene.trackManager.play(0, this.animName, false)
            this@IceSkatingScene.spineObject.useCulling = false
            this@IceSkatingScene.direction = 1
        }
    }

    override fun onSetState(v: ActorCommand) {
        this.spineObject.useCulling = true
        super.onSetState(v);
    }

    override fun onEnter() {
        // The jump path clears the tracks after super.onEnter, resets the skeleton to sport2, and
        // stands 80 x and 50 z beyond node 18. It starts lastochka at 220/30 ≈ 7.33 s and queues
        // nothing.
        if (this.pendingAction == "jump") {
            super.onEnter()
            this.trackManager.clearTracks()
            this.spineObject.skeleton.skin = "sport2"
            this.spineObject.skeleton.setToSetupPose()
            this.grandpa.setSkatesMode(true)
            val node18 = this.nodes.getNode(18).position
            actor.worldX = node18.data[0] + 80f
            actor.worldZ = node18.data[1] + 50f
            val e = this.trackManager.play(0, "skates/lastochka", false)
            this.spineObject.useCulling = false
            this.direction = 1
            checkNotNull(e).trackTime = 220 / 30f
            return
        }
        if (this.hasFlag(1)) {
            this.placeAtNode(18)
        } else {
            this.addHomeOutSpawn()
            this.enqueueCommand(MoveAction(3, MoveAction.MoveMode.MOVE))
            this.enqueueCommand(MoveAction(18, MoveAction.MoveMode.MOVE))
        }
        this.enqueueCommand(ActionAnim("skates/start"))
        super.onEnter()
    }

    override fun onExitCleanup() {
        if (this.finishing || this.elapsed > 180f) {
            this.enqueueCommand(ActionAnim("skates/finish"))
            this.enqueueCommand(MoveAction(2, MoveAction.MoveMode.MOVE))
            this.enqueueCommand(WaitDoorBehavior())
            this.enqueueCommand(homeInAction())
            this.enqueueCommand(FinishBehavior())
            return
        }
        // nextInt(2, 6) yields 2 to 5: skating, skating2, toe_loop or lastochka.
        this.enqueueCommand(ActionAnim(skateAnims[this.random.nextInt(2, 6)]))
    }
}
