package com.altatix.cache

import java.time.Duration

/** How long a store's entries stay on disk; an older entry reads as missing. */
data class DiskPolicy(val retention: Duration)
