/*
 * Holds an optional mutable list of RecyclablesScannerError entries, null until assigned.
 */
package com.velrozo.muell.datatypes.Recyclables

class JSONRecyclabelsScannerError {
    var errors: MutableList<RecyclablesScannerError>? = null
}
