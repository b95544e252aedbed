/*
 * Token reply mapped by Gson; property names must match JSON keys.
 */
package th.co.torlario.thaiidpass.ui.login

data class TokenResponse(
    val access_token: String,
    val token_type:String,
    val expires_in:Int,
    val refresh_token:String
)
