// Plain stand-in for Google sign-in: device code, token grants (device code after one
// authorization_pending, authorization code, refresh), revoke, userinfo and the account switcher.
// It only keeps the tokens it issued; the account is the catalogue's.
package dev.calnonex.offleash.stubs

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class SignIn(private val server: StubServer) {
    private val account get() = server.catalogue.account
    private val counter = AtomicInteger()
    private val devicePolls = ConcurrentHashMap<String, Int>()
    private val usedCodes = ConcurrentHashMap.newKeySet<String>()
    private val accessTokens = ConcurrentHashMap.newKeySet<String>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()

    /** "oauth" for a bearer token this stand-in issued, "cookie" for a SAPISIDHASH cookie session,
     * "invalid" for any other Authorization, null for none. */
    fun authOf(call: Call): String? {
        val auth = call.header("Authorization") ?: return null
        val cookie = call.header("Cookie").orEmpty()
        return when {
            call.bearer() in accessTokens -> "oauth"
            // Any SAPISIDHASH value passes once the cookie holds SAPISID or 3PAPISID, whereas
            // Google checks the hash against the cookie, the time and the origin.
            auth.startsWith("SAPISIDHASH ") && ("SAPISID=" in cookie || "3PAPISID=" in cookie) -> "cookie"
            else -> "invalid"
        }
    }

    fun handle(path: String, call: Call): Reply = when (path) {
        "/device/code" -> deviceCode(call)
        "/token" -> token(call)
        "/revoke" -> if (call.form["token"].orEmpty().let { accessTokens.remove(it) or refreshTokens.remove(it) }) {
            Reply.json(j())
        } else oauthError(400, "invalid_token")
        "/v1/userinfo" -> if (authOf(call) == "oauth") {
            Reply.json(j("sub" to "100000000000000000001", "name" to account.name, "email" to account.email,
                "email_verified" to true, "picture" to "${server.origin}/img/account.png?s=96"))
        } else oauthError(401, "invalid_token")
        // The switcher answers cookie sessions only, behind the XSSI guard line.
        else -> if (authOf(call) == "cookie") Reply.json(200, accountMenu(), ")]}'\n") else oauthError(401, "unauthorized")
    }

    private fun deviceCode(call: Call): Reply {
        if (call.form["client_id"].isNullOrBlank()) return oauthError(401, "invalid_client")
        val n = counter.incrementAndGet()
        val code = "stub-device-$n"
        devicePolls[code] = 0
        return Reply.json(j("device_code" to code, "user_code" to "OFFL-%04d".format(n),
            "verification_url" to "${server.origin}/device", "interval" to 1, "expires_in" to 1800))
    }

    /**
     * An authorization code is any non-blank string, usable once, and code_verifier only has to be
     * present, whereas Google also checks it against the challenge sent at sign-in.
     */
    private fun token(call: Call): Reply {
        val f = call.form
        return when (f["grant_type"]) {
            "urn:ietf:params:oauth:grant-type:device_code" -> {
                val code = f["device_code"].orEmpty()
                val polls = devicePolls[code] ?: return oauthError(400, "invalid_grant")
                devicePolls[code] = polls + 1
                // The person approves the code between the first poll and the second.
                if (polls == 0) oauthError(428, "authorization_pending") else { devicePolls.remove(code); grant(true) }
            }
            "authorization_code" -> if (!f["code"].isNullOrBlank() && !f["code_verifier"].isNullOrBlank() &&
                usedCodes.add(f["code"]!!)) grant(true) else oauthError(400, "invalid_grant")
            "refresh_token" -> if (f["refresh_token"] in refreshTokens) grant(false) else oauthError(400, "invalid_grant")
            else -> oauthError(400, "unsupported_grant_type")
        }
    }

    private fun grant(withRefresh: Boolean): Reply {
        val n = counter.incrementAndGet()
        // Access tokens here never lapse, though the reply states expires_in of 3599 seconds,
        // unlike Google's, which stop working after that time.
        val access = "ya29.stub-access-$n".also { accessTokens += it }
        val refresh = if (withRefresh) "1//stub-refresh-$n".also { refreshTokens += it } else null
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val claims = j("sub" to "100000000000000000001", "email" to account.email, "name" to account.name).toString()
        // The ID token is unsigned, with alg none and an empty signature part, unlike Google's
        // signed JWTs.
        val idToken = listOf("""{"alg":"none"}""", claims, "").joinToString(".") { b64.encodeToString(it.toByteArray()) }
        return Reply.json(j("access_token" to access, "expires_in" to 3599, "refresh_token" to refresh,
            "scope" to "https://www.googleapis.com/auth/youtube openid profile email", "token_type" to "Bearer",
            "id_token" to idToken))
    }

    private fun oauthError(status: Int, code: String) = Reply.json(status, j("error" to code, "error_description" to code))

    /** The account and its brand channel, as the account switcher and account_menu list them. */
    fun accountMenu() = j("data" to at("actions", listOf(at("getMultiPageMenuAction.menu.multiPageMenuRenderer.sections",
        listOf(j("accountSectionListRenderer" to j(
            "header" to at("googleAccountHeaderRenderer", j("name" to text(account.name), "email" to text(account.email))),
            "contents" to listOf(at("accountItemSectionRenderer.contents", listOf(
                accountItem(account.name, null, 0, true), accountItem(account.brand, account.brandPageId, 0, false),
            ))),
        )))))))

    private fun accountItem(name: String, pageId: String?, authUser: Int, selected: Boolean) = at("accountItem", j(
        "accountName" to text(name), "isSelected" to selected,
        "accountPhoto" to j("thumbnails" to listOf(j("url" to "${server.origin}/img/${name.hashCode()}.png?s=88", "width" to 88))),
        "serviceEndpoint" to at("selectActiveIdentityEndpoint.supportedTokens", listOfNotNull(
            pageId?.let { at("pageIdToken.pageId", it) },
            at("accountSigninToken.signinUrl", "/signin?action_handle_signin=true&authuser=$authUser"),
        )),
    ))

    companion object {
        val PATHS = setOf("/device/code", "/token", "/revoke", "/v1/userinfo", "/getAccountSwitcherEndpoint")
        fun text(s: String) = j("simpleText" to s)
    }
}
