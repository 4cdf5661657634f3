/*
 * Runs the accident photo step: five collapsible sections (general angels, first member, second
 * member, witness, other), where tapping a header toggles its detail block and the image buttons
 * start photo capture or deletion. onViewCreated finds the views, labels them and wires each
 * button to listener factories keyed by an AccidentInfoSection ordinal and an index within that
 * section. Three RecyclerView adapters receive the same factories for their rows. onResume runs
 * refreshIfNeededAsync, which reads each section's photos from AccidentRepository and shows a
 * thumbnail or a gray placeholder in each slot; needsRefresh limits this to once per view. Camera
 * results come back through onActivityResult and are handed to an action object on the main
 * thread.
 */
package com.ru.autoins.accidents

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.omega_r.libs.OmegaCenterIconButton
import com.ru.autoins.BaseActivity
import com.ru.autoins.R
import com.ru.autoins.camera.CameraActivity
import com.ru.autoins.car_details.BlockOtherAdapter
import com.ru.autoins.car_details.CarDetailsActivity
import com.ru.autoins.car_details.CarDetailsAdapter
import com.ru.autoins.car_details.PhotoRequirementsActivity
import com.ru.autoins.model.AccidentInfoSection
import com.ru.autoins.model.utility.PhotoInfo
import com.ru.autoins.repository.AccidentRepository
import com.ru.autoins.utility.setRoundedImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Acts as one step of a multi-step flow. It gets its navigation callbacks from newInstance and its
 * photo data from AccidentRepository, and it implements IOnNavigatePrevious so a host can send a
 * back request to it.
 */
class PhotoFragment : Fragment(), IOnNavigatePrevious
{
    // The callbacks are lateinit, and newInstance is the only shown code that sets them. If they
    // are invoked on an instance built any other way, an UninitializedPropertyAccessException is
    // thrown.
    internal lateinit var onNextStep : () -> Unit
    internal lateinit var onPrevStep : () -> Unit

    // Forwards the interface's back request unchanged to the callback supplied in newInstance.
    override fun onPrev()
    {
        onPrevStep.invoke()
    }
    
    /********************************************************************************************
     * UI Elements
     ********************************************************************************************/
    private lateinit var rootView: View
    // Each section is a header view (generalAngels, firstMember, secondMember, witness, other)
    // paired with a detail block that the header's click toggles. The detail blocks are internal
    // so that code in the same module can reach them.
    private lateinit var generalAngels: View
    internal lateinit var generalAngelsBlock: View
    private lateinit var firstMember : View
    internal lateinit var firstDetail : View
    private lateinit var secondMember : View
    internal lateinit var secondDetail : View
    private lateinit var witness : View
    internal lateinit var witnessDetail : View
    private lateinit var other : View
    private lateinit var blockOther : RecyclerView
    private lateinit var nextStepButton : OmegaCenterIconButton

    /********************************************************************************************
     * Listeners
     ********************************************************************************************/
    // Expands or collapses a section and turns its arrow
    private val sectionClickListener : (View, View) -> (View) -> Unit = { arrow, block ->
        SectionClickAction(this, arrow, block)
    }

    // Each listener property is a curried factory. Calling it with a section ordinal, an index
    // within the section and any extra argument returns a (View) -> Unit that is passed to
    // setOnClickListener or to an adapter. Example: photoButtonClickListener(WITNESS.ordinal, 1,
    // title) builds the handler for the witness's second slot.
    private val photoButtonClickListener : (Int, Int, String?) -> (View) -> Unit = { section, indexInSection, title ->
        PhotoButtonClickAction(section, indexInSection, title, this)
    }

    // The target argument identifies what the delete acts on. Depending on the slot it is a whole
    // block or a single photo button, and it is later passed to deletePhoto.
    private val deletePhotoButtonClickListener : (Int, Int, Any) -> (View) -> Unit = { section, indexInSection, target ->
        PhotoFragmentDeletePhotoButtonClickListener(this, target, section, indexInSection)
    }

    // Used only by the other-block adapter, which calls it with a row's section and index to get
    // an Editable handler for that row's comment.
    private val commentChangedListener : (Int, Int) -> (Editable) -> Unit = { section, indexInSection ->
        PhotoFragmentCommentChangedListener(section, indexInSection)
    }

    // Produces a click handler that shows the given message. The help arrows below pass in an
    // already formatted string.
    private val showInfoDialogListener : (String) -> (View) -> Unit = { message ->
        ShowInfoDialogAction(this, message)
    }

