/*
 * Defines a coroutine block over a CoroutineScope that finishes at once with the value 8192.
 * invoke builds a fresh instance through create and runs invokeSuspend on it, so each call starts
 * with its counter at zero; the first resumption moves the counter to one and returns 8192, which
 * is never the suspension marker.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.google.android.gms.internal.mlkit_genai_prompt

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

// Suspend block that resolves to 8192 without suspending
internal class zzzr(
    @JvmField val zzb: zzzy,
    continuation: Continuation<Any?>?,
) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {
    @JvmField var zza: Int = 0

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1 as CoroutineScope, p2 as Continuation<*>) as zzzr).invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val label = zza
        // getOrThrow rethrows a failed result before the counter is read.
        var value: Any? = result.getOrThrow()
        if (label == 0) {
            zza = 1
            value = 8192
            if (value === suspended) {
                return suspended
            }
        }
        return value
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return zzzr(zzb, completion as Continuation<Any?>)
    }
}
