/*
 * Holds all state for one town: the chosen town and street or address, collection alarm settings,
 * and cached data such as calendar entries, news, FAQ, points of interest, feedback reasons, waste
 * separation and an attached container-tracking chip ID. Every field is a mutable var. Only the
 * three alarm fields have defaults, an alarm at 19:00 on the day before collection, so callers
 * must pass every other field, using null where data is absent.
 */
package com.velrozo.muell.datatypes

import com.velrozo.muell.datatypes.Recyclables.RecyclablesScannerCitizen
import com.velrozo.muell.datatypes.adressdetails.AddressDetails
import com.velrozo.muell.datatypes.calendar.CalendarEntry
import com.velrozo.muell.datatypes.news.JsonNewsModel
import com.velrozo.muell.datatypes.poi.Poi
import com.velrozo.muell.datatypes.separation.WasteSeparation
import com.velrozo.muell.datatypes.wizard.Town
import com.velrozo.muell.datatypes.wizard.Trash

class TownData(
    var town: Town,
    var skippedStreetSelection: Boolean,
    var trashAlarmOnDayBefore: Boolean = true,
    var trashAlarmHours: Int = 19,
    var trashAlarmMinutes: Int = 0,
    var addressId: String?,
    var trashAreas: List<Trash>?,
    var trashAlarms: List<Trash>?,
    var streetId: String?,
    var calendar: List<CalendarEntry>?,
    var news: JsonNewsModel?,
    var newsPushIds: IntArray?,
    var addressDetails: AddressDetails?,
    var faq: List<Question>?,
    var poi: Poi?,
    var feedbackReasons: List<Reason>?,
    var wasteSeparation: WasteSeparation?,
    var recyclablesScannerCitizen: RecyclablesScannerCitizen?,
    var attachedContainerTrackingChipId: String?
)
