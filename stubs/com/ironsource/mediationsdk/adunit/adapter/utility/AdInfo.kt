// Stand-in for the ironSource mediation SDK's ad info (com.ironsource.mediationsdk.adunit.adapter.utility):
// names the ad unit that the local stand-in filled.
package com.ironsource.mediationsdk.adunit.adapter.utility

class AdInfo(val adUnit: String)
