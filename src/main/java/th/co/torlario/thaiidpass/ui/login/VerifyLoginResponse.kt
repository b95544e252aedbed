/*
 * Holds one login-verification result as immutable values, with English and Thai text and error
 * details.
 */
package th.co.torlario.thaiidpass.ui.login

data class VerifyLoginResponse(
    val resultSatus: String,
    val resultDesc_EN: String,
    val resultDesc_TH : String,
    val resultValue: String,
    val resultValue1: String,
    val resultValue2: String,
    val resultValueDesc_EN: String,
    val resultValueDesc_TH: String,
    val errorDetails : Array<ErrorDetails>
)
