package app.timeline

/** One thing an agent reported while it worked: a `read` of code or history, or what it `said`. */
data class ReadEvent(val kind: String = "", val text: String = "")
