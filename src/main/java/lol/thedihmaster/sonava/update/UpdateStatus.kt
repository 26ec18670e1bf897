package lol.thedihmaster.sonava.update

import lol.thedihmaster.sonava.data.AppVersion

/**
 * The outcome of the update check. Only Optional and Forced open the dialog, and only Optional
 * can be put off.
 */
sealed interface UpdateStatus {
    data object UpToDate : UpdateStatus

    data class Optional(val info: AppVersion) : UpdateStatus

    data class Forced(val info: AppVersion) : UpdateStatus
}
