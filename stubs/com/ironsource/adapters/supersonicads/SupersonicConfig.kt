// Stand-in for the ironSource adapter config (com.ironsource.adapters.supersonicads): the local stand-in
// always rewards on the client side, so the switch is only kept.
package com.ironsource.adapters.supersonicads

class SupersonicConfig private constructor() {
    private var clientSide = false

    fun setClientSideCallbacks(enabled: Boolean) { clientSide = enabled }

    companion object {
        private val config = SupersonicConfig()
        @JvmStatic fun getConfigObj() = config
    }
}
