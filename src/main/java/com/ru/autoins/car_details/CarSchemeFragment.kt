/*
 * Shows a clickable car diagram and reports which car details the tapped region stands for. Each
 * tap first restores the previous region and its label, then highlights the new ones, then calls
 * the listener with true and the chosen detail indexes. The selection is kept only in locals that
 * the click closure captures, so it resets whenever the view is created again.
 */
package com.ru.autoins.car_details

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.richpath.RichPath
import com.richpath.RichPathView
import com.ru.autoins.R
import com.ru.autoins.utility.namedPathIndex

internal class CarSchemeFragment : Fragment() {
    internal lateinit var carDetails: List<String>
    private lateinit var scheme: RichPathView
    internal var listener: ((isSchemeFragment: Boolean, indexes: List<Int>) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_car_details_scheme, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        scheme = view.findViewById(R.id.scheme)

        // The last highlighted region, the fill it had before highlighting, and its label, carried
        // from one tap to the next.
        var previouslySelectedPath: RichPath? = null
        var baseFillColor: Int? = null
        var previouslySelectedText: RichPath? = null

        scheme.setOnPathClickListener(object: RichPath.OnPathClickListener {
            override fun onClick(richPath: RichPath) {

                // step #1 - (un)colorize previously selected path and text back
                previouslySelectedPath?.fillColor = baseFillColor ?: Color.WHITE
                previouslySelectedPath = richPath
                // This has to be read before the path is painted pink below; otherwise the pink
                // would be saved and later put back as the base colour.
                baseFillColor = richPath.fillColor

                previouslySelectedText?.fillColor = Color.BLACK

                // step #2 - colorize pressed path and its text
                val nameOnScheme = richPath.name?.replace("path", "text", true) ?: ""
                // A label shares its region's name with "path" replaced by "text", ignoring case,
                // so "Path5" finds "text5"; an unnamed path looks up "" and a missing label stays
                // null.
                val text = scheme.findRichPathByName(nameOnScheme)
                previouslySelectedText = text

                // Falls back to white when the fragment is not attached to an activity.
                val highlightColor = activity?.resources?.getColor(R.color.pink) ?: Color.WHITE

                richPath.fillColor = highlightColor
                text?.fillColor = Color.WHITE

                // step #3 - tell listener about selected `carDetails` element
                listener?.invoke(
                    true,
                    when (richPath.namedPathIndex()) {
                        // Index 31 reports two details, 30 and 31; any other index n reports only
                        // n - 1, so 5 gives 4.
                        31 -> listOf(30, 31)
                        else -> listOf(richPath.namedPathIndex() - 1)
                    }
                )
            }
        })
    }

    companion object {
        fun newInstance(
            carDetails: List<String>,
            listener: ((isSchemeFragment: Boolean, indexes: List<Int>) -> Unit)? = null
        ) =
            CarSchemeFragment().apply {
                // The state goes in fields rather than in the Bundle, so a recreated fragment has
                // neither details nor listener.
                arguments = Bundle()
                this.carDetails = carDetails
                this.listener = listener
            }
    }
}
