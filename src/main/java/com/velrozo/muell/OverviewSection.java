/*
 * Declares the five sections CALENDAR, CALENDAR_MULTITOWN, ADDRESS_NEWS, NEWS and POI.
 */
package com.velrozo.muell;

enum OverviewSection {
    CALENDAR,
    CALENDAR_MULTITOWN,
    ADDRESS_NEWS,
    NEWS,
    POI

}
