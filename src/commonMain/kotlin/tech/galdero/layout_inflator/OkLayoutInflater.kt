/*
 * Declares the common inflater API: inflateIOView inflates a layout and reports through
 * onComplete, optionally returning a Job, and cancel stops outstanding work.
 */
package tech.galdero.layout_inflator

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.Job

public expect class OkLayoutInflater(context: Context) {
  public fun inflateIOView(layoutId: Int, root: ViewGroup?, useLifecycleAwareness: Boolean, onComplete: (view: View?, resId: Int, parent: ViewGroup?) -> Unit): Job?
  public fun cancel()
}
