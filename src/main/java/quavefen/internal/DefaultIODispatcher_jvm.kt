package quavefen.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

// JVM: the platform's blocking-I/O pool.
internal val DefaultIODispatcher: CoroutineDispatcher = Dispatchers.IO
