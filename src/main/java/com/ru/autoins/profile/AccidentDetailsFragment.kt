/*
 * Shows one accident on screen: collapsible cards for general angles, each participant's vehicle
 * photos, witness photos and other photos, text rows for vehicle type, policy and driving license,
 * and an osmdroid map centred on the accident location. onCreateView loads the osmdroid
 * configuration before inflating the layout. onViewCreated finds the views, collapses every block,
 * wires card toggles and photo buttons through two listener factories, and builds the three photo
 * adapters. onResume then fills the text rows, starts coroutines on the view lifecycle scope for
 * license and policy text, attaches a map listener that onPause removes, and calls refresh, which
 * loads the accident's photos and places them by section ordinal and index.
 */
package com.ru.autoins.profile

import android.animation.ObjectAnimator
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ru.autoins.BaseActivity
import com.ru.autoins.R
import com.ru.autoins.car_details.BlockOtherAdapter
import com.ru.autoins.car_details.CarDetailsAdapter
import com.ru.autoins.helpers.DateFormatter
import com.ru.autoins.model.Accident
import com.ru.autoins.model.AccidentInfoSection
import com.ru.autoins.model.utility.PhotoInfo
import com.ru.autoins.repository.AccidentRepository
import com.ru.autoins.repository.DrivingLicenseRepository
import com.ru.autoins.utility.setRoundedImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/**
 * The host must be a ProfileActivity, cast in onViewCreated, and a BaseActivity, cast in
 * onActivityCreated; any other host throws ClassCastException at that cast.
 */
class AccidentDetailsFragment : Fragment() {
    private lateinit var profileActivity: ProfileActivity

    private lateinit var generalAngelsCard: View
    private lateinit var generalAngelsBlock: View
    private lateinit var generalAngelsFirstButton: ImageButton
    private lateinit var generalAngelsSecondButton: ImageButton
    private lateinit var generalAngelsThirdButton: ImageButton

    /**
     * One flag serves the arrows of all cards: animateRotate flips it on every call, whichever
     * view it rotates, and onViewCreated resets it to false.
     */
    private var animateFlag: Boolean = false
    /**
     * Set directly by newInstance; onViewCreated falls back to the arguments bundle only when this
     * is still null.
     */
    var accident: Accident? = null
    /**
     * Keeps the exact listener instance added in onResume so that onPause can remove that same
     * object from the map.
     */
    private var mapListener: AccidentMapListener? = null

    /**
     * Assigned in onViewCreated; onResume and onPause forward their lifecycle calls to it.
     */
    lateinit var mapView: MapView

    private lateinit var firstDetailCard: View
    private lateinit var firstDetailBlock: View

    private lateinit var secondDetailCard: View
    private lateinit var secondDetailBlock: View

    private lateinit var witnessCard: View
    private lateinit var witnessBlock: View

    private lateinit var otherCard: View
    private lateinit var otherBlock: RecyclerView

    private lateinit var firstParticipantDetailsAdapter: CarDetailsAdapter
    private lateinit var secondParticipantDetailsAdapter: CarDetailsAdapter

    private lateinit var otherBlockAdapter: BlockOtherAdapter

    /**
     * Curried factory: called with a section ordinal, an index within that section and an ignored
     * string, it returns the click handler built by PhotoButtonClickAction for this fragment. The
     * same factory is given to all three adapters as their onClickListener.
     */
    private val photoButtonClickListener: (Int, Int, String?) -> (View) -> Unit =
        { section, index, _ -> PhotoButtonClickAction(this, section, index) }

    /**
     * Given a card's arrow and the block that card toggles, returns the click handler built by
     * SectionClickAction for this fragment.
     */
    private val sectionClickListener: (View, View)-> (View) -> Unit =
        { arrow, block -> SectionClickAction(this, arrow, block) }

