package com.altatix.ai

import com.altatix.client.Json

/** Reads the JSON a model was asked for out of what it actually wrote. */
object ModelJson {
    /**
     * The JSON object in [raw]: from its first `{` to its last `}`, so code fences and prose around
     * it drop away. Null when there is none, or it does not parse.
     */
    fun extractJson(raw: String): String? {
        val start = raw.indexOf('{')
        val end = raw.lastIndexOf('}')
        if (start < 0 || end < start) return null
        val candidate = raw.substring(start, end + 1)
        return candidate.takeIf { runCatching { Json.mapper.readTree(it).isObject }.getOrDefault(false) }
    }
}
