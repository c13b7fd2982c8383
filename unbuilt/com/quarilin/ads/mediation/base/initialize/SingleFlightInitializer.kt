/*
 * Runs an initialization with only one attempt in progress at a time and caches its first
 * successful value. Under a mutex, planRun picks one of three plans: return the cached or readily
 * resolved value, await the running attempt's deferred, or lead a new attempt with a fresh flight
 * number. The leader calls start, whose callback completes the shared deferred for all waiters. A
 * failure is returned but not cached, so the next run starts a new attempt.
 */
package com.quarilin.ads.mediation.base.initialize

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import yads.RunPlan

class SingleFlightInitializer<T> {

    sealed class Result<out T> {

        class Success<T>(

            val value: T,
        ) : Result<T>()

        class Failure(

            val cause: Any? = null,
        ) : Result<Nothing>()
    }

    private val mutex = Mutex()

    /**
     * Volatile so isCompleted can read it without the lock; once non-null, every later run returns
     * it directly.
     */
    @Volatile
    private var cachedValue: T? = null

    /**
     * Deferred of the attempt in progress, or null when none runs; it changes only while the mutex
     * is held.
     */
    private var inFlightDeferred: CompletableDeferred<Result<T>>? = null

    /**
     * Incremented for each new leader, so a completion carrying an older id is rejected.
     */
    private var activeFlightId = 0

    private val completionScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val isCompleted: Boolean
        get() = cachedValue != null

    suspend fun run(
        resolveIfReady: (() -> T?)? = null,
        start: (complete: (Result<T>) -> Unit) -> Unit,
    ): Result<T> {
        val plan = planRun(resolveIfReady)

        return when (plan) {
            is RunPlanImmediate -> plan.result
            is RunPlanJoin -> plan.deferred.await()
            is RunPlanLead -> {
                try {
                    // Only the first accepted call completes the deferred; a repeated call is
                    // dropped because applyCompletion has already cleared inFlightDeferred.
                    start { result ->
                        complete(plan.flightId, plan.deferred, result)
                    }
                } catch (t: Throwable) {
                    // A throw from start becomes a Failure, so joiners are released instead of
                    // awaiting forever.
                    complete(
                        flightId = plan.flightId,
                        deferred = plan.deferred,
                        result = Result.Failure(t),
                    )
                }

                // The leader awaits the same deferred as every joiner, so all of them get one
                // result.
                plan.deferred.await()
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Decides under the lock whether the caller gets a cached value, joins the running
     * initialization, or becomes the leader that starts a new one.
     */
    suspend fun planRun(resolveIfReady: (() -> T?)?): RunPlan<T> {
        mutex.withLock {
            cachedValue?.let { return RunPlanImmediate(Result.Success(it)) }
            inFlightDeferred?.let { return RunPlanJoin(it) }
            // Consulted only when nothing is cached or running; a non-null value is cached and
            // start is never called.
            resolveIfReady?.invoke()?.let { value ->
                cachedValue = value
                return RunPlanImmediate(Result.Success(value))
            }
            val deferred = CompletableDeferred<Result<T>>()
            val flightId = ++activeFlightId
            inFlightDeferred = deferred
            return RunPlanLead(deferred, flightId)
        }
    }

    private fun applyCompletion(
        flightId: Int,
        deferred: CompletableDeferred<Result<T>>,
        result: Result<T>,
    ): Boolean {
        // Rejects stale callbacks: if flight 1 failed and flight 2 is now active, a late flight-1
        // call sees activeFlightId 2 and is ignored.
        if (flightId != activeFlightId || inFlightDeferred !== deferred) {
            return false
        }
        if (deferred.isCompleted) {
            return false
        }

        if (result is Result.Success) {
            cachedValue = result.value
        }

        // After a failure, clearing this lets the next run become a new leader.
        inFlightDeferred = null
        return true
    }

    private fun complete(
        flightId: Int,
        deferred: CompletableDeferred<Result<T>>,
        result: Result<T>,
    ) {
        // tryLock keeps complete non-suspending so the plain start callback can call it.
        if (mutex.tryLock()) {
            try {
                if (applyCompletion(flightId, deferred, result)) {
                    deferred.complete(result)
                }
            } finally {
                mutex.unlock()
            }
            return
        }

        // The lock is busy: finish the completion asynchronously instead of blocking the caller.
        completionScope.launch {
            // Until this coroutine acquires the lock, the deferred stays open and waiters keep
            // awaiting.
            mutex.withLock {
                if (applyCompletion(flightId, deferred, result)) {
                    deferred.complete(result)
                }
            }
        }
    }
}
