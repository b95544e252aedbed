/*
 * Token reply body: Gson fills Data from the matching JSON key.
 */
package th.co.torlario.thaiidpass.ui.login

data class ServiceBuilderTokenDopaResponse (
    val Data: List<DataToken>
)
