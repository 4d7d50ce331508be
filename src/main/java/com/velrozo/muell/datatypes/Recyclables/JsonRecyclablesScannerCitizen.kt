/*
 * Holds one optional RecyclablesScannerCitizen, which stays null until something assigns it.
 */
package com.velrozo.muell.datatypes.Recyclables

class JsonRecyclablesScannerCitizen {
    var citizen: RecyclablesScannerCitizen? = null
}
