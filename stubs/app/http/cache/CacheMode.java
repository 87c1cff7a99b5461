// Stand-in for the cache modes of the OkGo-like HTTP client the app was built with (not served).
package app.http.cache;

/**
 * How a request uses the client's in-memory cache of response bodies.
 */
public enum CacheMode {
    /** Always asks the network; nothing is read from or written to the cache. */
    NO_CACHE,
    /** Delivers the cached body first (onCacheSuccess), then asks the network (onSuccess). */
    FIRST_CACHE_THEN_REQUEST
}
