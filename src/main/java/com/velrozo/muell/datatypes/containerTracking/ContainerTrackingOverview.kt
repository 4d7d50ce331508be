/*
 * Holds an array of ContainerTrackingEvaluation entries, which is empty rather than null by
 * default.
 */
package com.velrozo.muell.datatypes.containerTracking

class ContainerTrackingOverview {
    var tracked_containers: Array<ContainerTrackingEvaluation> = emptyArray()
}
