// Stand-in for the ironSource mediation SDK's error (com.ironsource.mediationsdk.logger): a code and a message.
package com.ironsource.mediationsdk.logger

class IronSourceError(val errorCode: Int, val errorMessage: String?) {
    override fun toString() = "$errorCode: $errorMessage"
}
