// Stand-in for Facebook's ShareLinkContent (com.facebook:facebook-share): Facebook can't be reached here.
package com.facebook.share.model

import android.net.Uri

class ShareLinkContent private constructor(val contentUrl: Uri?, val quote: String?) {
    class Builder {
        private var url: Uri? = null
        private var quote: String? = null
        fun setContentUrl(url: Uri?) = apply { this.url = url }
        fun setQuote(quote: String?) = apply { this.quote = quote }
        fun build() = ShareLinkContent(url, quote)
    }
}
