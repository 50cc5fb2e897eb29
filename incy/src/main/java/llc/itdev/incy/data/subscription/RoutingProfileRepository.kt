/*
 * Keeps the list of routing profiles, with the built-in presets first and then the imported ones
 * read from disk, and publishes it as a StateFlow. An import writes profile.json into the
 * profile's own folder, then rebuilds the whole list from the presets plus a fresh scan of the
 * disk, so the folders hold the real state of imported profiles. Selecting a profile stores its id
 * in preferences and sets PlatformPaths.activeProfileGeoPath to that profile's folder, or to null
 * for a built-in one. refreshDue fetches each due profile again and passes it through
 * importProfile and then downloadGeoFiles, all on the IO dispatcher.
 */
package llc.itdev.incy.data.subscription

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.StandardCopyOption
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.platform.PlatformPaths
import llc.itdev.incy.service.AppLogger

/**
 * The built-in presets plus the imported profiles, each imported one in its own folder under the
 * routing folder (profile.json and its geo files).
 */
class RoutingProfileRepository(
    private val preferences: PreferencesManager,
    private val routingDir: File = PlatformPaths.routingDir,
) {
    /**
     * encodeDefaults writes every field, default values included, so each profile.json holds the
     * complete profile and not only the fields that differ from the defaults.
     */
    private val json = Json { prettyPrint = true; encodeDefaults = true }
    /**
     * One client serves every download. The 10-second limit covers only connecting, and each
     * request sets its own overall timeout. Redirects are followed except from HTTPS to HTTP.
     */
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL).build()
    /**
     * Filled during construction by scanning the disk; the init block below runs after this
     * initializer and depends on the list already being loaded.
     */
    private val mutableProfiles = MutableStateFlow(RoutingProfile.getPresets() + loadImported())
    val profiles: StateFlow<List<RoutingProfile>> = mutableProfiles

    /**
     * Sets the geo path for the saved profile at startup, so that profile's geo files are used
     * before any call to select.
     */
    init {
        applyGeoPath(preferences.values.value.routingProfileId)
    }

    /**
     * Each subfolder that holds a profile.json becomes one profile. Folders without that file, or
     * whose text decodeJson turns into null, are skipped. The result is ordered by sortOrder.
     */
    private fun loadImported(): List<RoutingProfile> =
        routingDir.listFiles { f -> f.isDirectory }.orEmpty()
            .mapNotNull { dir -> File(dir, "profile.json").takeIf { it.exists() }?.let { RoutingProfile.decodeJson(it.readText()) } }
            .sortedBy { it.sortOrder }

    /**
     * Every character other than a letter, digit, dot, underscore or hyphen becomes an underscore,
     * e.g. the id "my profile/1" maps to the folder my_profile_1.
     */
    fun folderOf(profile: RoutingProfile): File = File(routingDir, profile.id.replace(Regex("[^A-Za-z0-9._-]"), "_"))

    /** The chosen profile, the default preset when the chosen one is gone. */
    fun activeProfile(): RoutingProfile {
        val id = preferences.values.value.routingProfileId
        // Falls back to createDefault when the saved id matches no loaded profile, for example
        // after that profile's folder was removed.
        return profiles.value.firstOrNull { it.id == id } ?: RoutingProfile.createDefault()
    }

    fun select(id: String) {
        // The id is stored first. applyGeoPath then looks it up in the current list, so an id that
        // is not in the list clears the geo path.
        preferences.setRoutingProfileId(id)
        applyGeoPath(id)
    }

    private fun applyGeoPath(id: String) {
        val profile = profiles.value.firstOrNull { it.id == id }
        // A built-in profile or an unknown id sets the path to null, and
        // DesktopPaths.geoAssetsPath then falls back to binDir or geoDir.
        PlatformPaths.activeProfileGeoPath = profile?.takeIf { !it.isBuiltIn }?.let { folderOf(it).absolutePath }
    }

    /**
     * Saves the profile; one imported before under the same name is replaced. With autoSelect it
     * becomes the active profile.
     */
    suspend fun importProfile(profile: RoutingProfile, autoSelect: Boolean) = withContext(Dispatchers.IO) {
        // Matches on name, not id. Importing again under the same name reuses the existing id and
        // therefore writes into the same folder.
        val existing = profiles.value.firstOrNull { !it.isBuiltIn && it.name == profile.name }
        // isBuiltIn is forced to false and the import time is recorded.
        val saved = profile.copy(id = existing?.id ?: profile.id, isBuiltIn = false, sourceLastUpdated = System.currentTimeMillis())
        val dir = folderOf(saved).apply { mkdirs() }
        // Overwrites any existing profile.json; geo files already in the folder are left in place.
        File(dir, "profile.json").writeText(json.encodeToString(RoutingProfile.serializer(), saved))
        // Rebuilt from disk instead of patched in memory, so the order always follows sortOrder.
        mutableProfiles.value = RoutingProfile.getPresets() + loadImported()
        // Runs after the rebuild because select looks the id up in profiles.value.
        if (autoSelect) select(saved.id)
        saved
    }

    /** Downloads the profile's geoip.dat and geosite.dat into its folder. */
    suspend fun downloadGeoFiles(profile: RoutingProfile) = withContext(Dispatchers.IO) {
        // Looks up the stored profile by name so the files land in the folder of the saved id;
        // falls back to the profile passed in.
        val target = profiles.value.firstOrNull { !it.isBuiltIn && it.name == profile.name } ?: profile
        val dir = folderOf(target).apply { mkdirs() }
        // Blank URLs are skipped, so a profile that has only one URL downloads only that file.
        listOf("geoip.dat" to profile.geoipURL, "geosite.dat" to profile.geositeURL)
            .filter { it.second.isNotBlank() }
            .forEach { (name, url) ->
                val tmp = File(dir, "$name.part")
                // The body goes to a .part file first. The final file is replaced only after a 2xx
                // status, so a failed download leaves any earlier copy untouched.
                val response = client.send(HttpRequest.newBuilder(URI(url)).timeout(Duration.ofMinutes(2)).build(),
                    HttpResponse.BodyHandlers.ofFile(tmp.toPath()))
                // A non-2xx status deletes the partial file and throws, which also skips the
                // remaining file.
                if (response.statusCode() !in 200..299) {
                    tmp.delete()
                    throw Exception("HTTP ${response.statusCode()} for $url")
                }
                java.nio.file.Files.move(tmp.toPath(), File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING)
                AppLogger.info("Routing", "Downloaded $name for '${profile.name}'")
            }
        // Recomputes the geo path for the saved selection once the downloads are done.
        applyGeoPath(preferences.values.value.routingProfileId)
    }

    /** Imported profiles with a source URL are fetched again once their update interval has passed. */
    suspend fun refreshDue() = withContext(Dispatchers.IO) {
        // isUpdateDue picks the imported profiles to fetch. Each one has its own try block, so a
        // failure is logged and the others still run.
        profiles.value.filter { !it.isBuiltIn && it.isUpdateDue }.forEach { profile ->
            try {
                val body = client.send(HttpRequest.newBuilder(URI(profile.sourceURL!!)).timeout(Duration.ofSeconds(20)).build(),
                    HttpResponse.BodyHandlers.ofString()).body().trim()
                // The body is read as JSON first and then as a share string; if both fail, it is
                // rejected.
                val fresh = RoutingProfile.decodeJson(body) ?: RoutingProfile.decodeShareString(body)
                    ?: throw Exception("unreadable profile")
                // Keeps the stored name and sourceURL, so importProfile finds the profile by name
                // and replaces it in place, and the next refresh uses the same URL.
                importProfile(fresh.copy(name = profile.name, sourceURL = profile.sourceURL), autoSelect = false)
                // Runs after the import, so downloadGeoFiles finds the freshly saved profile by
                // name.
                downloadGeoFiles(fresh.copy(name = profile.name))
            } catch (e: Exception) {
                AppLogger.warn("Routing", "Update of '${profile.name}' failed: ${e.message}")
            }
        }
    }
}
