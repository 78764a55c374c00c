package quavefen

import java.io.IOException

/** The library's timeout: a call, connect or socket deadline that ran out. */
class HttpTimeoutException(message: String) : IOException(message)
