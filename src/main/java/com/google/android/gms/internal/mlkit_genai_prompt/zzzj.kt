/*
 * Adapts a bound target to a two-argument call: invoke casts its arguments to a DownloadCallback
 * and a Continuation and passes them, with the target cast to zzyd, to zzyd.`access$3400`,
 * returning whatever that call yields.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendFunction
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to the suspend function zzyd.downloadFeatures
internal class zzzj(target: Any?) :
    FunctionReferenceImpl(
        2,
        target,
        zzyd::class.java,
        "downloadFeatures",
        "downloadFeatures(Lcom/google/mlkit/genai/common/DownloadCallback;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0,
    ),
    Function2<Any?, Any?, Any?>,
    SuspendFunction {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // These casts, and the cast of the receiver to zzyd, throw ClassCastException on
        // mismatched types.
        val callback = p1 as DownloadCallback
        val continuation = p2 as Continuation<*>
        return zzyd.`access$3400`(receiver as zzyd, callback, continuation)
    }
}
