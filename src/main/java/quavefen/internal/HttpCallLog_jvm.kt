package quavefen.internal

import okhttp3.Request

/**
 * Tag [call] on this request so [CallTraceListener] logs its connection phases (TLS, request sent,
 * response headers, canceled, …) through it. Only traced calls pay the event-listener logging cost.
 */
internal fun Request.withCallLog(call: HttpCallLog): Request = newBuilder().tag(HttpCallLog::class.java, call).build()
