package app.timeline

/**
 * Told of each store the timeline opens, so the app's settings can manage it. The library's caller
 * hands one in; the timeline works without.
 */
fun interface SettingsListener {
    fun register(store: BlobStore)
}
