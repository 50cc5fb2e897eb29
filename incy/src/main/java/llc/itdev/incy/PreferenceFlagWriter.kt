/*
 * Records in preferences that the welcome screen has been shown.
 */
package llc.itdev.incy

import llc.itdev.incy.data.local.PreferencesManager

internal suspend fun markWelcomeShown(
    preferencesManager: PreferencesManager
) {
    preferencesManager.setWelcomeShown(true)
}
