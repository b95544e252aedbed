/*
 * Holds one OkHttp client and one Retrofit instance for the portal endpoint, with no interceptor
 * added. They are built once, on first use of the object, and every buildService call reuses them.
 */
package th.co.torlario.thaiidpass.ui.login

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ServiceBuilderDopa {
    private val client = OkHttpClient.Builder().build()
    private val retrofit = Retrofit.Builder()
        .baseUrl(Utils.getPortalEndpointURL())

        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun <T> buildService(service: Class<T>): T {
        return retrofit.create(service)
    }
}
