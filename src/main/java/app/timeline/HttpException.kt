package app.timeline

/** A failure the caller is shown as an HTTP status and message. */
class HttpException(val status: Int, message: String) : RuntimeException(message)
