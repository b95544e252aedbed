package th.co.torlario.thaiidpass.ui.login

import android.app.Activity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Sends the call on OkHttp's own threads and reads the whole body there, so that no network wait
 * falls on the main thread. onResult then gets the response and its body on the main thread; a
 * failed call, or an exception thrown by onResult, goes to onError there instead.
 */
fun Call.enqueueOnMainThread(activity: Activity, onError: (Exception) -> Unit, onResult: (Response, String?) -> Unit) {
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            activity.runOnUiThread { onError(e) }
        }

        override fun onResponse(call: Call, response: Response) {
            val body = try {
                response.use { it.body?.string() }
            } catch (e: IOException) {
                return onFailure(call, e)
            }
            activity.runOnUiThread {
                try {
                    onResult(response, body)
                } catch (e: Exception) {
                    onError(e)
                }
            }
        }
    })
}
