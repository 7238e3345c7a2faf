package dev.calnonex.offleash.core.auth

/**
 * Compares the client label the token store was sealed with to the OAuth client kind this
 * build carries. A mismatch means the tokens get cleaned and re-signed; a match carries them.
 * A build without a configured client clears them.
 */
object ClientChangeGate {
    fun decide(sealedClientLabel: String?, buildKind: OAuthClientKind?): ClientGateDecision {
        if (buildKind == null) return ClientGateDecision.CLEAR_UNCONFIGURED
        val sealedKind = when (sealedClientLabel) {
            OAuthClientKind.OWNER.label -> OAuthClientKind.OWNER
            OAuthClientKind.ANDROID.label -> OAuthClientKind.ANDROID
            // Any other (or missing) label is treated as SHARED.
            else -> OAuthClientKind.SHARED
        }
        return if (sealedKind == buildKind) ClientGateDecision.CARRY else ClientGateDecision.CLEAN_RESIGN
    }
}
