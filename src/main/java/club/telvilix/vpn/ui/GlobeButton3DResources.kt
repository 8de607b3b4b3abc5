/*
 * Holds release and resume callbacks under increasing ids from 1; release and resume run them in
 * registration order.
 */
package club.telvilix.vpn.ui

object GlobeButton3DResources {
    private data class Registration(val onRelease: () -> Unit, val onResume: () -> Unit)
    private var nextRegistrationId = 1
    private val registrations = linkedMapOf<Int, Registration>()

    @Synchronized fun register(onRelease: () -> Unit, onResume: () -> Unit): Int {
        val id = nextRegistrationId++; registrations[id] = Registration(onRelease, onResume); return id
    }
    @Synchronized fun unregister(registrationId: Int) { registrations.remove(registrationId) }
    /**
     * Iterates a copy so a callback may unregister itself, and afterwards drops all cached overlay
     * frames too.
     */
    @Synchronized fun release() { registrations.values.toList().forEach { it.onRelease() }; GlobeOverlayFrameCache.clear() }
    @Synchronized fun resume() { registrations.values.toList().forEach { it.onResume() } }
}
