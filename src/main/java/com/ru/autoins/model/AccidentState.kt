/*
 * The three values Accident.state returns: DRAFT first, then DONE if sent, otherwise UPLOADING.
 */
package com.ru.autoins.model

enum class AccidentState {
    DONE,
    UPLOADING,
    DRAFT
}
