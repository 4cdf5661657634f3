/*
 * Deletes a photo from the repository, then refreshes whichever part of the fragment the target
 * identifies. The target is compared by equality with the fragment's adapters and views in order,
 * and the first match wins; a target matching none refreshes nothing. The three list adapters drop
 * the entity at the given order, ask the repository to reorder the section, redraw, and get one
 * empty entity if they are left empty. The witness, general-angles and participant-number blocks
 * are rebuilt by their own refresh methods.
 */
package com.ru.autoins.accidents

import android.widget.ImageButton
import com.ru.autoins.R
import com.ru.autoins.car_details.BlockOtherAdapter
import com.ru.autoins.car_details.CarDetailsAdapter
import com.ru.autoins.model.AccidentInfoSection
import com.ru.autoins.repository.AccidentRepository

suspend fun PhotoFragment.deletePhotoAndRefresh(target: Any, section: Int, order: Int) {
    AccidentRepository.deletePhotoAsync(section, order)

    when (target) {
        firstParticipantDetailsAdapter -> {
            firstParticipantDetailsAdapter.deleteEntity(order)
            AccidentRepository.updatePhotoOrderInSection(section)
            firstParticipantDetailsAdapter.notifyDataSetChanged()
            // Refilling with a single empty entity keeps the adapter from holding zero entities
            // after its last photo is removed.
            if (firstParticipantDetailsAdapter.isEmpty)
                firstParticipantDetailsAdapter.setData(*arrayOf(CarDetailsAdapter.Entity.empty()))
        }
        secondParticipantDetailsAdapter -> {
            secondParticipantDetailsAdapter.deleteEntity(order)
            AccidentRepository.updatePhotoOrderInSection(section)
            secondParticipantDetailsAdapter.notifyDataSetChanged()
            if (secondParticipantDetailsAdapter.isEmpty)
                secondParticipantDetailsAdapter.setData(*arrayOf(CarDetailsAdapter.Entity.empty()))
        }
        otherBlockAdapter -> {
            otherBlockAdapter.deleteEntity(order)
            AccidentRepository.updatePhotoOrderInSection(section)
            otherBlockAdapter.notifyDataSetChanged()
            if (otherBlockAdapter.isEmpty)
                otherBlockAdapter.setData(*arrayOf(BlockOtherAdapter.Entity.empty()))
        }
        witnessDetail -> {
            refreshWitnessBlock()
        }
        generalAngelsBlock -> {
            refreshGeneralAngelsBlock()
        }
        // Here the target is matched against the photo button found inside firstDetail, so the
        // caller must pass that same button for this branch to run.
        firstDetail.findViewById<ImageButton>(R.id.photo_button) -> {
            refreshParticipantNumberBlock(
                AccidentInfoSection.FIRST_PARTICIPANT_NUMBER.ordinal,
                firstDetail,
                firstDetail.findViewById(R.id.photo_button),
                firstDetail.findViewById(R.id.delete_button_number)
            )
        }
        secondDetail.findViewById<ImageButton>(R.id.photo_button) -> {
            refreshParticipantNumberBlock(
                AccidentInfoSection.SECOND_PARTICIPANT_NUMBER.ordinal,
                secondDetail,
                secondDetail.findViewById(R.id.photo_button),
                secondDetail.findViewById(R.id.delete_button_number)
            )

        }
    }
}
