/*
 * Holds an error code with its English and Thai descriptions.
 */
package th.co.torlario.thaiidpass.ui.login

data class ErrorDetails(
    val errorCode: String,
    val errorDesc_EN: String,
    val errorDesc_TH: String
)