    /**
     * Runs after onViewCreated, so view is already set here. With a null accident the string
     * template prints "null" after the number sign.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.findViewById<View>(R.id.toolbarLayout)
            .findViewById<TextView>(R.id.toolbarText).text = "ДТП № ${accident?.number}"

            (activity as BaseActivity).attachToolbar(
                view!!.findViewById<View>(R.id.toolbarLayout).findViewById(R.id.toolbar)
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The configuration is loaded from the default shared preferences before the layout
        // holding the MapView is inflated, so the map is created with those settings.
        activity!!.applicationContext.run {
            Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this))
        }

        return inflater.inflate(R.layout.fragment_accident_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        profileActivity = activity as ProfileActivity
        // A field already set by newInstance wins; after the system recreates the fragment the
        // field is empty and the value comes from the arguments, or stays null if neither has one.
        accident = accident ?: arguments?.getSerializable("accident") as Accident?

        generalAngelsCard = view.findViewById(R.id.general_angels)
        generalAngelsBlock = view.findViewById(R.id.block_general_angels)
        generalAngelsFirstButton = view.findViewById(R.id.first_button_general)
        generalAngelsSecondButton = view.findViewById(R.id.second_button_general)
        generalAngelsThirdButton = view.findViewById(R.id.third_button_general)

        firstDetailCard = view.findViewById<View>(R.id.first_member)
        firstDetailBlock = view.findViewById(R.id.first_detail)

        secondDetailCard = view.findViewById<View>(R.id.second_member)
        secondDetailBlock = view.findViewById(R.id.second_detail)

        witnessCard = view.findViewById(R.id.witness)
        witnessBlock = view.findViewById(R.id.witness_details)

        otherCard = view.findViewById(R.id.other)
        otherBlock = view.findViewById(R.id.block_other)

        // These inner header rows reuse the card layout but get no click listener, so their arrows
        // are hidden.
        generalAngelsBlock.findViewById<View>(R.id.card_help_general)
            .findViewById<ImageView>(R.id.arrow).visibility = View.GONE

        firstDetailBlock.findViewById<View>(R.id.card_help)
            .findViewById<ImageView>(R.id.arrow).visibility = View.GONE
        firstDetailBlock.findViewById<View>(R.id.card_car_detail)
            .findViewById<ImageView>(R.id.arrow).visibility = View.GONE

        secondDetailBlock.findViewById<View>(R.id.card_help)
            .findViewById<ImageView>(R.id.arrow).visibility = View.GONE
        secondDetailBlock.findViewById<View>(R.id.card_car_detail)
            .findViewById<ImageView>(R.id.arrow).visibility = View.GONE

        witnessBlock.findViewById<View>(R.id.card_help_witness)
            .findViewById<ImageView>(R.id.arrow).visibility = View.GONE

        mapView = view.findViewById(R.id.mapView)

        generalAngelsCard.findViewById<View>(R.id.view_color)
            .setBackgroundColor(ContextCompat.getColor(context!!, R.color.cayan_blue))
        generalAngelsCard.findViewById<TextView>(R.id.card_text).text = getString(R.string.general_angels_text)
        // Starting at false makes the first toggle rotate an arrow from 0 to -180 degrees.
        animateFlag = false
        // Every block starts collapsed; the participant, witness and other blocks below are hidden
        // the same way until their card is tapped.
        generalAngelsBlock.visibility = View.GONE

        generalAngelsBlock.findViewById<TextView>(R.id.card_text).text = getString(R.string.general_location_text)

        // The block is looked up again by id here; it is the same view already held in
        // generalAngelsBlock.
        generalAngelsCard.setOnClickListener(
            sectionClickListener(
                generalAngelsCard.findViewById(R.id.arrow),
                view.findViewById(R.id.block_general_angels)
            )
        )

        firstDetailCard.findViewById<View>(R.id.view_color)
            .setBackgroundColor(ContextCompat.getColor(context!!, R.color.deep_blue))
        firstDetailCard.findViewById<TextView>(R.id.card_text).text = "Фото ТС участника"
        firstDetailBlock.visibility = View.GONE

        firstDetailBlock.findViewById<View>(R.id.card_help)
            .findViewById<TextView>(R.id.card_text).text = getString(R.string.state_number_text)

        firstDetailBlock.findViewById<View>(R.id.card_car_detail)
            .findViewById<TextView>(R.id.card_text).text = getString(R.string.damaged_car_parts_text)

        firstDetailCard.setOnClickListener(
            sectionClickListener(
                firstDetailCard.findViewById(R.id.arrow),
                firstDetailBlock
            )
        )

        secondDetailCard.findViewById<View>(R.id.view_color)
            .setBackgroundColor(ContextCompat.getColor(context!!, R.color.purple))
        secondDetailCard.findViewById<TextView>(R.id.card_text).text = "Фото ТС другого участника"
        secondDetailBlock.visibility = View.GONE

        secondDetailBlock.findViewById<View>(R.id.card_help)
            .findViewById<TextView>(R.id.card_text).text = getString(R.string.state_number_text)

        secondDetailBlock.findViewById<View>(R.id.card_car_detail)
            .findViewById<TextView>(R.id.card_text).text = getString(R.string.damaged_car_parts_text)

        secondDetailCard.setOnClickListener(
            sectionClickListener(
                secondDetailCard.findViewById(R.id.arrow),
                secondDetailBlock
            )
        )

        witnessCard.findViewById<View>(R.id.view_color)
            .setBackgroundColor(ContextCompat.getColor(context!!, R.color.orange))
        witnessCard.findViewById<TextView>(R.id.card_text).text = getString(R.string.witness_text)
        witnessBlock.visibility = View.GONE

        witnessBlock.findViewById<TextView>(R.id.card_text).text = "Гос. номер свидетеля и вид"

        witnessCard.setOnClickListener(
            sectionClickListener(
                witnessCard.findViewById(R.id.arrow),
                witnessBlock
            )
        )

        otherCard.findViewById<View>(R.id.view_color)
            .setBackgroundColor(ContextCompat.getColor(context!!, R.color.pink))
        otherCard.findViewById<TextView>(R.id.card_text).text = getString(R.string.other_text)
        otherBlock.visibility = View.GONE

        otherCard.setOnClickListener(
            sectionClickListener(
                otherCard.findViewById(R.id.arrow),
                otherBlock
            )
        )

        // Tile source and zoom are set once here; onResume only recentres the map on the accident
        // point.
        mapView.setTileSource(TileSourceFactory.MAPNIK)
        mapView.controller.setZoom(18.0)

        // The adapters are lateinit fields read by refresh, so they must be built here before
        // onResume calls refresh.
        setUpFirstParticipantDetailsAdapter()
        setUpSecondParticipantDetailsAdapter()
        setUpOtherBlockAdapter()

        // Indices 0 to 2 match the indexInSection values refresh uses to put photos on these three
        // buttons.
        generalAngelsFirstButton.setOnClickListener(photoButtonClickListener(AccidentInfoSection.GENERAL_PERSPECTIVES.ordinal, 0, null))
        generalAngelsSecondButton.setOnClickListener(photoButtonClickListener(AccidentInfoSection.GENERAL_PERSPECTIVES.ordinal, 1, null))
        generalAngelsThirdButton.setOnClickListener(photoButtonClickListener(AccidentInfoSection.GENERAL_PERSPECTIVES.ordinal, 2, null))

        // Each participant has one number-plate photo slot, at index 0 of its own section.
        firstDetailBlock.findViewById<ImageButton>(R.id.photo_button)
            .setOnClickListener(photoButtonClickListener(AccidentInfoSection.FIRST_PARTICIPANT_NUMBER.ordinal, 0, null))
        secondDetailBlock.findViewById<ImageButton>(R.id.photo_button)
            .setOnClickListener(photoButtonClickListener(AccidentInfoSection.SECOND_PARTICIPANT_NUMBER.ordinal, 0, null))

        // The witness block has two slots, indices 0 and 1, which refresh fills from WITNESS
        // photos with the same indices.
        witnessBlock.findViewById<ImageButton>(R.id.first_button)
            .setOnClickListener(photoButtonClickListener(AccidentInfoSection.WITNESS.ordinal, 0, null))
        witnessBlock.findViewById<ImageButton>(R.id.second_button)
            .setOnClickListener(photoButtonClickListener(AccidentInfoSection.WITNESS.ordinal, 1, null))

    }

    /**
     * Shows the first participant's detail photos in a two-column grid; clicks go through the
     * shared photo listener factory with the FIRST_PARTICIPANT_DETAILS ordinal given to the
     * adapter.
     */
    private fun setUpFirstParticipantDetailsAdapter() {
        firstParticipantDetailsAdapter =
            CarDetailsAdapter(layoutInflater, AccidentInfoSection.FIRST_PARTICIPANT_DETAILS.ordinal, false)

        firstDetailBlock.findViewById<RecyclerView>(R.id.detailPhotos).run {
            layoutManager = GridLayoutManager(activity, 2)
            adapter = firstParticipantDetailsAdapter
        }

        firstParticipantDetailsAdapter.onClickListener = photoButtonClickListener
    }

