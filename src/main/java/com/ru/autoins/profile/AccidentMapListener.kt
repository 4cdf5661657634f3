/*
 * Reacts to osmdroid map events for the accident details map. Each scroll appends the fixed point
 * to the shared list and adds an icon marker to the fragment's map view. Zooming only writes the
 * event to the log.
 */
package com.ru.autoins.profile

import android.graphics.drawable.Drawable
import android.util.Log
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

class AccidentMapListener(
    private val points: MutableList<GeoPoint>,
    private val geoPoint: GeoPoint,
    private val fragment: AccidentDetailsFragment,
    private val drawable: Drawable
) : MapListener {
    // Every scroll event records the point again and adds another marker for it
    override fun onScroll(event: ScrollEvent?): Boolean {
        points.add(geoPoint)
        val marker = Marker(fragment.mapView)
        marker.position = geoPoint
        // The centre-bottom anchor puts the bottom edge of the icon on the point.
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        marker.icon = drawable
        fragment.mapView.overlays.add(marker)
        // Returning false leaves the event unconsumed.
        return false
    }

    override fun onZoom(event: ZoomEvent?): Boolean {
        Log.i("###", event.toString())
        return false
    }
}
