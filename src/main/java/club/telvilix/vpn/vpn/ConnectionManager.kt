/*
 * Runs a VPN connection's coroutines in one replaceable IO scope: a connect job, a watchdog that
 * polls engine liveness, and counted reconnects with backoff. prepareForStart resets state,
 * replaces the scope and launches the first connect, and scheduleReconnect later replaces that
 * job. The engineGuard flag lets one connect through at a time, and the disconnecting flag stops
 * the watchdog. After shutdown, prepareForStart must run before anything is launched again.
 */
package club.telvilix.vpn.vpn

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ConnectionManager(
    private val watchdogIntervalMs: Long,
    private val maxReconnect: Int,
) {

    private var scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var connectJob: Job? = null
    private var watchdogJob: Job? = null

    private val disconnecting = AtomicBoolean(false)
    private val engineGuard = AtomicBoolean(false)

    private val reconnectCount = AtomicInteger(0)

    fun scope(): CoroutineScope = scope

    fun isDisconnecting(): Boolean = disconnecting.get()
    fun reconnectAttempt(): Int = reconnectCount.get()

    /**
     * Only the first caller gets true until clearEngineGuard runs.
     */
    fun tryEnterConnect(): Boolean = engineGuard.compareAndSet(false, true)

    /**
     * Either a held guard or a still-active connect coroutine counts as in progress.
     */
    fun isConnectInProgress(): Boolean {
        val guard = engineGuard.get()
        val job = connectJob?.isActive == true
        return guard || job
    }

    fun clearEngineGuard() {
        engineGuard.set(false)
    }

    fun resetReconnects() {
        reconnectCount.set(0)
    }

    fun prepareForStart(connectBlock: suspend () -> Unit) {
        disconnecting.set(false)
        clearEngineGuard()
        resetReconnects()

        // Cancelling the old scope also stops any watchdog launched in it, and a cancelled scope
        // cannot run new work, so a fresh one is built.
        connectJob?.cancel()
        try {
            scope.cancel()
        } catch (_: Exception) {
        }
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        connectJob = scope.launch { connectBlock() }
    }

    fun relaunchConnect(connectBlock: suspend () -> Unit) {
        connectJob?.cancel()
        connectJob = scope.launch { connectBlock() }
    }

    fun startWatchdog(
        isRunning: () -> Boolean,
        isEngineAlive: () -> Boolean,
        intervalProvider: () -> Long = { watchdogIntervalMs },
        fastDeadConfirm: () -> Boolean = { false },
        onDead: suspend (confirmDead: () -> Boolean) -> Boolean,
    ) {
        // Starting again replaces the previous loop, so only one watchdog runs.
        watchdogJob?.cancel()

        watchdogJob = scope.launch {
            while (true) {
                val fastDeadMode = fastDeadConfirm()

                // The 1 ms floor keeps a zero or negative interval from spinning.
                if (fastDeadMode) delay(250) else delay(maxOf(intervalProvider(), 1L))

                if (isDisconnecting()) return@launch
                if (!isRunning()) return@launch

                if (!isEngineAlive()) {
                    if (fastDeadConfirm()) {
                        delay(300)

                        if (!isEngineAlive()) {
                            // onDead gets a re-check lambda, and returning false keeps the
                            // watchdog polling.
                            val handled = onDead { !isEngineAlive() }
                            if (handled) return@launch
                        }
                        // An engine that recovers within the 300 ms wait just resumes the loop.
                        continue
                    }

                    // Engine is considered dead only if it never comes back during all three re-checks
                    var allDead = true
                    for (i in 0 until 3) {
                        delay(maxOf(intervalProvider(), 1L))
                        if (isEngineAlive()) {
                            allDead = false
                        }
                    }

                    if (allDead) {
                        val handled = onDead { !isEngineAlive() }
                        if (handled) return@launch
                    }
                }
            }
        }
    }

    fun stopWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = null
    }

    fun scheduleReconnect(
        delayMs: Long,
        shouldProceed: () -> Boolean = { true },
        canOwnVpnSession: () -> Boolean,
        onCannotReconnect: () -> Unit,
        onExhausted: () -> Unit,
        onBeforeReconnect: () -> Unit,
        onStatus: (attempt: Int, delayMs: Long) -> Unit,
        connectBlock: suspend () -> Unit,
    ): Boolean {
        if (!shouldProceed()) return false
        if (!canOwnVpnSession()) {
            onCannotReconnect()
            return false
        }

        // Cleared first so the relaunched connect can take the guard.
        clearEngineGuard()
        val next = reconnectCount.incrementAndGet()
        // Only prepareForStart or resetReconnects resets the count, so with maxReconnect 3 the
        // fourth call reports exhaustion.
        if (next > maxReconnect) {
            onExhausted()
            return false
        }

        stopWatchdog()
        onBeforeReconnect()

        // Exponential backoff, doubling up to 16x and capped at 30 seconds
        val actualDelay = minOf(delayMs * (1L shl (next - 1).coerceAtMost(4)), 30_000L)
        onStatus(next, actualDelay)

        relaunchConnect {
            delay(actualDelay)
            // Checked again because conditions may change during the backoff.
            if (!shouldProceed()) return@relaunchConnect
            connectBlock()
        }
        return true
    }

    /**
     * Only the caller that flips the flag gets true, so duplicate disconnects are rejected.
     */
    fun beginDisconnect(): Boolean = disconnecting.compareAndSet(false, true)

    fun clearDisconnecting() {
        disconnecting.set(false)
    }

    /**
     * The scope is left cancelled, not replaced.
     */
    fun shutdown() {
        clearEngineGuard()
        stopWatchdog()
        connectJob?.cancel()
        connectJob = null
        try {
            scope.cancel()
        } catch (_: Exception) {
        }
    }

}
