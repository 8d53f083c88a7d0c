/*
 * Cleanup settings, defaulting to gentle cleanup at zoom 1.0 with forceOpen off.
 */
package app.zenveto.core.fit

data class CleanupOptions(
    val assistance: Assistance = Assistance.GentleCleanup,
    val zoom: Double = 1.0,
    val forceOpen: Boolean = false,
)
