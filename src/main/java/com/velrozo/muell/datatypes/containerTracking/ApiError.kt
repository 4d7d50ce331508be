package com.velrozo.muell.datatypes.containerTracking

/**
 * The error answer of the container-tracking server: a list of messages.
 */
class ApiError {
    var errors: List<String>? = null
}
