package com.altatix.ai.agent

/** One tool call the agent made: the [tool]'s name and its [arguments] as the model wrote them (JSON). */
data class ToolRead(val tool: String, val arguments: String)
