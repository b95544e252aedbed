/*
 * OkHttp interceptor that copies each outgoing request and sets its Authorization header to a
 * Bearer value built from the token given at construction.
 */
package th.co.torlario.thaiidpass.ui.login

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthInterceptor(access_token: String?) : Interceptor {
    private val credential: String

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        // header() replaces any Authorization value already on the request rather than adding a
        // second one.
        val authenticatedRequest: Request = request.newBuilder()
            .header("Authorization", "Bearer $credential").build()
        return chain.proceed(authenticatedRequest)
    }

    init {
        credential = access_token ?: ""
    }
}
