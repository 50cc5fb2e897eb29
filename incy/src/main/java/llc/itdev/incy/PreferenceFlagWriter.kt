package llc.itdev.incy

import llc.itdev.incy.data.local.PreferencesManager

internal suspend fun persistFlag(
    preferencesManager: PreferencesManager
) {
    // This only ever writes true. Nothing here clears the flag.
    preferencesManager.setWelcomeShown(true)
}
