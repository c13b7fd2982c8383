/*
 * Plan for the caller that starts the work, tagged with its flight number.
 */
package com.quarilin.ads.mediation.base.initialize

import kotlinx.coroutines.CompletableDeferred

import yads.RunPlan

class RunPlanLead<T>(
    val deferred: CompletableDeferred<SingleFlightInitializer.Result<T>>,
    val flightId: Int,
) : RunPlan<T>()
