/*
 * Plan for a caller that awaits a deferred result completed by another caller.
 */
package com.quarilin.ads.mediation.base.initialize

import kotlinx.coroutines.CompletableDeferred

import yads.RunPlan

class RunPlanJoin<T>(
    val deferred: CompletableDeferred<SingleFlightInitializer.Result<T>>,
) : RunPlan<T>()
