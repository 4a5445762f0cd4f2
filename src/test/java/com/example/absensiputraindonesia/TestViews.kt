package com.example.absensiputraindonesia

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Every TextView (buttons included) under the activity's content, in tree order. */
fun Activity.textViews(): List<TextView> {
    val found = mutableListOf<TextView>()
    fun walk(v: View) {
        if (v is TextView) found += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window.decorView)
    return found
}

fun Activity.allTexts() = textViews().map { it.text.toString() }

fun Activity.clickText(text: String) {
    check(textViews().single { it.text.toString() == text }.performClick())
}

/** A private field of the app's own code, read as a tester would look at the screen. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** Idles the main looper in steps until [condition] holds, while background threads do their part. */
fun waitUntil(condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not reached")
}
