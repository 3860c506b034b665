// Stand-in for the engine's script base (rs.lib.mp.script.Script): a unit of behaviour that the
// host starts and ticks every frame, which may run one sub-script at a time.
package rs.lib.mp.script

open class Script {
    interface Callback {
        fun onEvent(script: Script)
    }

    private var running = false
    private var callback: Callback? = null
    private var subScript: Script? = null

    fun start() {
        running = true
        doStart()
    }

    /**
     * Runs doTick, then ticks the running sub-script.
     */
    fun tick(ms: Long) {
        if (!running) return
        doTick(ms)
        subScript?.tick(ms)
    }

    /**
     * Ends the script once: onEnd, then the callback that runSubScript gave it.
     */
    fun finish() {
        if (!running) return
        running = false
        onEnd()
        val cb = callback
        callback = null
        cb?.onEvent(this)
    }

    /**
     * Ends the running sub-script without its callback and starts the new one.
     */
    fun runSubScript(script: Script, callback: Callback?) {
        subScript?.let {
            it.callback = null
            it.finish()
        }
        subScript = script
        script.callback = callback
        script.start()
    }

    protected open fun doStart() {}

    protected open fun doTick(elapsedMs: Long) {}

    protected open fun onEnd() {}
}
