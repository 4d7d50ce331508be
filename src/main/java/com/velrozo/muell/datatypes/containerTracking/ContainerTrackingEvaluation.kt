package com.velrozo.muell.datatypes.containerTracking

/**
 * One tracked container with its collection events.
 */
class ContainerTrackingEvaluation {
    var collection_events: Array<ContainerCollectionEvent>? = null
}
