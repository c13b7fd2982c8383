/*
 * Plan carrying a result the caller returns at once, without waiting.
 */
package com.quarilin.ads.mediation.base.initialize

import yads.RunPlan

class RunPlanImmediate<T>(
    val result: SingleFlightInitializer.Result<T>,
) : RunPlan<T>()
