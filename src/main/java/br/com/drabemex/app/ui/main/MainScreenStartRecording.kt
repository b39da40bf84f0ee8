/*
 * Exposes the view model's recording start as a no-argument callback.
 */
package br.com.drabemex.app.ui.main

internal class MainScreenStartRecording(
    private val viewModel: MainScreenViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startRecording()
    }
}
