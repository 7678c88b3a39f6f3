/*
 * Drives an animated sprite that walks in from an area edge, wanders, reacts to taps, turns at
 * closed edges and asks the host to remove it at open edges. onLoad creates the sound, hit
 * rectangle and both timers, so it must run before onStart, onPlayChange, onUnload or any tap. A
 * control-point listener, added by chooseName and removed by removeFromStage, checks position
 * against area bounds on each control point. Movement is built from scripts run on the sprite, and
 * the exitScript and turnScript fields keep edge checks and the exit timer from overlapping a
 * running vertical move or turn.
 */
package app.torteren

import app.audio.FloatProvider
import app.frame.FrameDelta
import geom.Vector2
import app.horse.HorseSprite
import app.horsescript.ExitScript
import app.horsescript.PressReactionScript
import app.horsescript.StepScript
import app.horsescript.TurnScript
import app.horsescript.VerticalMoveScript
import app.horsescript.WalkScript
import app.interaction.TimerFactory
import interaction.TapWatcher
import landscapecore.TorteRenBase
import scripting.Script
import scripting.ScriptSequence
import app.time.Timer
import app.util.MathUtil
import kotlin.random.Random
import rs.core.event.EventListener
import rs.lib.mp.pixi.Clip
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Stage
import util.DirectionUtil
import yo.lib.mp.gl.sound.HorseSound

class WalkingTorteRen(myHost: HorseHost, val area: HorseArea, type: Int, clipSet: Array<Clip>, landscapeId: String? = null, surfacePartName: String? = null) : TorteRenBase(landscapeId, surfacePartName) {
    private val host = myHost

    /**
     * Created in onLoad; any earlier use throws UninitializedPropertyAccessException. When it
     * ticks it calls walkOut.
     */
    private lateinit var exitTimer: Timer

    val sprite = HorseSprite(type, clipSet)

    // default name
    private var horseName = "Millie"

    private var tint = 0xffffff
    private var scale = 1f
    private lateinit var resetPressCountTimer: Timer
    /**
     * Taps counted inside a 5000-delay window that resetPressCountTimer restarts on every tap.
     */
    private var pressCount = 0
    private var savedWorldY = 0f
    /**
     * Non-null while a vertical move started by taps is in progress; onTurnEnd clears it when that
     * script finishes.
     */
    private var exitScript: VerticalMoveScript? = null
    private var turnScript: TurnScript? = null

    private var sound: HorseSound? = null
    private var updateCount = 0
    private val touchController = TapWatcher()

    init {
        setDistance(1000f)
        sprite.setName("horse")
    }

    private val touchListener: TapWatcher.Listener = object : TapWatcher.Listener {
        override fun onTap(e: RsMotionEvent) {
            e.consumed = true
            // For type 0 the two rolls are independent, so about 20% uncommon, 0.8 × 0.05 = 4%
            // rare and 76% common. Type 1 uses alternate sounds; other types pass null.
            val text = when (sprite.type()) {
                0 -> {
                    if (Random.nextFloat() < 0.2) MathUtil.randomItem(HorseSound.uncommonSounds())
                    else if (Random.nextFloat() < 0.05) MathUtil.randomItem(HorseSound.rareSounds())
                    else MathUtil.randomItem(HorseSound.commonSounds())
                }

                else -> if (sprite.type() == 1) MathUtil.randomItem(HorseSound.alternateSounds()) else null
            }
            sound?.play(text)

            // Restarting on each tap means the count only clears after a full quiet interval.
            resetPressCountTimer.reset()
            resetPressCountTimer.start()

            pressCount++
            if (pressCount > 2 || exitScript != null) {
                startExitWalk()
                return
            }
            if (pressCount == 1) {
                val profile = PressReactionScript(sprite)
                profile.setMode(3)
                profile.setDuration(8000)
                profile.onDone = { onExitDone(it) }
                sprite.runScript(profile)
            }
        }
    }

    /**
     * Cancels a previous turn so only one turn script is tracked; onResetDone clears the field
     * only if the turn finished.
     */
    private fun startTurn() {
        turnScript?.cancel()
        val script = TurnScript(sprite)
        script.onDone = { onResetDone(it) }
        sprite.runScript(script)
        turnScript = script
    }

    private fun updateVisuals() {
        checkExit()
        applyGroundTint()
    }

    private fun checkExit() {
        if (shouldExit()) {
            if (!isOnStage()) return
            walkOut()
        }
    }

