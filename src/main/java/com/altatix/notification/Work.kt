package com.altatix.notification

/** Where a notification leads when it is opened. */
data class Link(val target: String) {
    companion object {
        fun timeline() = Link("timeline")
    }
}

/** A piece of background work the user is told about: its [kind], a [title], the folder [root] it runs in. */
data class Work(val kind: String, val title: String, val root: String, val link: Link)
