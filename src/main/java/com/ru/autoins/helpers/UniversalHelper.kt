/*
 * Small helpers for fragments, colors, dialogs, connectivity and coroutines. withArgs gives a
 * fragment a new argument bundle, the two color functions map policy and accident states to color
 * resources, and showAlertDialog builds a two-button dialog. apiLaunch runs a suspend block on any
 * scope, such as those from getDefaultScope or getUiScope, and turns an uncaught exception into an
 * error message.
 */
package com.ru.autoins.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.ru.autoins.R
import com.ru.autoins.model.AccidentState
import com.ru.autoins.model.Policy
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object UniversalHelper {

/**
 * A new Bundle replaces any earlier arguments, and callback runs only after they are set.
 */
fun <T: Fragment> T.withArgs(
    argsBuilder: Bundle.() -> Unit = {},
    callback: T.() -> Unit,): T =
        this.apply {
            val bundle = Bundle().apply(argsBuilder)
            arguments = bundle
            callback()
        }

fun setPoliciesViewColor(policy: Policy?) =
    when {
        // Active is checked first, so an active policy is green even with state TERMINATED; a null
        // policy falls through to red.
        policy?.isActive() == true -> R.color.green  // Active
        policy?.policyState == "TERMINATED" -> R.color.orange // Terminated
        else -> R.color.red
    }

fun setAccidentsViewColor(state: AccidentState?) =
    when(state) {
        // A null state or any other state gives deep_blue.
        AccidentState.DONE -> R.color.green
        AccidentState.UPLOADING -> R.color.red
        else -> R.color.deep_blue
    }

fun showAlertDialog(
    context: Context,
    positive: String = context.getString(R.string.ok),
    negative: String = "",
    title: String = "",
    message: String = "",
    isCancelable: Boolean = false,
    negativeClick: (() -> Unit)? = null,
    positiveClick: (() -> Unit)? = null
) {
    // A button without a click handler just dismisses the dialog
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(isCancelable)
        .setPositiveButton(positive) { di, _ -> positiveClick?.invoke() ?: di.dismiss()}
        .setNegativeButton(negative) { di, _ -> negativeClick?.invoke() ?: di.dismiss()}
        .show()

}

private fun Context?.isNetworkAvailable(): Boolean {
    // A null context, a service of another type or no active network all give false.
    val cm = this?.getSystemService(Context.CONNECTIVITY_SERVICE)
    if (cm is ConnectivityManager) {
        val active = cm.activeNetworkInfo
        return active?.isConnected ?: false
    }
    return false
}

/**
 * Each call makes a fresh Job; because it is not a supervisor, one failed child cancels the whole
 * scope.
 */
fun getDefaultScope() = CoroutineScope(Job() + Dispatchers.Default)
fun getUiScope() = CoroutineScope(Job() + Dispatchers.Main)

fun CoroutineScope.apiLaunch(
    onError: (String) -> Unit = {},
    onSuccess: suspend () -> Unit
) {
    // A null exception message becomes "Unknown error".
    val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        onError(exception.message ?: "Unknown error")
    }

    launch(exceptionHandler) {
        onSuccess()
    }
}
}
