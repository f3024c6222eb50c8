/*
 * A dialog fragment with dimming cleared hosts a single activity-result request. launch() stores
 * the input, options and callback and then shows the fragment. Once the fragment's lifecycle
 * reaches CREATED, the coroutine from init registers the contract with this fragment as receiver
 * and launches it with the stored values. The result goes to the stored callback, and then the
 * fragment dismisses itself.
 */
package com.app.hero.ui.page.live.utils

import android.app.Dialog
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope

/**
 * Hosts one result request, then hands the result to the stored callback and calls dismiss().
 */
class ResultLauncherFragment<I, O : Any?>(contract: ActivityResultContract<I, O>) : DialogFragment(),
    ActivityResultCallback<O> {

    private var input: I? = null
    private var options: ActivityOptionsCompat? = null
    private var callback: ActivityResultCallback<O>? = null

    init {
        // Registration and launch happen here, not in launch(), because this block waits until the
        // fragment has been created after show().
        lifecycleScope.launchWhenCreated {
            @Suppress("UNCHECKED_CAST")
            registerForActivityResult(contract, this@ResultLauncherFragment).launch(input as I, options)
        }
    }

    fun launch(
        fragmentManager: FragmentManager,
        input: I,
        options: ActivityOptionsCompat? = null,
        callback: ActivityResultCallback<O>
    ) {
        // These fields are set before show() shows the fragment, because the launch block reads them.
        this.callback = callback
        this.options = options
        this.input = input

        show(fragmentManager, "UniversalResultLauncher")
    }

    override fun onActivityResult(result: O) {
        this.callback?.onActivityResult(result)
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }
}