    // Casting activity to BaseActivity throws ClassCastException if the host is any other
    // activity. The toolbar lookups need the view from onCreateView, so they cannot run earlier.
    override fun onActivityCreated(savedInstanceState : Bundle?)
    {
        super.onActivityCreated(savedInstanceState)

        // Update toolbar
        requireView().findViewById<View>(R.id.toolbarLayout)
            .findViewById<TextView>(R.id.toolbarText)
            .text = getString(R.string.photo_app_bar_title)
        (activity as BaseActivity).attachToolbar(requireView().findViewById<View>(R.id.toolbarLayout)
            .findViewById<Toolbar>(R.id.toolbar))
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View?
    {
        // The inflated view is kept in rootView and is not attached to container here; the
        // fragment manager attaches it.
        rootView = inflater.inflate(R.layout.fragment_photo, container, false)
        return rootView
    }

    // Setup must follow this order: find the views, then label them and set visibility, then wire
    // listeners, then build the adapters. The adapters look up RecyclerViews inside firstDetail
    // and secondDetail and need blockOther, so those views must already be assigned.
    override fun onViewCreated(view : View, savedInstanceState : Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // Initialise UI
        firstDetail = view.findViewById(R.id.first_detail)
        generalAngelsBlock = view.findViewById(R.id.block_general_angels)
        generalAngels = view.findViewById(R.id.general_angels)
        firstMember = view.findViewById(R.id.first_member)
        secondMember = view.findViewById(R.id.second_member)
        nextStepButton = view.findViewById(R.id.nextStepButton)
        secondDetail = view.findViewById(R.id.second_detail)
        witness = view.findViewById(R.id.witness)
        witnessDetail = view.findViewById(R.id.witness_details)
        other = view.findViewById(R.id.other)
        blockOther = view.findViewById(R.id.block_other)
        // Nothing here checks whether any photos have been taken; the click goes straight to the
        // step callback.
        nextStepButton.setOnClickListener {
            onNextStep.invoke()
        }

        // context!! throws if the fragment is detached. onViewCreated only runs while it is
        // attached, so the assertion holds on this path.
        generalAngels.findViewById<View>(R.id.view_color).setBackgroundColor(ContextCompat.getColor(context!!, R.color.cayan_blue))
        generalAngels.findViewById<TextView>(R.id.card_text).text = getString(R.string.general_angels_text)
        // animateFlag lives in the companion object, so one value is shared by every PhotoFragment
        // instance. Each new view resets it to false here.
        animateFlag = false
        // The general-angels block starts expanded. The detail blocks of the other four sections
        // start as GONE below.
        generalAngelsBlock.visibility = View.VISIBLE
        generalAngelsBlock.findViewById<TextView>(R.id.card_text).text = getString(R.string.general_location_text)
        // Each help arrow formats text_for_top_sheet with a section-specific phrase and opens an
        // info dialog with the result. Some phrases come from resources and some are written
        // inline.
        generalAngelsBlock.findViewById<View>(R.id.card_help_general).findViewById<ImageView>(R.id.arrow).setOnClickListener(
            showInfoDialogListener(
                getString(R.string.text_for_top_sheet, getString(R.string.general_respectives))
            )
        )
        firstMember.findViewById<View>(R.id.view_color).setBackgroundColor(ContextCompat.getColor(context!!, R.color.deep_blue))
        firstMember.findViewById<TextView>(R.id.card_text).text = getString(R.string.first_member_text)
        // Starts collapsed. refreshParticipantNumberBlock or the damage-photo refresh later
        // expands it if a photo already exists for this participant.
        firstDetail.visibility = View.GONE
        firstDetail.findViewById<View>(R.id.card_help).findViewById<TextView>(R.id.card_text).text = getString(R.string.state_number_text)
        firstDetail.findViewById<View>(R.id.card_help).findViewById<ImageView>(R.id.arrow).setOnClickListener(
            showInfoDialogListener(
                getString(R.string.text_for_top_sheet, getString(R.string.vin_first))
            )
        )
        firstDetail.findViewById<View>(R.id.card_car_detail).findViewById<TextView>(R.id.card_text).text = getString(R.string.damaged_car_parts_text)
        firstDetail.findViewById<View>(R.id.card_car_detail)
            .findViewById<ImageView>(R.id.arrow).setOnClickListener(
                showInfoDialogListener(
                    getString(R.string.text_for_top_sheet, "повреждённую деталь")
                )
            )
        secondMember.findViewById<View>(R.id.view_color).setBackgroundColor(ContextCompat.getColor(context!!, R.color.purple))
        secondMember.findViewById<TextView>(R.id.card_text).text = getString(R.string.second_memeber_text)
        secondDetail.visibility = View.GONE
        secondDetail.findViewById<View>(R.id.card_help).findViewById<TextView>(R.id.card_text).text = getString(R.string.state_number_text)
        secondDetail.findViewById<View>(R.id.card_help).findViewById<ImageView>(R.id.arrow).setOnClickListener(
            showInfoDialogListener(
                getString(R.string.text_for_top_sheet, getString(R.string.vin_second))
            )
        )
        secondDetail.findViewById<View>(R.id.card_car_detail).findViewById<TextView>(R.id.card_text).text = getString(R.string.damaged_car_parts_text)
        secondDetail.findViewById<View>(R.id.card_car_detail)
            .findViewById<ImageView>(R.id.arrow).setOnClickListener(
                showInfoDialogListener(
                    getString(R.string.text_for_top_sheet, "повреждённую деталь")
                )
            )
        witness.findViewById<View>(R.id.view_color).setBackgroundColor(ContextCompat.getColor(context!!, R.color.orange))
        witness.findViewById<TextView>(R.id.card_text).text = getString(R.string.witness_text)
        // Starts collapsed. refreshWitnessBlock sets this visibility on every refresh, showing the
        // block only when at least one witness photo exists.
        witnessDetail.visibility = View.GONE
        witnessDetail.findViewById<TextView>(R.id.card_text).text = "Гос. номер свидетеля и вид"
        witnessDetail.findViewById<ImageView>(R.id.arrow).setOnClickListener(
            showInfoDialogListener(
                getString(
                    R.string.text_for_top_sheet,
                    "Гос.номер/VIN автомобиля свидетеля и общий вид происшествия с автомобилем свидетеля"
                )
            )
        )
        other.findViewById<View>(R.id.view_color).setBackgroundColor(ContextCompat.getColor(context!!, R.color.pink))
        other.findViewById<TextView>(R.id.card_text).text = getString(R.string.other_text)
        // Hidden at first. refreshIfNeededAsync only makes it visible when the OTHER section
        // already holds photos.
        blockOther.visibility = View.GONE


        // Initialise event handlers
        generalAngels.setOnClickListener(sectionClickListener(generalAngels.findViewById<ImageView>(R.id.arrow), generalAngelsBlock))
        firstMember.setOnClickListener(sectionClickListener(firstMember.findViewById<ImageView>(R.id.arrow), firstDetail))
        secondMember.setOnClickListener(sectionClickListener(secondMember.findViewById<ImageView>(R.id.arrow), secondDetail))
        witness.setOnClickListener(sectionClickListener(witness.findViewById<ImageView>(R.id.arrow), witnessDetail))
        other.setOnClickListener(sectionClickListener(other.findViewById<ImageView>(R.id.arrow), blockOther))

        // The general section has three fixed slots with indices 0, 1 and 2. Each slot's delete
        // button uses the same index, so deleting a slot clears exactly the photo that its button
        // captured.
        generalAngelsBlock.findViewById<ImageButton>(R.id.first_button_general).setOnClickListener(
            photoButtonClickListener(AccidentInfoSection.GENERAL_PERSPECTIVES.ordinal, 0, getString(R.string.general_respectives))
        )
        generalAngelsBlock.findViewById<ImageButton>(R.id.second_button_general).setOnClickListener(
            photoButtonClickListener(AccidentInfoSection.GENERAL_PERSPECTIVES.ordinal, 1, getString(R.string.general_respectives))
        )
        generalAngelsBlock.findViewById<ImageButton>(R.id.third_button_general).setOnClickListener(
            photoButtonClickListener(AccidentInfoSection.GENERAL_PERSPECTIVES.ordinal, 2, getString(R.string.general_respectives))
        )
        // The general and witness deletes pass the whole block as target. The participant-number
        // deletes below pass the single photo button instead.
        generalAngelsBlock.findViewById<ImageButton>(R.id.button_delete_general_first).setOnClickListener(
            deletePhotoButtonClickListener(AccidentInfoSection.GENERAL_PERSPECTIVES.ordinal, 0, generalAngelsBlock)
        )
        generalAngelsBlock.findViewById<ImageButton>(R.id.button_delete_general_second).setOnClickListener(
            deletePhotoButtonClickListener(AccidentInfoSection.GENERAL_PERSPECTIVES.ordinal, 1, generalAngelsBlock)
        )
        generalAngelsBlock.findViewById<ImageButton>(R.id.button_delete_general_third).setOnClickListener(
            deletePhotoButtonClickListener(AccidentInfoSection.GENERAL_PERSPECTIVES.ordinal, 2, generalAngelsBlock)
        )

        // Each participant-number section has exactly one photo, always at index 0.
        // refreshParticipantNumberBlock likewise reads only the first photo of the section.
        firstDetail.findViewById<ImageButton>(R.id.photo_button).setOnClickListener(
            photoButtonClickListener(AccidentInfoSection.FIRST_PARTICIPANT_NUMBER.ordinal, 0, getString(R.string.vin_first))
        )
        firstDetail.findViewById<ImageButton>(R.id.delete_button_number).setOnClickListener(
            deletePhotoButtonClickListener(AccidentInfoSection.FIRST_PARTICIPANT_NUMBER.ordinal, 0, firstDetail.findViewById<ImageButton>(R.id.photo_button))
        )

        secondDetail.findViewById<ImageButton>(R.id.photo_button).setOnClickListener(
            photoButtonClickListener(AccidentInfoSection.SECOND_PARTICIPANT_NUMBER.ordinal, 0, getString(R.string.vin_second))
        )
        secondDetail.findViewById<ImageButton>(R.id.delete_button_number).setOnClickListener(
            deletePhotoButtonClickListener(AccidentInfoSection.SECOND_PARTICIPANT_NUMBER.ordinal, 0, secondDetail.findViewById<ImageButton>(R.id.photo_button))
        )

        // The two witness slots are indexed 0 and 1, but they use different title strings:
        // vin_witness for slot 0 and details_witness for slot 1.
        witnessDetail.findViewById<ImageButton>(R.id.first_button).setOnClickListener(
            photoButtonClickListener(AccidentInfoSection.WITNESS.ordinal, 0, getString(R.string.vin_witness))
        )
        witnessDetail.findViewById<ImageButton>(R.id.button_delete_first).setOnClickListener(
            deletePhotoButtonClickListener(AccidentInfoSection.WITNESS.ordinal, 0, witnessDetail)
        )
        witnessDetail.findViewById<ImageButton>(R.id.button_delete_second).setOnClickListener(
            deletePhotoButtonClickListener(AccidentInfoSection.WITNESS.ordinal, 1, witnessDetail)
        )
        witnessDetail.findViewById<ImageButton>(R.id.second_button).setOnClickListener(
            photoButtonClickListener(AccidentInfoSection.WITNESS.ordinal, 1, getString(R.string.details_witness))
        )

        // These must run after the field lookups above. The adapters stay lateinit until then, and
        // refreshIfNeededAsync reads them.
        setUpFirstParticipantDetailsAdapter()
        setUpSecondParticipantDetailsAdapter()
        setUpOtherBlockAdapter()
    }

    /********************************************************************************************
     * Initialise adapter for damage photos of first participant
     ********************************************************************************************/
    internal lateinit var firstParticipantDetailsAdapter : CarDetailsAdapter
    // Damage photos for the first participant appear in a two-column grid inside firstDetail. The
    // adapter builds click and delete handlers from the fragment's factories using its own section
    // ordinal, FIRST_PARTICIPANT_DETAILS.
    private fun setUpFirstParticipantDetailsAdapter()
    {
        firstParticipantDetailsAdapter = CarDetailsAdapter(layoutInflater, AccidentInfoSection.FIRST_PARTICIPANT_DETAILS.ordinal, true)
        firstDetail.findViewById<RecyclerView>(R.id.detailPhotos).layoutManager = GridLayoutManager(activity, 2)
        firstDetail.findViewById<RecyclerView>(R.id.detailPhotos).adapter = firstParticipantDetailsAdapter
        firstParticipantDetailsAdapter.onClickListener = photoButtonClickListener
        firstParticipantDetailsAdapter.onDeleteClickListener = deletePhotoButtonClickListener
        // After any row is removed, AddFirstParticipantPlaceholder is built with this fragment and
        // invoked straight away in a main-thread coroutine. Because the launch is deferred, it
        // runs after the adapter's current notification has finished.
        firstParticipantDetailsAdapter.registerAdapterDataObserver(object : androidx.recyclerview.widget.RecyclerView.AdapterDataObserver() {
            override fun onItemRangeRemoved(positionStart : Int, itemCount : Int)
            {
                GlobalScope.launch (Dispatchers.Main)
                {
                    AddFirstParticipantPlaceholder(this@PhotoFragment)()
                }  // On first participant item remove launch (Dispatchers.Main)
            }  // On item range removed
        })
    }

    /********************************************************************************************
     * Initialise adapter for damage photos of second participant
     ********************************************************************************************/
    internal lateinit var secondParticipantDetailsAdapter : CarDetailsAdapter
    // Same setup as for the first participant, but bound to secondDetail and
    // SECOND_PARTICIPANT_DETAILS.
    private fun setUpSecondParticipantDetailsAdapter()
    {
        secondParticipantDetailsAdapter = CarDetailsAdapter(layoutInflater, AccidentInfoSection.SECOND_PARTICIPANT_DETAILS.ordinal, true)
        secondDetail.findViewById<RecyclerView>(R.id.detailPhotos).layoutManager = GridLayoutManager(activity, 2)
        secondDetail.findViewById<RecyclerView>(R.id.detailPhotos).adapter = secondParticipantDetailsAdapter
        secondParticipantDetailsAdapter.onClickListener = photoButtonClickListener
        secondParticipantDetailsAdapter.onDeleteClickListener = deletePhotoButtonClickListener
        secondParticipantDetailsAdapter.registerAdapterDataObserver(object : androidx.recyclerview.widget.RecyclerView.AdapterDataObserver() {
            override fun onItemRangeRemoved(positionStart : Int, itemCount : Int)
            {
                // After a row is removed, AddSecondParticipantPlaceholder is built and invoked in
                // a main-thread coroutine, so it runs after the removal notification returns.
                GlobalScope.launch (Dispatchers.Main)
                {
                    AddSecondParticipantPlaceholder(this@PhotoFragment)()
                }
            }
        })
    }

    /********************************************************************************************
     * Initialise adapter for photos of information panel
     ********************************************************************************************/
    internal lateinit var otherBlockAdapter : BlockOtherAdapter
    // The other section is a vertical list that starts with one empty entity, giving the user a
    // blank row to fill. Its rows can also carry comments, so this adapter additionally receives
    // commentChangedListener.
    private fun setUpOtherBlockAdapter()
    {
        otherBlockAdapter = BlockOtherAdapter(layoutInflater, AccidentInfoSection.OTHER.ordinal, true)
        blockOther.layoutManager = LinearLayoutManager(activity)
        blockOther.adapter = otherBlockAdapter
        // The spread operator passes the one-element array to setData's vararg form. The
        // list-plus-flag form of setData is used later, once real photos exist.
        otherBlockAdapter.setData(*arrayOf(BlockOtherAdapter.Entity.empty()))
        otherBlockAdapter.onClickListener = photoButtonClickListener
        otherBlockAdapter.onCommentChangedListener = commentChangedListener
        otherBlockAdapter.onDeleteClickListener = deletePhotoButtonClickListener
    }

    // True at construction and again after onDestroyView, so each new view hierarchy is
    // repopulated once. refreshIfNeededAsync clears it only after every section has refreshed.
    internal var needsRefresh = true

    override fun onResume()
    {
        super.onResume()

        // Because the coroutine runs in the view lifecycle scope, it is cancelled when the view is
        // destroyed, so no refresh touches views that no longer exist.
        viewLifecycleOwner.lifecycleScope.launch (Dispatchers.Main)
        {
            this@PhotoFragment.refreshIfNeededAsync()
        }
    }

    // Refreshes the sections in page order: general, first participant number and damage, second
    // participant number and damage, witness, then other. Each repository read suspends. If the
    // coroutine is cancelled at one of those points, the last line is never reached, needsRefresh
    // stays true, and the next onResume repeats the whole refresh.
    suspend internal fun refreshIfNeededAsync()
    {
        // Returns early when the fragment has no activity or when this view has already been
        // refreshed.
        if (activity == null || !needsRefresh) return

        refreshGeneralAngelsBlock()

        run {
            // Refresh photos for first participant number
            val section = AccidentInfoSection.FIRST_PARTICIPANT_NUMBER.ordinal
            val button = firstDetail.findViewById<ImageButton>(R.id.photo_button)
            val deleteButton = firstDetail.findViewById<ImageButton>(R.id.delete_button_number)
            refreshParticipantNumberBlock(section, firstDetail, button, deleteButton)
            // The number photo and the damage photos are read from two separate sections,
            // FIRST_PARTICIPANT_NUMBER and FIRST_PARTICIPANT_DETAILS, so either can exist without
            // the other.
            val photoInfos = AccidentRepository.getPhotoAsync(AccidentInfoSection.FIRST_PARTICIPANT_DETAILS.ordinal).map {PhotoInfo.from(it)}

            // With no damage photos, the adapter gets one empty entity and firstDetail's
            // visibility is left alone. With any photos, the block is forced open and the adapter
            // gets one entity per photo plus the repository's answer on whether more may be added.
            // Example: two stored photos produce two entities and setData(entities, canAdd).
            if (photoInfos.isEmpty())
            {
                firstParticipantDetailsAdapter.setData(*arrayOf(CarDetailsAdapter.Entity.empty()))
            }
            else
            {
                firstDetail.visibility = View.VISIBLE
                val entities = photoInfos.map { CarDetailsAdapter.Entity.from(it) }
                val userCanAddPhoto = AccidentRepository.canAddFirstParticipantDamagePhoto()
                firstParticipantDetailsAdapter.setData(entities, userCanAddPhoto)
            }
        }

        run {
            // Refresh photos for second participant number
            val section = AccidentInfoSection.SECOND_PARTICIPANT_NUMBER.ordinal
            val button = secondDetail.findViewById<ImageButton>(R.id.photo_button)
            val deleteButton = secondDetail.findViewById<ImageButton>(R.id.delete_button_number)
            refreshParticipantNumberBlock(section, secondDetail, button, deleteButton)
            // Mirrors the first-participant refresh, using the SECOND_PARTICIPANT sections and
            // canAddSecondParticipantDamagePhoto.
            val photoInfos = AccidentRepository.getPhotoAsync(AccidentInfoSection.SECOND_PARTICIPANT_DETAILS.ordinal).map {PhotoInfo.from(it)}
            if (photoInfos.isEmpty())
            {
                secondParticipantDetailsAdapter.setData(*arrayOf(CarDetailsAdapter.Entity.empty()))
            }
            else
            {
                secondDetail.visibility = View.VISIBLE
                secondParticipantDetailsAdapter.setData(photoInfos.map { CarDetailsAdapter.Entity.from(it) },
                    AccidentRepository.canAddSecondParticipantDamagePhoto())
            }
        }

        refreshWitnessBlock()

        // Refresh information panel photos
        run {
            // Non-empty results open blockOther and pass canAddPhoto to setData. An empty result
            // resets the list to one blank entity without changing its visibility.
            val photoInfos = AccidentRepository.getPhotoAsync(AccidentInfoSection.OTHER.ordinal).map {PhotoInfo.from(it)}
            if (photoInfos.isEmpty())
            {
                otherBlockAdapter.setData(*arrayOf(BlockOtherAdapter.Entity.empty()))
            }
            else
            {
                blockOther.visibility = View.VISIBLE
                otherBlockAdapter.setData(photoInfos.map { BlockOtherAdapter.Entity.from(it, true) },
                    AccidentRepository.canAddPhoto())
            }
        }

        needsRefresh = false
    }

    /********************************************************************************************
     * UI Helpers
     ********************************************************************************************/
    suspend internal fun refreshWitnessBlock()
    {
        // Check for witness photos
        val witnessPhotos = AccidentRepository.getPhotoAsync(AccidentInfoSection.WITNESS.ordinal).map {PhotoInfo.from(it)}
        val witnessPhotoFileName1 = witnessPhotos.find { it.indexInSection == 0 }?.filePath
        val witnessPhotoFileName2 = witnessPhotos.find { it.indexInSection == 1 }?.filePath

        // Unlike the participant blocks, this one is also collapsed when no witness photo exists,
        // so it closes again after the last photo is deleted.
        witnessDetail.visibility = if (witnessPhotos.isEmpty()) View.GONE else View.VISIBLE

        // Images are set only while an activity is present, because setRoundedImage takes it as an
        // argument. The delete-button visibility below is updated either way.
        activity?.let {
            if (witnessPhotoFileName1 == null)
            {
                witnessDetail.findViewById<ImageButton>(R.id.first_button).setImageResource(R.drawable.ic_photo_light_gray)
            }
            else
            {
                witnessDetail.findViewById<ImageButton>(R.id.first_button).setRoundedImage(it, Uri.parse(witnessPhotoFileName1), 4f)
            }
            if (witnessPhotoFileName2 == null)
            {
                witnessDetail.findViewById<ImageButton>(R.id.second_button).setImageResource(R.drawable.ic_photo_light_gray)
            }
            else
            {
                witnessDetail.findViewById<ImageButton>(R.id.second_button).setRoundedImage(it, Uri.parse(witnessPhotoFileName2), 4f)
            }
        }
        witnessDetail.findViewById<ImageButton>(R.id.button_delete_first).visibility = if (witnessPhotoFileName1 == null) View.GONE else View.VISIBLE
        witnessDetail.findViewById<ImageButton>(R.id.button_delete_second).visibility = if (witnessPhotoFileName2 == null) View.GONE else View.VISIBLE
    }

    // Uses the same slot-by-index mapping as the witness block, but with three slots (indices 0, 1
    // and 2). The block itself is always shown, whatever photos exist.
    suspend internal fun refreshGeneralAngelsBlock()
    {
        val photoInfos = AccidentRepository.getPhotoAsync(AccidentInfoSection.GENERAL_PERSPECTIVES.ordinal).map {PhotoInfo.from(it)}
        val photoFileName1 = photoInfos.find { it.indexInSection == 0 }?.filePath
        val photoFileName2 = photoInfos.find { it.indexInSection == 1 }?.filePath
        val photoFileName3 = photoInfos.find { it.indexInSection == 2 }?.filePath

        generalAngelsBlock.visibility = View.VISIBLE

        activity?.let {
            if (photoFileName1 == null)
            {
                generalAngelsBlock.findViewById<ImageButton>(R.id.first_button_general).setImageResource(R.drawable.ic_photo_light_gray)
            }
            else
            {
                generalAngelsBlock.findViewById<ImageButton>(R.id.first_button_general).setRoundedImage(it, Uri.parse(photoFileName1), 4f)
            }
            if (photoFileName2 == null)
            {
                generalAngelsBlock.findViewById<ImageButton>(R.id.second_button_general).setImageResource(R.drawable.ic_photo_light_gray)
            }
            else
            {
                generalAngelsBlock.findViewById<ImageButton>(R.id.second_button_general).setRoundedImage(it, Uri.parse(photoFileName2), 4f)
            }
            if (photoFileName3 == null)
            {
                generalAngelsBlock.findViewById<ImageButton>(R.id.third_button_general).setImageResource(R.drawable.ic_photo_light_gray)
            }
            else
            {
                generalAngelsBlock.findViewById<ImageButton>(R.id.third_button_general).setRoundedImage(it, Uri.parse(photoFileName3), 4f)
            }
        }
        generalAngelsBlock.findViewById<ImageButton>(R.id.button_delete_general_first).visibility = if (photoFileName1 == null) View.GONE else View.VISIBLE
        generalAngelsBlock.findViewById<ImageButton>(R.id.button_delete_general_second).visibility = if (photoFileName2 == null) View.GONE else View.VISIBLE
        generalAngelsBlock.findViewById<ImageButton>(R.id.button_delete_general_third).visibility = if (photoFileName3 == null) View.GONE else View.VISIBLE
    }

    // Shows the section's first photo, if there is one, on the given button. The block is only
    // ever expanded here, never collapsed, so a block the user opened stays open. The delete
    // button appears exactly when a photo exists.
    suspend internal fun refreshParticipantNumberBlock(section : Int, block : View, button : ImageButton, deleteButton : ImageButton)
    {
        // firstOrNull means only the first returned photo is used. An empty section gives null,
        // which selects the placeholder branch.
        val photoFileName = AccidentRepository.getPhotoAsync(section).map{PhotoInfo.from(it)}.firstOrNull()?.filePath
        if (photoFileName != null) block.visibility = View.VISIBLE
        activity?.let {
            if (photoFileName == null)
            {
                button.setImageResource(R.drawable.ic_photo_light_gray)
            }
            else
            {
                button.findViewById<ImageButton>(R.id.photo_button).setRoundedImage(it, Uri.parse(photoFileName), 4f)
            }
        }
        deleteButton.visibility = if (photoFileName == null) View.GONE else View.VISIBLE
    }

    // Toggles an arrow between 0 and -180 degrees and records the direction in the shared
    // animateFlag. Any nonzero rotation counts as open; for example, an arrow caught mid-animation
    // at -90 degrees is animated from -180 back to 0.
    internal fun animateRotate(view : View)
    {
        // Each arrow's own rotation tells its section's state.
        if (view.rotation != 0f)
        {
            ObjectAnimator.ofFloat(
                view, "rotation", -180f, 0f
            )
                .start()
            animateFlag = false
        }
        else
        {
            ObjectAnimator.ofFloat(
                view, "rotation", 0f, -180f
            )
                .start()
            animateFlag = true
        }
    }

    /********************************************************************************************
     * Take photo helper functions
     ********************************************************************************************/
    companion object
    {
        // Any code that starts a photo activity for this fragment must use this request code, or
        // onActivityResult ignores the result.
        const val REQUEST_TAKE_PHOTO = 3001
        private var animateFlag : Boolean = false
        // Needed because the step callbacks are functions, which cannot go into the arguments
        // Bundle. They are assigned directly to the new instance instead.
        fun newInstance(next : () -> Unit, prev : () -> Unit) : PhotoFragment
        {
            val fragment = PhotoFragment()
            fragment.arguments = Bundle().apply {}
            fragment.onNextStep = next
            fragment.onPrevStep = prev
            return fragment
        }
    }

    // Handles only successful REQUEST_TAKE_PHOTO results that carry a PhotoInfo extra with a
    // non-empty file path. Every other case returns without effect.
    override fun onActivityResult(requestCode : Int, resultCode : Int, data : Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        // Nothing to do if the operation was cancelled
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode)
        {
            REQUEST_TAKE_PHOTO ->
            {
                // The as? cast gives null when the PhotoInfo extra is missing or of another type,
                // and the elvis operator then returns.
                val photoInfo = data?.getSerializableExtra("PhotoInfo") as? PhotoInfo ?: return
                // If the photo failed to be taken, return
                val fileName = photoInfo.filePath
                if (fileName == null || fileName.isEmpty()) return

                // Handle the taken photo asynchronously
                GlobalScope.launch (Dispatchers.Main) {
                    // PhotoFragmentActivityResultAction is built with the photo and this fragment
                    // and invoked immediately inside a main-thread coroutine.
                    PhotoFragmentActivityResultAction(photoInfo, this@PhotoFragment)()
                }
            }
        }
    }

