package com.velrozo.muell.datatypes.containerTracking

/**
 * collected_at is an ISO-8601 instant; score rates the mis-sorted waste found at that collection.
 */
class ContainerCollectionEvent {
    var collected_at: String? = null
    var score: Float = 0f
}
