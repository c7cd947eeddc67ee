// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: the vendor library isn't
// available here. Thrown by the advertising id stand-in when a test asks it to.
package com.google.android.gms.common

class GooglePlayServicesNotAvailableException(@JvmField val errorCode: Int) :
    Exception("Google Play services is not available (error $errorCode)")