    /********************************************************************************************
     * Activation functions
     ********************************************************************************************/
    internal fun activityClassToStartForSection(section : Int, isResetPhoto : Boolean) : Class<out Activity>
    {
        // Get activity class to start
        return when (section)
        {
            // A when branch may use a non-constant expression such as an enum ordinal. Branches
            // are checked in order, and the first match wins.
            AccidentInfoSection.FIRST_PARTICIPANT_DETAILS.ordinal ->
            {
                // Photo damage of first participant
                if (isResetPhoto)
                {
                    // The user is re-taking a photo so start the camera activity
                    CameraActivity::class.java
                }
                else
                {
                    // The user is taking a new photo so start the appropriate guidelines
                    // based on the damaged vehicle's type
                    if (AccidentRepository.firstParticipantVehicleType == "2") PhotoRequirementsActivity::class.java
                    else CarDetailsActivity::class.java
                }
            }
            AccidentInfoSection.SECOND_PARTICIPANT_DETAILS.ordinal ->
            {
                // Photo damage of second participant
                if (isResetPhoto)
                {
                    // The user is re-taking a photo so start the camera activity
                    CameraActivity::class.java
                }
                else
                {
                    // The user is taking a new photo so start the appropriate guidelines
                    // based on the damaged vehicle's type
                    if (AccidentRepository.secondParticipantVehicleType == "2") PhotoRequirementsActivity::class.java
                    else CarDetailsActivity::class.java
                }
            }
            else ->
            {
                // Everything else just gets the camera activity
                CameraActivity::class.java
            }
        }
    }

    // The deletion itself runs later, in a main-thread coroutine. target must be non-null;
    // otherwise the !! assertion throws inside that coroutine rather than at this call.
    internal fun deletePhoto(target : Any?, section : Int, indexInSection : Int)
    {
        GlobalScope.launch (Dispatchers.Main)
        {
            deletePhotoAndRefresh(target!!, section, indexInSection)
        }
    }

    // Marks the fragment for a refresh, because the next onCreateView inflates new views with
    // placeholder content that refreshIfNeededAsync must repopulate.
    override fun onDestroyView()
    {
        super.onDestroyView()
        needsRefresh = true
    }
}