    /**
     * Same setup as the first participant, but bound to the second block and the
     * SECOND_PARTICIPANT_DETAILS ordinal.
     */
    private fun setUpSecondParticipantDetailsAdapter() {
        secondParticipantDetailsAdapter =
            CarDetailsAdapter(layoutInflater, AccidentInfoSection.SECOND_PARTICIPANT_DETAILS.ordinal, false)

        secondDetailBlock.findViewById<RecyclerView>(R.id.detailPhotos).run {
            layoutManager = GridLayoutManager(activity, 2)
            adapter = secondParticipantDetailsAdapter
        }

        secondParticipantDetailsAdapter.onClickListener = photoButtonClickListener
    }

    /**
     * The other-photos block is a vertical list, unlike the two-column participant grids.
     */
    private fun setUpOtherBlockAdapter() {
        otherBlockAdapter =
            BlockOtherAdapter(layoutInflater, AccidentInfoSection.OTHER.ordinal, false)

        otherBlock.run {
            layoutManager = LinearLayoutManager(activity)
            adapter = otherBlockAdapter
        }

        // Seeds the list with one empty entry; refresh replaces it only when OTHER photos exist,
        // so with none this entry stays.
        otherBlockAdapter.setData(*arrayOf(BlockOtherAdapter.Entity.empty()))
        otherBlockAdapter.onClickListener = photoButtonClickListener
    }

