/*
 * Saves the given VLESS config by passing it to the repository's saveConfig.
 */
package llc.itdev.incy

import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.presentation.viewmodel.ConfigRepository

internal suspend fun applyConfig(
    repository: ConfigRepository,
    config: VLESSConfig
) {
    repository.saveConfig(config)
}
