package quavefen

/** Redirect handling carried along an [AsyncInterceptor.Chain] for its interceptors. */
class RedirectOptions
