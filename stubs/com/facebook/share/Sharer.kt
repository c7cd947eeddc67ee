// Stand-in for the Facebook share API (com.facebook:facebook-share): Facebook can't be reached here.
package com.facebook.share

interface Sharer {
    class Result(val postId: String?)
}
