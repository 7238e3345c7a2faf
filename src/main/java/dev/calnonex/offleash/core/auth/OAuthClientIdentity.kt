package dev.calnonex.offleash.core.auth

/**
 * The OAuth client a flow runs against: an id+secret pair plus its [kind].
 */
data class OAuthClientIdentity(
    val clientId: String,
    val clientSecret: String,
    val kind: OAuthClientKind,
) {
    companion object {
        /**
         * Resolves the three delivered fields. Whitespace-only is blank. All
         * blank is [OAuthClientResolution.Absent]; any partial pair is
         * [OAuthClientResolution.Malformed]; a pair arriving with no kind, or
         * with an unrecognized kind, is malformed too.
         */
        fun resolve(
            clientId: String?,
            clientSecret: String?,
            kindLabel: String?,
        ): OAuthClientResolution {
            val id = clientId?.trim().orEmpty()
            val secret = clientSecret?.trim().orEmpty()
            val label = kindLabel?.trim().orEmpty()
            return when {
                id.isEmpty() && secret.isEmpty() && label.isEmpty() -> OAuthClientResolution.Absent
                id.isEmpty() && secret.isEmpty() ->
                    OAuthClientResolution.Malformed("a client class arrived with no client pair")
                id.isEmpty() ->
                    OAuthClientResolution.Malformed("a client secret arrived with no client id")
                secret.isEmpty() ->
                    OAuthClientResolution.Malformed("a client id arrived with no client secret")
                label.isEmpty() ->
                    OAuthClientResolution.Malformed("a client pair arrived with no client class")
                label == OAuthClientKind.OWNER.label -> OAuthClientResolution.Configured(
                    OAuthClientIdentity(id, secret, OAuthClientKind.OWNER),
                )
                label == OAuthClientKind.SHARED.label -> OAuthClientResolution.Configured(
                    OAuthClientIdentity(id, secret, OAuthClientKind.SHARED),
                )
                else -> OAuthClientResolution.Malformed("an unknown client class arrived")
            }
        }
    }
}
