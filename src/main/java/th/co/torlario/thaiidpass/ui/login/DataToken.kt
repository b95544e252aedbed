/*
 * Holds string fields for a status code with Thai and English texts, the request user and system,
 * and access and refresh tokens.
 */
package th.co.torlario.thaiidpass.ui.login

data class DataToken(val Code_Status: String,
                     val Code_DesTH: String,
                     val Code_DesEN: String,
                     val Request_User: String,
                     val Request_System: String,
                     val TokenID_Access: String,
                     val Token_Refresh: String)
