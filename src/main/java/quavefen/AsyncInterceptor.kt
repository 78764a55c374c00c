package quavefen

import okhttp3.Request
import okhttp3.Response

/** A `suspend` interceptor: observes or rewrites a call around the rest of its [Chain]. */
interface AsyncInterceptor {
    suspend fun intercept(chain: Chain): Response

    interface Chain {
        val request: Request

        /** Runs the rest of the chain with [request]. */
        suspend fun proceed(request: Request): Response
    }
}