    /**
     * All text is re-read from accident on every resume, so the rows show the field values current
     * at the time the screen comes back.
     */
    override fun onResume() {
        super.onResume()

        view!!.findViewById<TextView>(R.id.address).text = accident?.address
        // The user-entered date takes precedence; the recorded date is used only when userDate is
        // null.
        val userDate = accident?.userDate ?: accident?.date
        view!!.findViewById<TextView>(R.id.titleDateAndTime).text =
            DateFormatter.formatDateTimeWithoutSeconds(userDate)

        view!!.findViewById<LinearLayout>(R.id.firstParticipantSection).findViewById<View>(R.id.transportTypeItem).findViewById<TextView>(R.id.card_title_text).text =
            "Тип транспортного средства"
        // Only the exact string "2" selects the first label; any other value, and a null accident
        // or type, gives the passenger-car label.
        view!!.findViewById<LinearLayout>(R.id.firstParticipantSection).findViewById<View>(R.id.transportTypeItem).findViewById<TextView>(R.id.card_subtitle_text).text =
            if (accident?.firstParticipantVehicleType == "2") "Иное транспортное средство" else "Легковой автомобиль"
        view!!.findViewById<LinearLayout>(R.id.firstParticipantSection).findViewById<View>(R.id.transportTypeItem).findViewById<ImageView>(R.id.arrow).visibility =
            View.GONE

        view!!.findViewById<LinearLayout>(R.id.firstParticipantSection).findViewById<View>(R.id.policyItem).findViewById<TextView>(R.id.card_title_text).text =
            "Полис ОСАГО"
        view!!.findViewById<LinearLayout>(R.id.firstParticipantSection).findViewById<View>(R.id.policyItem).findViewById<TextView>(R.id.card_subtitle_text).text =
            accident?.secondParticipantPolicyId
        view!!.findViewById<LinearLayout>(R.id.firstParticipantSection).findViewById<View>(R.id.policyItem).findViewById<ImageView>(R.id.arrow).visibility =
            View.GONE

        view!!.findViewById<LinearLayout>(R.id.firstParticipantSection).findViewById<View>(R.id.driverLicenseItem).findViewById<TextView>(R.id.card_title_text).text =
            "Данные водительского удостоверения"

        // Launched on the view lifecycle scope, so the lookup is cancelled if the view is
        // destroyed before it returns.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val drivingLicense =
                DrivingLicenseRepository.getDrivingLicenseForUserAsync(accident?.userId)
            // Edited values take precedence over the originals, field by field; a missing one is
            // left out, so with no license found the text is empty.
            val series = drivingLicense?.updatedSeries ?: drivingLicense?.series
            val number = drivingLicense?.updatedNumber ?: drivingLicense?.number
            // For example, series "77 00" with number "123456" gives "77 00 123456"; with only the
            // series present it gives just "77 00", without a trailing space.
            val driverLicenseInfo = listOfNotNull(series, number).joinToString(" ")
            // A non-null drivingLicenseTitle on the accident wins over the text built from the
            // repository.
            view!!.findViewById<LinearLayout>(R.id.firstParticipantSection)
                .findViewById<View>(R.id.driverLicenseItem)
                .findViewById<TextView>(R.id.card_subtitle_text).text =
                accident?.drivingLicenseTitle ?: driverLicenseInfo
        }

