package app.analytics

// Ad events in the order of an ad's life; analytics reports SHOW.
enum class AdErrorCode {
    REQUEST, LOADED, LOAD_FAILED, LOAD_FINISHED, SHOW_REQUEST, SHOW, SHOW_FAILED, SHOW_FAIL, CLICK, CLOSE, REMOVED, unknown
}
