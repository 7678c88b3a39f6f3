/*
 * Runs one tractor drive along the road. beforeStart chooses the rider and cargo and places the
 * tractor off one viewport edge. It then queues a go command past the far edge followed by
 * GoneBehavior, starts movement and a silent engine loop, and posts a sticky beware_road event.
 * onPreStart builds a cistern or cart trailer for cargo types 1 and 2, which joins the drive only
 * after loading. onFrame updates lights from daylight, keeps the trailer behind the tractor and
 * plays pig sounds. onStopped hides the tractor and removes the trailer, sound and event.
 */
package village.tractor

import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.GoCommand
import app.action.GoneBehavior
import app.action.MoveAction
import app.color.ColorTransform
import events.EventQueue
import geom.Vector2
import spots.PoseType
import app.sound.Sound
import app.ixritix.AnimParams
import app.ixritix.IxriTix
import util.DirectionUtil
import kotlin.random.Random
import app.character.ActorScript
import app.character.ClimateWatcher

class TractorDriveScript(private val tractor: Tractor) : ActorScript("tractor", tractor) {
    private val roadLayout = navigation.getLayout(PoseType.SpotType.ROAD)

    // z coordinate of the drive line, 50 less than the road spot's
    private val roadZ = roadLayout.z - 50f

    /**
     * Assigned in beforeStart and used by onFrame and onStopped.
     */
    private lateinit var engineSound: Sound

    /**
     * The elapsed time after which the next pig sound may play. Starting at 0, the first sound
     * plays once elapsed passes 0.
     */
    private var nextPigSoundTime = 0f

    // type of cargo attached
    private var cargoType: Int = -1

    // cistern skin; picked at random on start while empty
    private var cisternName = ""

    /**
     * Set by attachCistern or attachCart once the trailer loads. While it is null, nothing follows
     * the tractor.
     */
    private var trailer: IxriTix? = null

    init {
        movementController.speedScale = 4.0f
        // The drive uses only the route nodes selected by the context's road node ids.
        nodes = gameContext.routes().select(gameContext.roadNodeIds)
    }

    override fun onSetState(v: ActorCommand) {
        super.onSetState(v)
        // Each state change plays the lights animation, animationNames[1], on track 1.
        trackManager.playOnTrack(1, AnimParams(Tractor.animationNames[1]))
    }

    override fun onStopped() {
        // Leaves the tractor hidden and settled until the next drive.
        tractor.started = false
        tractor.isVisible = false
        tractor.settled = true
        trailer?.dispose()
        engineSound.stop()
        scriptQueue.remove("beware_road")
    }


    /**
     * Only cargo 1 needs setup. The cistern name is chosen once and kept while it is non-empty.
     * For example, direction 2 outside the west region picks one of three names uniformly.
     */
    private fun startCargo(type: Int) {
        if (type == 1) {
            // direction 1 and the western region only use the third cistern
            val region = villageLandscape.climateWatcher.region
            if (cisternName == "") {
                cisternName = if (direction == 1 || region == ClimateWatcher.Region.WEST) {
                    listOf("Cistern_3")
                } else {
                    listOf("Cistern_1", "Cistern_2", "Cistern_3")
                }.random(Random)
            }
        }
    }

    override fun beforeStart() {
        tractor.animationName = "default_big_dirt"
        tractor.humanSkin = "man/blue"
        tractor.turnSpeed = 1f
        // In about one drive in ten, a pig rides and the tractor turns at half speed.
        if (Random.nextFloat() < 0.1f) {
            tractor.humanSkin = "man/pig" // Chance for a pig to sit in seat!
            tractor.turnSpeed = 0.5f
        }

        stopMovement()

        // A type already set by setCargoType is kept. Otherwise this draws 0, 1 or 2.
        if (cargoType == -1) {
            cargoType = random.nextInt(3)
        }
        startCargo(cargoType)

        // The tractor starts just off the viewport edge opposite its travel direction, on the
        // drive line.
        tractor.setWorldX(actor.getXOffViewport(DirectionUtil.opposite(direction), roadZ))

        // Darkness moves the start 400 further back, and a missing flag 1 adds another 1000. Dark
        // with no flag puts it 1400 beyond the edge.
        if (landscapeView.getDaylight().state.isDark()) {
            tractor.setWorldX(tractor.getWorldX() - DirectionUtil.sign(direction) * 400f)
        }

        if (!hasFlag(1)) {
            tractor.setWorldX(tractor.getWorldX() - DirectionUtil.sign(direction) * 1000f)
        }

        tractor.setWorldZ(roadZ)

        // The target lies 1000 past the far viewport edge.
        val targetX = actor.getXOffViewport(direction, roadZ) + DirectionUtil.sign(direction) * 1000f
        enqueueCommand(GoCommand(Vector2(targetX, roadZ)))
        enqueueCommand(GoneBehavior())
        // The start velocity is walkRange times the direction sign, so Tractor's 600 becomes 600
        // or -600.
        val dx = actor.walkRange * DirectionUtil.sign(direction)
        val targetPeriod = movementController.acceleration

        movementController.start(
            Vector2(dx, 0f),
            targetPeriod
        )
        // The loop starts silent and is passed to applyPanAndVolume on every frame.
        engineSound = stateInfo.playSound("village_tractor_loop.ogg", true)
        engineSound.volume = 0f

        // Turn off lights
        for (slot in Tractor.lightSlots) {
            spineObject.setSlotColorTransform(slot, ColorTransform.fromAlpha(0f), true)
        }
        // Posted at start and cancelled in onStopped, so it lasts exactly one drive.
        scriptQueue.post(
            EventQueue.Event("beware_road", this, isSticky = true)
        )
    }

