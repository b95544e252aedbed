/*
 * Carries one response's status text, paired _EN and _TH description fields, three result values
 * and an ErrorDetails array, with no logic of its own.
 */
package th.co.torlario.thaiidpass.ui.login

data class SaveDipChipResponse(
    val resultSatus: String,
    val resultDesc_EN: String,
    val resultDesc_TH: String,
    val resultValue: String,
    val resultValue1: String,
    val resultValue2: String,
    val resultValueDesc_EN: String,
    val resultValueDesc_TH: String,
    val errorDetails: Array<ErrorDetails>
)
