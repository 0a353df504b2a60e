package network

import com.bridarex.baselib.net.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Blocking calls to the vendor API for coroutines: form posts and GETs with query parameters, on
 * the app's shared OkHttp client (its interceptor adds the token and the other headers).
 */
object ApiClient {

    /** An HTTP answer: its status and body text (null when the call failed before an answer). */
    class Response(val code: Int, val body: String?) {
        fun isSuccessful(): Boolean = code in 200..299
    }

    suspend fun get(url: String, params: Map<String, String>): Response {
        val builder = url.toHttpUrl().newBuilder()
        params.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        return call(Request.Builder().url(builder.build()).build())
    }

    suspend fun post(url: String, params: Map<String, String>): Response {
        val form = FormBody.Builder()
        params.forEach { (k, v) -> form.add(k, v) }
        return call(Request.Builder().url(url).post(form.build()).build())
    }

    suspend fun postForm(url: String, params: Map<String, Any>): Response =
        post(url, params.mapValues { it.value.toString() })

    private suspend fun call(request: Request): Response = withContext(Dispatchers.IO) {
        try {
            HttpClient.instance.getClient().newCall(request).execute().use { Response(it.code, it.body?.string()) }
        } catch (e: Exception) {
            Response(-1, null)
        }
    }
}
