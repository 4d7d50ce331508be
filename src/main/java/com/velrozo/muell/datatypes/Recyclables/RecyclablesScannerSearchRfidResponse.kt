/*
 * Pairs an rfid string with an address and makes the pair Parcelable, so it can travel between
 * Android components inside an Intent or Bundle. The Parcel constructor must read the fields in
 * the same order that writeToParcel writes them, rfid first and then address.
 */
package com.velrozo.muell.datatypes.Recyclables

import android.os.Parcel
import android.os.Parcelable

data class RecyclablesScannerSearchRfidResponse(var rfid: String?, var address: String?) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(rfid)
        parcel.writeString(address)
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RecyclablesScannerSearchRfidResponse> {
        override fun createFromParcel(parcel: Parcel): RecyclablesScannerSearchRfidResponse {
            return RecyclablesScannerSearchRfidResponse(parcel)
        }

        override fun newArray(size: Int): Array<RecyclablesScannerSearchRfidResponse?> {
            return arrayOfNulls(size)
        }
    }
}
