package app.scene

import app.action.RunScriptAction
import app.character.ActorScript
import app.ixritix.IxriTix

/**
 * Сценарий для пары скриптов A и B. [prepareScripts] связывает скрипты друг с другом и передаёт
 * их AI методам [thinkingA] и [thinkingB] дочернего класса, [start] забирает этот AI обратно.
 */
abstract class ScriptPairScenario {
  private var started = false
  private var startMode = ScriptStartMode.BOTH
  lateinit var scriptA: ActorScript
  lateinit var scriptB: ActorScript
  private var actorA: IxriTix? = null
  private var actorB: IxriTix? = null

  enum class ScriptStartMode {
    BOTH, A, B, NONE
  }

  /**
   * Собирает пару по актёрам. Скрипты берутся из текущих скриптов актёров в [prepareScripts].
   */
  constructor(actorA: IxriTix, actorB: IxriTix) {
    this.actorA = actorA
    this.actorB = actorB
  }

  /**
   * Собирает пару по уже готовым скриптам.
   *
   * @param startNow указывает, чьи очереди команд запускаются в [prepareScripts]
   */
  constructor(scriptA: ActorScript, scriptB: ActorScript, startNow: ScriptStartMode) {
    this.scriptA = scriptA
    this.scriptB = scriptB
    this.startMode = startNow
  }

  /**
   * Вызывается из [start] перед тем, как скрипты освобождаются от сценария. Вызывается один раз.
   */
  protected open fun onStart() {}

  /**
   * Вызывается в [prepareScripts] после связывания [scriptA] и [scriptB], до передачи их AI
   * сценарию.
   */
  protected open fun onAfterStart() {}

  abstract fun thinkingA(a: ActorScript)
  abstract fun thinkingB(b: ActorScript)

  /**
   * Подключает скрипты и заставляет направить внимание обоих на контролируемые коллбеки, после
   * чего запускает действие.
   */
  fun prepareScripts() {
    // Scripts are taken from the actors only when both actors are set, which happens only with the
    // actor constructor. The script constructor has already filled scriptA and scriptB. The cast
    // throws if an actor's running script is not a ActorScript.
    actorA?.let { a ->
      actorB?.let { b ->
        scriptA = runningScript(a)
        scriptB = runningScript(b)
      }
    }
    // Clearing first leaves each script with its partner as its only listener.
    scriptA.listeners.clear()
    scriptB.listeners.clear()
    scriptA.listeners.add(scriptB)
    scriptB.listeners.add(scriptA)

    onAfterStart()

    scriptA.injectAI(::thinkingA)
    scriptB.injectAI(::thinkingB)

    // По сигналу любого из скриптов вызывается [start], если он ещё не был вызван
    scriptA.onFinishSignal.add { if (!started) start() }
    // Both scripts can signal, but the started check lets only the first signal call start, which
    // would throw on a second call.
    scriptB.onFinishSignal.add { if (!started) start() }

    // NONE leaves both queues untouched. BOTH cancels both current commands before starting either
    // queue.
    when (startMode) {
      ScriptStartMode.NONE -> return
      ScriptStartMode.A -> {
        scriptA.commandQueue.cancelCurrent()
        scriptA.commandQueue.ensureStarted()
      }
      ScriptStartMode.B -> {
        scriptB.commandQueue.cancelCurrent()
        scriptB.commandQueue.ensureStarted()
      }
      else -> {
        scriptA.commandQueue.cancelCurrent()
        scriptB.commandQueue.cancelCurrent()
        scriptA.commandQueue.ensureStarted()
        scriptB.commandQueue.ensureStarted()
      }
    }
  }

  /**
   * The script [actor] runs now: its own script or, while that one runs a sub-script, the innermost
   * sub-script (a walk to the meeting point runs the scene's go script as its sub-script).
   */
  private fun runningScript(actor: IxriTix): ActorScript {
    var script = actor.script as ActorScript
    while (true) {
      val command = script.commandQueue.currentCommand as? RunScriptAction ?: return script
      script = command.runningScript() as? ActorScript ?: return script
    }
  }

  /** True once [start] has handed the scripts back. */
  fun isFinished() = started

  /** Ends the scenario early: the scripts get their own AI back. */
  fun cancel() {
    if (!started) start()
  }

  /** Забирает у скриптов AI сценария и отвязывает их друг от друга. Вызывается один раз. */
  fun start() {
    // A second call throws IllegalStateException.
    check(!started)
    started = true
    onStart()
    // The scripts are unlinked even when both have already extracted the AI themselves. Queue
    // cleanup happens only when extractAiIfMatch reports the scenario's thinkingA. Otherwise the
    // script is left as it is.
    scriptA.listeners.remove(scriptB)
    scriptB.listeners.remove(scriptA)
    if (scriptA.tryExtractAI(::thinkingA)) {
      scriptA.commandQueue.cancelCurrent()
      // Only a script that is still running gets its queue restarted.
      if (scriptA.isRunning)
        scriptA.commandQueue.ensureStarted()
    }
    if (scriptB.tryExtractAI(::thinkingB)) {
      scriptB.commandQueue.cancelCurrent()
      if (scriptB.isRunning)
        scriptB.commandQueue.ensureStarted()
    }
  }
}
