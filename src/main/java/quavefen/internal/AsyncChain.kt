package quavefen.internal

import quavefen.AsyncInterceptor
import quavefen.RedirectOptions
import okhttp3.Request
import okhttp3.Response

/**
 * The `suspend`-friendly twin of OkHttp's sync interceptor chain: interceptors run in list order
 * around [execute], which is invoked once the end of the chain is reached.
 */
internal class AsyncChain(
    private val interceptors: List<AsyncInterceptor>,
    private val interceptorIndex: Int,
    private val execute: suspend (Request) -> Response,
    override val request: Request,
    val options: RedirectOptions,
) : AsyncInterceptor.Chain {

    override suspend fun proceed(request: Request): Response {
        // Past the last interceptor, or with an empty list, the request goes straight to execute.
        if (interceptorIndex == interceptors.size) return execute(request)
        // Each hop gets a new chain one index further on, carrying this possibly rewritten request
        // and the same options.
        val next = AsyncChain(interceptors, interceptorIndex + 1, execute, request, options)
        return interceptors[interceptorIndex].intercept(next)
    }
}
