/*
 * Inflates a layout on a new background thread with a LayoutInflater built from the given context,
 * then posts the view to the main looper for the callback. If background inflation throws a
 * RuntimeException, the main thread inflates again before calling back.
 */
package tech.galdero.layout_inflator

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlin.concurrent.thread

internal class AsyncLayoutInflater(context: Context) {

  private val inflater = LayoutInflater.from(context)

  /**
   * Synchronous inflation, used both by the background thread and by the main-thread retry.
   */
  fun inflate(layoutId: Int, root: ViewGroup?, attachToRoot: Boolean): View = inflater.inflate(layoutId, root, attachToRoot)

  /** onComplete runs on the main thread, which retries after a RuntimeException. */
  fun inflate(layoutId: Int, root: ViewGroup?, onComplete: (view: View?, resId: Int, parent: ViewGroup?) -> Unit) {
    thread {
      val view = try { inflate(layoutId, root, false) } catch (error: RuntimeException) { null }
      Handler(Looper.getMainLooper()).post { onComplete(view ?: inflate(layoutId, root, false), layoutId, root) }
    }
  }
}
