/*
 * Wraps the CheckCardByLaser result parsed from the CheckDopa service reply.
 */
package th.co.torlario.thaiidpass.ui.login

data class CheckDopaResponse(val CheckCardByLaser: CheckCardByLaser)
