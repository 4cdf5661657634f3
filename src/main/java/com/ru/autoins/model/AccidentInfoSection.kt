/*
 * Lists seven sections of accident information, including each participant's number and details.
 */
package com.ru.autoins.model

enum class AccidentInfoSection {
    GENERAL_PERSPECTIVES,
    FIRST_PARTICIPANT_NUMBER,
    FIRST_PARTICIPANT_DETAILS,
    SECOND_PARTICIPANT_NUMBER,
    SECOND_PARTICIPANT_DETAILS,
    WITNESS,
    OTHER
}
