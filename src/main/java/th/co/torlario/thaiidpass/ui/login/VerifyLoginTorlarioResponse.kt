/*
 * Login verification result mapped by Gson. Every property name, spelled as written here, must
 * match the server's JSON key.
 */
package th.co.torlario.thaiidpass.ui.login

data class VerifyLoginTorlarioResponse(
    val resultSatus: String ,
    val resultDesc_EN: String,
    val resultDesc_TH: String,
    val resultValue: String,
    val resultValue1: String,
    val resultValue2: String,
    val resultValueDesc_EN: String,
    val resultValueDesc_TH: String,
    val errorDetails : String
)
