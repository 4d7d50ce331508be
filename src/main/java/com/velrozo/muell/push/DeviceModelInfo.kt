/*
 * One row for AdapterListSectioned, where a true section flag marks a header row.
 */
package com.velrozo.muell.push

class DeviceModelInfo {
    var section:Boolean = false
    var image: Int = 0
    lateinit var deviceName: String
    lateinit var solutionText: String
}
