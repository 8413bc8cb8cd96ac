/*
 * Inflates layouts off the main thread and hands each view to a callback on the main thread. It
 * does this either through coroutines under one shared supervisor job, or by passing the request
 * straight to AsyncLayoutInflater. When the context is a LifecycleOwner, its destroy event cancels
 * pending coroutine work; otherwise callers must call cancel themselves.
 */
package tech.galdero.layout_inflator

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public actual class OkLayoutInflater public actual constructor(context: Context) : LifecycleEventObserver {

  /**
   * Lazy, so this.context, which is assigned below, is already set by the first read.
   */
  private val inflater = lazy { AsyncLayoutInflater(this.context) }
  /**
   * With a SupervisorJob, one failed inflation does not cancel the others that share the scope.
   */
  private val disposables = SupervisorJob()
  private val scope = CoroutineScope(Dispatchers.Default + disposables)
  private val context: Context = context

  init {
    (context as? LifecycleOwner)?.lifecycle?.addObserver(this) ?: Log.d(
      "OkLayoutInflater",
      "Current context does not seem to have a Lifecycle, make sure to call `cancel()` in your onDestroy or other appropriate lifecycle callback."
    )
  }

  override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    when (event) {
      Lifecycle.Event.ON_DESTROY -> cancel()
      else -> Unit
    }
  }

  public actual fun inflateIOView(
   @LayoutRes layoutId: Int,
    root: ViewGroup?,
    useLifecycleAwareness: Boolean,
    onComplete: (view: View?, resId: Int, parent: ViewGroup?) -> Unit
  ): Job?  {
    // Only this branch returns a Job the caller can cancel; the other branch returns null.
    if (useLifecycleAwareness) {
      return scope.launch {
        val view = inflateInBackground(
          inflater = this@OkLayoutInflater,
          layoutId = layoutId,
          root = root
        )
        // The callback runs on the main thread once background or fallback inflation succeeds.
        withContext(Dispatchers.Main) { onComplete(view, layoutId, root) }
      }
    } else {
      inflater.value.inflate(layoutId, root, onComplete)
    }
    return null
  }

  public actual fun cancel() {
    // Cancels only the children, so the scope still accepts new launches after cancel.
    disposables.cancelChildren()
  }

  private companion object {
    /**
     * A RuntimeException from the background attempt triggers one retry on the main thread; an
     * error there propagates out of the coroutine.
     */
    private suspend fun inflateInBackground(inflater: OkLayoutInflater, layoutId: Int, root: ViewGroup?): View = try {
      inflater.inflater.value.inflate(layoutId, root, false)
    } catch (error: RuntimeException) {
      // Retry on the main thread
      Log.e("OkLayoutInflater", "The background thread failed to inflate. " +
        "Inflation falls back to the main thread. Error message=${error.message}")
      inflateOnMainThread(inflater, layoutId, root)
    }

    private suspend fun inflateOnMainThread(inflater: OkLayoutInflater, layoutId: Int, root: ViewGroup?): View =
      withContext(Dispatchers.Main) { inflater.inflater.value.inflate(layoutId, root, false) }
  }
}