        view!!.findViewById<LinearLayout>(R.id.firstParticipantSection).findViewById<View>(R.id.driverLicenseItem).findViewById<ImageView>(R.id.arrow).visibility =
            View.GONE

        view!!.findViewById<LinearLayout>(R.id.secondParticipantSection).findViewById<View>(R.id.transportTypeItem).findViewById<TextView>(R.id.card_title_text).text =
            "Тип транспортного средства"
        // Same mapping as for the first participant, applied to secondParticipantVehicleType.
        view!!.findViewById<LinearLayout>(R.id.secondParticipantSection).findViewById<View>(R.id.transportTypeItem).findViewById<TextView>(R.id.card_subtitle_text).text =
            if (accident?.secondParticipantVehicleType == "2") "Иное транспортное средство" else "Легковой автомобиль"
        view!!.findViewById<LinearLayout>(R.id.secondParticipantSection).findViewById<View>(R.id.transportTypeItem).findViewById<ImageView>(R.id.arrow).visibility =
            View.GONE

        view!!.findViewById<LinearLayout>(R.id.secondParticipantSection).findViewById<View>(R.id.policyItem).findViewById<TextView>(R.id.card_title_text).text =
            "Полис ОСАГО"

        // Each missing policy field prints as "null" through the string template, so with both
        // absent the text is "null null". This coroutine also replaces the first participant's
        // policy subtitle set above with firstParticipantPolicyTitle.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            view!!.findViewById<LinearLayout>(R.id.secondParticipantSection)
                .findViewById<View>(R.id.policyItem)
                .findViewById<TextView>(R.id.card_subtitle_text).text =
                "${accident?.secondParticipantPolicySerial} ${accident?.secondParticipantPolicyNumber}"
            view!!.findViewById<LinearLayout>(R.id.firstParticipantSection)
                .findViewById<View>(R.id.policyItem)
                .findViewById<TextView>(R.id.card_subtitle_text).text =
                accident?.firstParticipantPolicyTitle
        }

        view!!.findViewById<LinearLayout>(R.id.secondParticipantSection).findViewById<View>(R.id.policyItem).findViewById<ImageView>(R.id.arrow).visibility =
            View.GONE

        view!!.findViewById<TextView>(R.id.comment).text = accident?.comment
        view!!.findViewById<TextView>(R.id.mapAddress).text = accident?.editAddress

        // Starts empty on each resume and is handed to the new map listener together with the
        // icon.
        val userMarkers = mutableListOf<GeoPoint>()
        val iconDrawable = ContextCompat.getDrawable(context!!, R.drawable.ic_location)
        // When no coordinates are returned, the map is not centred and no new listener is added
        // during this resume.
        AccidentRepository.getLatLon(accident)?.run {
            // The block is queued on the map view's message queue, so it runs after the current
            // onResume work has finished.
            mapView.post {
                val point = GeoPoint(first, second)
                mapView.controller.animateTo(point)
                // A new listener is added on every onResume and removed in onPause, so one listens
                // at a time.
                mapListener = AccidentMapListener(userMarkers, point, this@AccidentDetailsFragment, iconDrawable!!)
                mapView.addMapListener(mapListener)
            }
        }

        // Resumes the map itself; paired with mapView.onPause in onPause.
        mapView.onResume()

        // Photos are reloaded on every resume, after the text rows are set.
        refresh()
    }

    /**
     * Fetches the accident's photos, converts them to PhotoInfo and places each one according to
     * its section ordinal and indexInSection. It is internal so other code in the module can call
     * it to reload the photos.
     */
    internal fun refresh() {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val photosList = AccidentRepository.getPhotosAsync(accident?.id).map { PhotoInfo.from(it) }

            // Button i gets the GENERAL_PERSPECTIVES photo with index i; when none matches, a null
            // Uri is passed.
            arrayOf(generalAngelsFirstButton, generalAngelsSecondButton, generalAngelsThirdButton).forEachIndexed { i, imageButton ->
                imageButton.setRoundedImage(activity!!, photosList.filter { it.section == AccidentInfoSection.GENERAL_PERSPECTIVES.ordinal }.firstOrNull { it.indexInSection == i }?.filePath?.let { Uri.parse(it) }, 4F)
            }

            // Unlike the general buttons, this button is only updated when a photo exists, so
            // otherwise it keeps its current image.
            photosList.filter { it.section == AccidentInfoSection.FIRST_PARTICIPANT_NUMBER.ordinal }.firstOrNull { it.indexInSection == 0 }?.filePath?.let {
                firstDetailBlock.findViewById<ImageButton>(R.id.photo_button).run {
                    setRoundedImage(activity!!, Uri.parse(it), 4F)
                }
            }

            photosList.filter { it.section == AccidentInfoSection.SECOND_PARTICIPANT_NUMBER.ordinal }.firstOrNull { it.indexInSection == 0 }?.filePath?.let {
                secondDetailBlock.findViewById<ImageButton>(R.id.photo_button).run {
                    setRoundedImage(activity!!, Uri.parse(it), 4F)
                }
            }

            // An adapter is updated only when its section has photos, so an empty result leaves
            // the adapter's earlier data in place.
            photosList.filter { it.section == AccidentInfoSection.FIRST_PARTICIPANT_DETAILS.ordinal }.map { CarDetailsAdapter.Entity.from(it) }.takeIf { it.isNotEmpty() }?.let { firstParticipantDetailsAdapter.setData(it, false)}
            photosList.filter { it.section == AccidentInfoSection.SECOND_PARTICIPANT_DETAILS.ordinal }.map { CarDetailsAdapter.Entity.from(it) }.takeIf { it.isNotEmpty() }?.let { secondParticipantDetailsAdapter.setData(it, false)}

            // The WITNESS photos are filtered once here, and both slots search that list by index.
            photosList.filter { it.section == AccidentInfoSection.WITNESS.ordinal }.run {
                firstOrNull { it.indexInSection == 0 }?.filePath?.let {
                    witnessBlock.findViewById<ImageButton>(R.id.first_button).run {
                        setRoundedImage(activity!!, Uri.parse(it), 4F)
                    }
                }

                firstOrNull { it.indexInSection == 1 }?.filePath?.let {
                    witnessBlock.findViewById<ImageButton>(R.id.second_button).run {
                        setRoundedImage(activity!!, Uri.parse(it), 4F)
                    }
                }
            }

            // The converted list is copied into an ArrayList for setData; with no OTHER photos the
            // seeded empty entry stays.
            photosList.filter { it.section == AccidentInfoSection.OTHER.ordinal }.map { BlockOtherAdapter.Entity.from(it, false) }.takeIf { it.isNotEmpty() }?.let { otherBlockAdapter.setData(ArrayList(it), false) }

            // The witness and other cards appear only when their section has at least one photo;
            // for example, zero OTHER photos sets otherCard to GONE, which also hides its toggle.
            witnessCard.visibility = if (photosList.filter { it.section == AccidentInfoSection.WITNESS.ordinal }.size > 0) View.VISIBLE else View.GONE
            otherCard.visibility = if (photosList.filter { it.section == AccidentInfoSection.OTHER.ordinal }.size > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Each call animates from an explicit start angle, so the view jumps to that angle before
     * rotating: with the flag false it turns from 0 to -180, with it true from -180 back to 0.
     */
    internal fun View.animateRotate() {
        if (animateFlag) {
            ObjectAnimator.ofFloat(this, "rotation", -180F, 0F).start()
            animateFlag = false
        } else {
            ObjectAnimator.ofFloat(this, "rotation", 0F, -180F).start()
            animateFlag = true
        }
    }

    /**
     * Removes the listener stored by onResume before pausing the map, so resuming adds a fresh
     * listener without stacking it on the previous one.
     */
    override fun onPause() {
        super.onPause()

        mapView.removeMapListener(mapListener)
        mapView.onPause()
    }

    companion object {
        /**
         * The accident is held in a field and also in the arguments bundle, from which a fragment
         * that the system recreates takes it again.
         */
        fun newInstance(accident: Accident?) =
            AccidentDetailsFragment().apply {
                // Accident must be Serializable to go into the bundle; a null accident is stored
                // as null and read back as null.
                arguments = Bundle().apply { putSerializable("accident", accident) }
                this.accident = accident
            }
    }
}
