/*
 * Declares a contract that exposes an integer index and a nullable Rect bounds.
 */
package app.bounds

import android.graphics.Rect

interface BoundsProvider {
    val index: Int
    val bounds: Rect?
}
