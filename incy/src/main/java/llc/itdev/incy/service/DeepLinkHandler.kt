package llc.itdev.incy.service

import llc.itdev.incy.dialogs.EventDispatcher
import llc.itdev.incy.presentation.viewmodel.AddContentViewModel

/**
 * A link handed in from outside (a second start) is imported like pasted text.
 */
class DeepLinkHandler(private val viewModel: AddContentViewModel) {
    suspend fun handle(link: String): String? {
        val id = viewModel.submitText(link.trim())
        if (id == null) EventDispatcher.showError("Could not import: $link")
        return id
    }
}
