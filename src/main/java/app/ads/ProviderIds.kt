/*
 * Converts in both directions between six decoded provider names and the numeric ids 1 to 6.
 */
package app.ads

import app.strings.StringDecoder

object ProviderIds {
    val providerOne: String = StringDecoder.decode("", "")
    val providerTwo: String = StringDecoder.decode("", "")
    val providerThree: String = StringDecoder.decode("", "")
    val providerFour: String = StringDecoder.decode("", "")
    val providerFive: String = StringDecoder.decode("", "")
    val providerSix: String = StringDecoder.decode("", "")

    @JvmStatic
    fun idOf(name: String) = when (name) {
        providerOne -> 1
        providerTwo -> 2
        providerThree -> 3
        providerFour -> 4
        providerFive -> 5
        providerSix -> 6
        else -> 0
    }

    /**
     * Any id outside 1–6, including the 0 that idOf returns for unknown names, maps to
     * providerOne, so nameOf(idOf(x)) does not always return x.
     */
    fun nameOf(id: Int) = when (id) {
        1 -> providerOne
        2 -> providerTwo
        3 -> providerThree
        4 -> providerFour
        5 -> providerFive
        6 -> providerSix
        else -> providerOne
    }
}
