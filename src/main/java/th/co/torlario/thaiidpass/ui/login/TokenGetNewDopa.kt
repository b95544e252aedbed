/*
 * Retrofit interface that POSTs a JSON object to api/OAuth/Token_GetNew and parses the reply as
 * ServiceBuilderTokenDopaResponse.
 */
package th.co.torlario.thaiidpass.ui.login

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface TokenGetNewDopa {
    @Headers("Content-Type:application/json")
    @POST("api/OAuth/Token_GetNew")
    fun call(
    @Body loginDetail: JsonObject): Call<ServiceBuilderTokenDopaResponse>
}
