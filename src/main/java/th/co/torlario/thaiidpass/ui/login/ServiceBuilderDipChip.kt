/*
 * Creates a Retrofit implementation of any given API interface. Every request goes through
 * AuthInterceptor with the supplied token, and the base URL is chosen from the company code.
 */
package th.co.torlario.thaiidpass.ui.login

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ServiceBuilderDipChip {
    // Builds a service whose requests carry the access token
    fun <T> buildService(service: Class<T>, access_token : String,company_code: String): T  {

        // A new client and Retrofit instance are built on every call, so each service keeps the
        // token it was created with.
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(access_token))
            .build()

        var api_endpoint = ""
        // An empty code or exactly "2564002" selects the EasyInvest dip-chip endpoint. Any other
        // code, for example "1234", goes to the TORLARIO endpoint.
        if(company_code == "" || company_code == "2564002") {
            api_endpoint = Utils.getEasyInvestDipChipEndpointURL()
        }
        else{
            api_endpoint = Utils.getTORLARIOEndpointURL()
        }

        val retrofit = Retrofit.Builder()
            .baseUrl("$api_endpoint/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(service)
    }

}
