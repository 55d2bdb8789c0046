package app.dispatch

import A.j_2
import L1.c_2
import android.graphics.Typeface
import d0.u_2
import f1.z_2
import i2.C_2
import i2.G_2
import i2.c0_2
import i2.n_2
import j2.d_2
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Lambda
import l0.l_2
import l0.q_2
import m1.a_2
import m1.b
import v.f_2
import v.g_2
import v.h_2
import v.i_2

/**
 * Merged single-argument lambda; [selector] picks which body runs.
 */
internal class DispatchLambda(
    private val selector: Int,
    private val primary: Any,
    private val secondary: Any,
) : Lambda<Any?>(1),
    (Any?) -> Any? {
    /**
     * The selector is fixed at construction, so an instance always runs one branch; the casts fail
     * if the arguments don't fit that branch.
     */
    override fun invoke(p1: Any?): Any? =
        when (selector) {
            // Branch 0 passes a finished job's outcome to completer. Cancellation cancels the held
            // future, another throwable fails it, and null means success.
            0 -> {
                val completer = primary as j_2
                val cause = p1 as Throwable?
                if (cause != null) {
                    if (cause is CancellationException) {
                        completer.d = true
                        val future = completer.b
                        // Fields are cleared only when the cancel succeeds, so an already-finished
                        // future keeps its references.
                        if (future != null && future.b.cancel(true)) {
                            completer.a = null
                            completer.b = null
                            completer.c = null
                        }
                    } else {
                        completer.b(cause)
                    }
                } else {
                    val state = (secondary as G_2).H()
                    // A c0_2 state means the job is still running, which this completion path
                    // rejects.
                    if (state is c0_2) throw IllegalStateException("This job has not completed yet")
                    // An n_2 state carries the failure, which is rethrown unchanged.
                    if (state is n_2) throw state.a
                    completer.a(C_2.o(state))
                }
                Unit
            }

            // compareAndSet stores cause.a only while the field still holds -256. The future is
            // then cancelled without interrupting.
            1 -> {
                val cause = p1 as Throwable?
                if (cause is u_2) {
                    (primary as c0.u_2).c.compareAndSet(-256, cause.a)
                }
                (secondary as b).cancel(false)
                Unit
            }

            2 -> {
                val target = primary as d_2
                val runnable = secondary as a_2
                // Removes the pending runnable from target.c so it doesn't run later.
                target.c.removeCallbacks(runnable)
                Unit
            }

            3 -> {
                val loader = primary as l_2
                loader.c as f_2
                val request = secondary as h_2
                val resolver = loader.d as c_2

                val platform = resolver.b as z_2
                val fontWeight = request.a_4
                val fontStyle = request.b

                // When platform.a is 11, the exact weight goes to Typeface.create. Otherwise the
                // weight collapses to bold or not bold.
                val typeface =
                    when (platform.a) {
                        11 -> {
                            when {
                                W0.g_2.c(fontStyle, 0) && fontWeight == g_2.c -> Typeface.DEFAULT
                                else ->
                                    Typeface.create(
                                        Typeface.DEFAULT,
                                        fontWeight.a,
                                        W0.g_2.c(fontStyle, 1),
                                    )
                            }
                        }

                        else -> {
                            when {
                                W0.g_2.c(fontStyle, 0) && fontWeight == g_2.c -> Typeface.DEFAULT
                                else -> {
                                    // A weight at or above g_2.b counts as bold.
                                    val bold = fontWeight.a >= g_2.b.a
                                    val italic = W0.g_2.c(fontStyle, 1)
                                    Typeface.defaultFromStyle(
                                        when {
                                            // These are Typeface style constants: NORMAL 0, BOLD
                                            // 1, ITALIC 2, BOLD_ITALIC 3.
                                            italic && bold -> 3
                                            bold -> 1
                                            italic -> 2
                                            else -> 0
                                        },
                                    )
                                }
                            }
                        }
                    }

                // The true flag is what the else branch checks before storing the result.
                i_2(typeface, true)
            }

            else -> {
                val result = p1 as i_2
                val cache = primary as q_2
                val lock = cache.a as z_2
                val request = secondary as h_2
                // Cache updates hold the lock so concurrent loads don't interleave. A result with
                // b false calls c(request) instead of storing.
                synchronized(lock) {
                    if (result.b) {
                        (cache.b as u.b).b(request, result)
                    } else {
                        (cache.b as u.b).c(request)
                    }
                }
                Unit
            }
        }
}
