package quavefen.internal

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import quavefen.AsyncInterceptor
import quavefen.RedirectOptions

class AsyncChainTest {
    @Test
    fun interceptorsRunInOrderAroundTheExecutor() = runBlocking {
        val events = mutableListOf<String>()
        fun interceptor(name: String) = object : AsyncInterceptor {
            override suspend fun intercept(chain: AsyncInterceptor.Chain): Response {
                events += "$name sees ${chain.request.header("X-Step")}"
                val response = chain.proceed(chain.request.newBuilder().header("X-Step", name).build())
                return response.newBuilder().addHeader("X-Out", name).build()
            }
        }
        val execute: suspend (Request) -> Response = {
            events += "execute sees ${it.header("X-Step")}"
            Response.Builder().request(it).protocol(Protocol.HTTP_1_1).code(200).message("OK").build()
        }
        val request = Request("http://localhost/".toHttpUrl())
        val response = AsyncChain(listOf(interceptor("a"), interceptor("b")), 0, execute, request, RedirectOptions())
            .proceed(request)
        assertEquals(listOf("a sees null", "b sees a", "execute sees b"), events)
        assertEquals(listOf("b", "a"), response.headers("X-Out"))
    }
}
