/*
 * Holds the card-check result fields as strings, with descriptions in Thai and English.
 */
package th.co.torlario.thaiidpass.ui.login

data class CheckCardByLaser(val Check_Pass: String,
                            val Code: String,
                            val DescriptionTH: String,
                            val DescriptionEN: String)
