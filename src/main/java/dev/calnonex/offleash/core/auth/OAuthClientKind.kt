package dev.calnonex.offleash.core.auth

/** Which OAuth client a build carries; [label] is how it is delivered and sealed. */
enum class OAuthClientKind(val label: String) {
    OWNER("owner"),
    SHARED("shared"),
    ANDROID("android"),
}

/** What [OAuthClientIdentity.resolve] made of the delivered client fields. */
sealed interface OAuthClientResolution {
    /** No client was delivered. */
    data object Absent : OAuthClientResolution

    data class Malformed(val reason: String) : OAuthClientResolution

    data class Configured(val identity: OAuthClientIdentity) : OAuthClientResolution
}

/** What [ClientChangeGate.decide] does with the stored tokens. */
enum class ClientGateDecision { CARRY, CLEAN_RESIGN, CLEAR_UNCONFIGURED }
