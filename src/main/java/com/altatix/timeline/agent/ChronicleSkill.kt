package com.altatix.timeline.agent

/**
 * A skill the agent can follow: its [id], a [description], the names of its [tools] and the
 * [playbook] text describing the procedure.
 */
data class ChronicleSkill(
  val id: String,
  val description: String,
  val tools: List<String>,
  val playbook: String,
)
