/*
 * Suspends until the repository holds a non-null current config. With no id it returns that
 * config. Otherwise it searches the Koin-provided repository's config list by id and falls back to
 * the current config when nothing matches.
 */
package llc.itdev.incy

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.presentation.viewmodel.ConfigRepository
import org.koin.java.KoinJavaComponent

internal suspend fun findConfig(
    targetId: String?,
    repository: ConfigRepository
): VLESSConfig? {
    if (targetId == null) {
        return repository.config.filterNotNull().first()
    }

    repository.config.filterNotNull().first()
    val dataSource = KoinJavaComponent.get<ConfigRepository>(ConfigRepository::class.java)
    return dataSource.configs().first().find { it.id == targetId }
        ?: repository.config.value
}
