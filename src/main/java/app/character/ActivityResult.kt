package app.character

/**
 * A script's answer to a proposed activity: PASS leaves the decision to the next script in the
 * chain.
 */
enum class ActivityResult {
    PASS,
    /**
     * REJECT and ACCEPT both end the chain; handleActivity returns either one unchanged.
     */
    REJECT,
    ACCEPT
}
