package com.altatix.ai

/** Which model answers a call, and whether it is asked to think first. */
data class ModelChoice(val model: String, val thinking: Boolean)
