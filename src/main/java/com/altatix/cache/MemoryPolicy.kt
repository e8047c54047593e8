package com.altatix.cache

import java.time.Duration

/** How many entries a memory cache keeps, and for how long. */
data class MemoryPolicy(val maxEntries: Int, val ttl: Duration)