    /**
     * This has an effect only before beforeStart, which keeps any value other than -1.
     */
    fun setCargoType(type: Int) {
        cargoType = type
    }

    override fun onFrame(time: Long) {
        // Until the tractor loads, the whole frame is skipped, including trailer following and
        // sounds.
        if (!actor.isLoaded) {
            return
        }

        // Update light settings while moving
        if (commandQueue.currentCommand is MoveAction) {
            tractor.isLightsOn = landscapeView.getDaylight().state.isDark()
            tractor.updateLights()

            val lightColor = if (tractor.isLightsOn) ColorTransform.fromAlpha(0.75f) else ColorTransform.fromAlpha(0f)
            for (slot in Tractor.lightSlots) {
                spineObject.setSlotColorTransform(slot, lightColor, true)
            }
        }

        val t = trailer
        if (t != null) {
            // keep attached to tractor
            val s = DirectionUtil.sign(tractor.getDirection())
            t.setDirection(tractor.getDirection())
            t.setWorldX(tractor.getWorldX() - s * 130f)
            t.setWorldY(tractor.getWorldY())
            t.setWorldZ(tractor.getWorldZ() + 1f)
        }

        stateInfo.applyPanAndVolume(engineSound)
        // Check if pig
        if (tractor.humanSkin == "man/pig" && elapsed > nextPigSoundTime) {
            // Picks pig1 to pig5. The next sound is scheduled 2 to 7 after elapsed, because
            // nextInt excludes its upper bound.
            val sound: Int = Random.nextInt(5) + 1
            stateInfo.playSound(
                "pig" + sound + ".ogg",
                volume = 1f
            )
            nextPigSoundTime = elapsed + Random.nextInt(2, 8)
        }
    }

    override fun onExitCleanup() {
        enqueueCommand(FinishBehavior())
    }

    override fun onPreStart() {
        super.onPreStart()
        // Trailers reuse the tractor skeleton name and scale but have their own atlas. They are
        // attached only after whenLoaded fires.
        if (cargoType == 1) {
            val trailer = IxriTix(landscapeView)
            trailer.skeletonName = "tractor"
            trailer.atlasName = "cistern"
            trailer.atlasPages = arrayOf("cistern.skel")
            trailer.animationOverride = "move"
            trailer.setScale(tractor.getScale())
            trailer.whenLoaded { attachCistern(this, trailer, it) }
        } else if (cargoType == 2) {
            val trailer = IxriTix(landscapeView)
            trailer.skeletonName = "tractor"
            trailer.atlasName = "cart"
            trailer.atlasPages = arrayOf("cart.skel")
            trailer.animationOverride = "move"
            trailer.setScale(tractor.getScale())
            trailer.whenLoaded { attachCart(this, trailer, it) }
        }

    }

    companion object {
        /**
         * Registers the trailer and applies the cistern skin chosen by startCargo. It loops move,
         * adds the trailer to the container and publishes it for onFrame.
         */
        private fun attachCistern(script: TractorDriveScript, trailer: IxriTix, unused: IxriTix) {
            script.gameContext.addActor(trailer)
            trailer.spineObject.skeleton.setSkin(script.cisternName)
            trailer.spineObject.setAnimation(0, "move", true, false)
            script.container.addChild(trailer)
            script.trailer = trailer
        }

        /**
         * Works like attachCistern, but the cart keeps its default skin.
         */
        private fun attachCart(script: TractorDriveScript, trailer: IxriTix, unused: IxriTix) {
            script.gameContext.addActor(trailer)
            trailer.spineObject.setAnimation(0, "move", true, false)
            script.container.addChild(trailer)
            script.trailer = trailer
        }
    }

}
