package com.velrozo.muell.datatypes.containerTracking

/**
 * collected_at is an ISO-8601 instant; score is the fill score of that collection.
 */
class ContainerCollectionEvent {
    var collected_at: String? = null
    var score: Float = 0f
}