    private val exitTimerListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            walkOut()
        }
    }

    private val resetTimerListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            pressCount = 0
        }
    }

    /**
     * Asks the shared stage for a color transform, tints it for the "ground" layer with the
     * current tint, then applies it to the sprite.
     */
    private fun applyGroundTint() {
        val colorTransform = Stage.shared().requestColorTransform()

        context.applyTint(colorTransform, viewport, "ground", tint)

        sprite.setColorTransform(colorTransform)
    }

    fun walkIn() {
        // A closed left side gives 1, both open sides give the opposite of a random side, and only
        // the left open gives 2.
        val entrance = if (!area.leftOpen) 1 else if (area.rightOpen) DirectionUtil.opposite(pickEntrySide()) else 2
        if (entrance == 0) {
            rs.core.severe("WalkingTorteRen.walkIn(), no entrance")
            return
        }
        val offset = Random.nextFloat() * 100
        sprite.setDirection(entrance)
        val stage = view.stage
        val startX: Float
        val endX: Float
        // Entrance 2 starts near the left edge and walks right. For example, screenScale 2, leftX
        // 100 and a stage-left local x of -10 give startX max(150, -60) = 150; with offset 40,
        // endX is 230.
        if (entrance == 2) {
            val p = Vector2(0f, 0f)
            stage.localToGlobal(p, p)
            container.globalToLocal(p, p)
            startX = Math.max((area.leftX - 25) * screenScale(), p.data[0] - 25 * screenScale())
            endX = startX + offset * screenScale()
        } else {
            val p = Vector2(stage.width, 0f)
            stage.localToGlobal(p, p)
            container.globalToLocal(p, p)
            // Entrance 1 mirrors this, starting at the smaller of the area's right bound and the
            // stage's right edge, then walking left.
            startX = Math.min((area.rightX + 25) * screenScale(), p.data[0] + 25 * screenScale())
            endX = startX - offset * screenScale()
        }
        sprite.screenX = startX
        sprite.isAnchored = false
        val script = ScriptSequence()
        val walkIn = WalkScript(sprite)
        walkIn.setTargetX(endX)
        script.append(walkIn)
        script.append(ExitScript(sprite))
        sprite.runScript(script)
        restartExitTimer()
    }

    /**
     * Side 1 targets half a sprite width plus 1 left of leftX. For example, sizeFactor 2 and leftX
     * 100 give 100 - 50 - 1 = 49, scaled by screenScale.
     */
    fun walkOut() {
        val side = pickEntrySide()
        if (side == 0) {
            rs.core.severe("WalkingTorteRen.walkOut(), no entrance")
            return
        }
        val script = ScriptSequence()
        val checkEarsScript = StepScript(sprite)
        checkEarsScript.steps = 4
        script.append(checkEarsScript)
        val walkOutScript = WalkScript(sprite)
        val x = if (side == 1) {
            area.leftX - sprite.sizeFactor * 50 / 2 - 1
        } else {
            area.rightX + sprite.sizeFactor * 50 / 2 + 1
        }
        walkOutScript.setTargetX(x * screenScale())
        script.append(walkOutScript)
        sprite.runScript(script)
    }

    override fun onUnload() {
        exitTimer.stop()
        removeFromStage()
    }

    /**
     * Timers and sound exist only after onLoad, so listener removal is guarded by isLoaded, while
     * the sprite is always disposed.
     */
    override fun onDispose() {
        updateCount++

        if (isLoaded) {
            touchController.detach()
            sound?.dispose()
            exitTimer.onTick.remove(exitTimerListener)
            resetPressCountTimer.onTick.remove(resetTimerListener)
        }
        sprite.dispose()
    }

    override fun onTick(delta: FrameDelta) {
        // Active or skipped frames run the full visual update; other frames re-tint only when the
        // color changed.
        if (delta.active || delta.skipped) {
            updateVisuals()
            return
        }
        if (delta.colorChanged) {
            applyGroundTint()
        }
    }

    override fun onPlayChange(z: Boolean) {
        sprite.setPlay(z)
        sound?.setPlay(z)
        if (!z) {
            exitTimer.stop()
            return
        }
        // Resuming re-arms the timer with a fresh random delay, but not while a tap-started
        // vertical move is pending.
        if (isOnStage() && exitScript == null) {
            restartExitTimer()
        }
    }

    override fun onLoad() {
        val sound = HorseSound(soundManager, sprite.type())
        sound.setPanProvider(object : FloatProvider {
            override fun run(): Float {
                val x = sprite.screenX
                val width = viewport.width
                // Maps the sprite's x across the viewport to pan from -1 to 1. For example, x =
                // width / 2 gives 0.
                return (x / width * 2 - 1)
            }
        })
        this.sound = sound
        sprite.setScale(scale * screenScale())
        sprite.sizeFactor = screenScale()
        val sizeFactor = sprite.sizeFactor
        val w = sizeFactor * 50
        val h = sizeFactor * 50
        // A 50 × 50 box scaled by sizeFactor and centred on the sprite's origin.
        sprite.setHitRect(Rectangle(-w / 2, -h / 2, w, h))
        // The initial delay is replaced by restartExitTimer before every start.
        exitTimer = Timer(1000, 1)
        exitTimer.onTick.add(exitTimerListener)
        resetPressCountTimer = Timer(5000, 1)
        resetPressCountTimer.onTick.add(resetTimerListener)
        touchController.attach(sprite, touchListener)
        sprite.setInteractive(true)
    }

    fun playExitScript() {
        val exitScript = ExitScript(sprite)
        sprite.runScript(exitScript)
    }

    private fun isOnStage(): Boolean {
        return sprite.parent != null
    }

    private fun shouldExit(): Boolean {
        return false
    }

    private fun requestExit() {
        host.onExitRequested(this)
    }


    /**
     * Only a finished move clears exitScript and pressCount, replays the exit animation and
     * re-arms the exit timer; a cancelled one leaves the state as it is.
     */
    private fun onTurnEnd(d: Script) {
        if (!d.isFinished) return
        exitScript = null
        pressCount = 0
        playExitScript()
        restartExitTimer()
    }

    private fun startExitWalk() {
        exitScript?.let {
            it.resume()
            return
        }

        // Target Y is the current world Y. The exit timer stops so walkOut cannot fire during the
        // move.
        val script = VerticalMoveScript(sprite)
        script.setSpeedLevel(3)
        savedWorldY = sprite.getWorldY()
        script.setTargetY(sprite.getWorldY())
        script.onDone = { onTurnEnd(it) }
        sprite.runScript(script)
        exitTimer.stop()
        exitScript = script
    }

    private fun onExitDone(d: Script) {
        if (!d.isFinished) return
        playExitScript()
    }

    private fun onResetDone(d: Script) {
        if (!d.isFinished) return
        turnScript = null
        playExitScript()
    }


    /**
     * Returns 1 or 2, each with probability 0.5.
     */
    private fun pickEntrySide(): Int {
        return if (Random.nextFloat() < 0.5) 1 else 2
    }

    fun placeRandomly() {
        // Direction 1 walks left, so the sprite goes in the right half, and direction 2 goes in
        // the left half. For example, leftX 0 and rightX 200 give a range of [100, 200] or [0,
        // 100].
        val side = if (Random.nextFloat() < 0.5f) 1 else 0
        sprite.setDirection(if (side != 0) 1 else 2)
        sprite.isAnchored = true
        val x = if (side != 0) {
            val leftX = area.leftX
            val rightX = area.rightX
            MathUtil.random(leftX + (rightX - leftX) / 2, rightX)
        } else {
            val leftX = area.leftX
            val rightX = area.rightX
            MathUtil.random(leftX, leftX + (rightX - leftX) / 2)
        }
        sprite.setWorldX(x * screenScale())
    }

    /**
     * The listener is removed before the sprite leaves its container. A sprite that is already
     * disposed throws at this point instead of being removed.
     */
    private fun removeFromStage() {
        if (!isOnStage()) return
        sprite.onControlPoint.remove(controlPointListener)
        if (sprite.isDisposed) {
            throw RuntimeException("Horse is already disposed")
        }
        container.removeChild(sprite)
    }

    private fun restartExitTimer() {
        // The random value is treated as minutes. For example, 12 gives 720 seconds and a delay of
        // 720000.
        val seconds = MathUtil.randomBetween(10, 15) * 60f
        exitTimer.setDelay((seconds * 1000).toLong())
        exitTimer.reset()
        exitTimer.start()
    }
    /**
     * Edge checks pause while a vertical move or turn runs. An open side requests exit once the
     * centre passes the bound by half a width, while a closed side turns once the far edge
     * (screenX ± full width) crosses it. For example, with sizeFactor 1, scale 1 and leftX 100, a
     * left-facing sprite turns when screenX < 150.
     */
    private val controlPointListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (exitScript != null) return
            if (turnScript != null) return
            val s = sprite.sizeFactor * 50
            if (sprite.getDirection() == 1) {
                if (area.leftOpen) {
                    if (sprite.screenX <= (area.leftX - sprite.sizeFactor * 50 / 2) * screenScale()) {
                        requestExit()
                    }
                } else if (sprite.screenX - s < area.leftX * screenScale()) {
                    startTurn()
                }
            } else if (area.rightOpen) {
                if (sprite.screenX >= (area.rightX + sprite.sizeFactor * 50 / 2) * screenScale()) {
                    requestExit()
                }
            } else if (sprite.screenX + s > area.rightX * screenScale()) {
                startTurn()
            }
        }
    }


    /**
     * chooseName must run first, since it binds the timer factory and the control-point listener
     * used by later movement.
     */
    override fun onStart() {
        chooseName()
        sprite.setPlay(isPlaying())
        sound?.setPlay(isPlaying())
        sound?.start()
        restartExitTimer()
    }

    fun setTint(tint: Int) {
        this.tint = tint
    }

    fun setScale(scale: Float) {
        this.scale = scale
    }

    fun setHorseName(name: String) {
        horseName = name
    }

    /**
     * Returns early when already on stage, so the listener and binding are not added twice.
     * Otherwise it resets the name and tint, overriding setHorseName and setTint, and gives type 0
     * a different name and tint when the conditions are enabled.
     */
    private fun chooseName() {
        if (isOnStage()) return
        horseName = "Millie"
        val horseTintColor = 0xffffff

        var tintValue = horseTintColor
        if (sprite.type() == 0) {
            if (context.info.conditions.isEnabled()) {
                horseName = "Billy"
                tintValue = 0xBF9260
            }
        }
        tint = tintValue
        newTimerFactory().bind(sprite)
        sprite.onControlPoint.add(controlPointListener)
        applyGroundTint()
    }

    private fun newTimerFactory(): TimerFactory {
        return TimerFactory(container)
    }
}
