// Stand-in for the ironSource mediation SDK's placement (com.ironsource.mediationsdk.model).
package com.ironsource.mediationsdk.model

class Placement(val placementName: String)
