/*
 * Retrofit service with one POST to api/DOPA/CheckByLaser that sends a JSON object body and parses
 * the reply as CheckDopaResponse.
 */
package th.co.torlario.thaiidpass.ui.login

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface CheckDopa {
    @Headers("Content-Type:application/json")
    @POST("api/DOPA/CheckByLaser")
    fun call(@Body body: JsonObject): Call<CheckDopaResponse>
}
