/*
 * Robolectric tests of OkLayoutInflater. Lifecycle-aware inflation returns a Job and calls back on
 * the main thread, and a failing job is cancelled without affecting its sibling. Plain inflation
 * returns null, and a destroy event cancels pending work while later requests still run. Each test
 * starts work, then polls the main looper through await.
 */
package tech.galdero.layout_inflator

import android.content.ContextWrapper
import android.os.Looper.getMainLooper
import android.os.Looper.myLooper
import android.widget.*
import androidx.lifecycle.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OkLayoutInflaterTest {

  private val context = RuntimeEnvironment.getApplication()
  private val root = FrameLayout(context)
  private val layoutId = android.R.layout.simple_list_item_1

  /**
   * Drains the main looper every 5 ms until done holds or 5 s pass; it never fails by itself, so a
   * timeout shows up in the assertions that follow.
   */
  private fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) { shadowOf(getMainLooper()).idle(); Thread.sleep(5) }
  }

  @Test
  fun lifecycleAwareInflationAddsViewOnMainThreadAndFailsOnlyItsOwnJob() {
    val inflater = OkLayoutInflater(context)
    // Resource id 0 cannot be inflated, so this job is expected to end cancelled.
    val failing = inflater.inflateIOView(0, root, true) { _, _, _ -> }!!
    var result: List<Any?>? = null
    val job = inflater.inflateIOView(layoutId, root, true) { view, resId, parent ->
      parent!!.addView(view)
      result = listOf(view, resId, parent, myLooper() == getMainLooper())
    }!!
    await { job.isCompleted && failing.isCompleted }
    assertEquals(listOf(root.getChildAt(0), layoutId, root, true), result)
    assertTrue(failing.isCancelled)
  }

  @Test
  fun plainInflationReturnsNullAndCompletesOnMainThread() {
    var result: Any? = null
    assertNull(OkLayoutInflater(context).inflateIOView(layoutId, root, false) { view, _, _ ->
      if (myLooper() == getMainLooper()) result = view
    })
    await { result != null }
    assertTrue(result is TextView)
  }

  @Test
  fun destroyCancelsPendingInflationAndInflaterStaysUsable() {
    var observer: LifecycleObserver? = null
    val owner = object : ContextWrapper(context), LifecycleOwner {
      // A fake lifecycle that stays RESUMED and keeps the observer the inflater registers, so the
      // test can deliver ON_DESTROY by hand.
      override val lifecycle = object : Lifecycle() {
        override val currentState = State.RESUMED
        override fun addObserver(added: LifecycleObserver) { observer = added }
        override fun removeObserver(removed: LifecycleObserver) = Unit
      }
    }
    val inflater = OkLayoutInflater(owner)
    var calls = 0
    val pending = inflater.inflateIOView(layoutId, root, true) { _, _, _ -> calls++ }!!
    (observer as LifecycleEventObserver).onStateChanged(owner, Lifecycle.Event.ON_DESTROY)
    val later = inflater.inflateIOView(layoutId, root, true) { _, _, _ -> calls += 10 }!!
    await { pending.isCompleted && later.isCompleted }
    assertTrue(pending.isCancelled)
    // Only the later callback ran: 0 + 10 = 10, while a run of the pending callback would make 11.
    assertEquals(10, calls)
  }
}
