package com.belbenix.multiplayer.core.security

import com.belbenix.multiplayer.domain.model.ContentType
import com.belbenix.multiplayer.domain.model.PlaybackRequest
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory parental guard for the catalog of the current account. The repositories register the
 * categories and items they load, so any later request can be checked by (type, id). The guard
 * starts locked: restricted content needs the panel-checked PIN, after which unlock() lets it play
 * until something locks it again.
 */
object AdultContentGuard {
    // Matches names such as "XXX", "Adultos", "+18", "18+", "Pornô" or "Eróticos", case-insensitively.
    private val adultWords = Regex("""\bxxx\b|adult|\+\s?18\b|\b18\s?\+|porn|er[oó]tic""", RegexOption.IGNORE_CASE)
    private val adultCategories = ConcurrentHashMap<ContentType, Set<String>>()
    // "TYPE:id" of every registered item with its category id, and of the items whose label looks adult.
    private val itemCategories = ConcurrentHashMap<String, String>()
    private val adultItems = ConcurrentHashMap.newKeySet<String>()
    // The adult category the user is browsing, per type.
    private val protectedAreas = ConcurrentHashMap<ContentType, String>()
    @Volatile
    private var unlocked = false

    /** Replaces the category list of a type; a category is adult when its name looks adult. */
    fun categories(type: ContentType, categories: List<Pair<String, String>>) {
        adultCategories[type] = categories.filter { (_, name) -> isAdultLabel(name) }.mapTo(HashSet()) { it.first }
    }

    /**
     * Records an item with its category and label (its name, or "name genre" for details); it is
     * restricted when the category is adult (checked when asked, so the order of loading does not
     * matter) or the label looks adult.
     */
    fun register(type: ContentType, id: String, categoryId: String?, label: String) {
        if (categoryId != null) itemCategories["$type:$id"] = categoryId
        if (isAdultLabel(label)) adultItems += "$type:$id"
    }

    fun isAdultCategory(type: ContentType, categoryId: String): Boolean = categoryId in adultCategories[type].orEmpty()

    /** Titles written as "[18+] title" (adult recordings) count as adult as well as adult words. */
    fun isAdultLabel(label: String): Boolean = label.startsWith("[18+] ") || adultWords.containsMatchIn(label)

    /**
     * True for a registered restricted item, for an episode of a restricted series (by parentId)
     * and for any request whose title looks adult.
     */
    fun isRestricted(request: PlaybackRequest): Boolean =
        restricted(request.contentType, request.contentId) || isAdultLabel(request.title) ||
            request.contentType == ContentType.EPISODE && request.parentId?.let { restricted(ContentType.SERIES, it) } == true

    private fun restricted(type: ContentType, id: String): Boolean =
        "$type:$id" in adultItems || itemCategories["$type:$id"]?.let { isAdultCategory(type, it) } == true

    /** A restricted request needs the PIN while the guard is locked. */
    fun requiresPin(request: PlaybackRequest): Boolean = !unlocked && isRestricted(request)

    /** Choosing content that is not restricted ends the unlocked period. */
    fun onPlaybackSelected(request: PlaybackRequest) {
        if (!isRestricted(request)) lock()
    }

    /** lockAdult=false keeps the unlock, e.g. while the PIN prompt is open or inside an adult area. */
    fun onPlaybackStopped(lockAdult: Boolean) {
        if (lockAdult) lock()
    }

    /** Only called after the panel has accepted the PIN. */
    fun unlock() { unlocked = true }

    fun lock() { unlocked = false }

    /** Forgets the catalog and the browsing state and locks; used when the account or DNS changes. */
    fun reset() {
        adultCategories.clear()
        itemCategories.clear()
        adultItems.clear()
        protectedAreas.clear()
        lock()
    }

    /** Records the category being browsed; moving to a category that is not adult locks again. */
    fun enterCategory(type: ContentType, categoryId: String) {
        if (isAdultCategory(type, categoryId)) {
            protectedAreas[type] = categoryId
        } else {
            protectedAreas.remove(type)
            lock()
        }
    }

    /** True while the user browses an adult category of this type. */
    fun isProtectedArea(type: ContentType): Boolean = protectedAreas.containsKey(type)
}
