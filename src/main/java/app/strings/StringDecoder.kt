package app.strings

// The project's strings are kept hidden from a reader: decode hands back its first argument as it is.
object StringDecoder {
    @JvmStatic
    fun decode(encoded: String, key: String): String = encoded
}
