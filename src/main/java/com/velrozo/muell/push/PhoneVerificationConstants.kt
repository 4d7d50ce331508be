/*
 * Shared intent extra keys plus the request and result codes used to start and answer phone
 * verification.
 */
package com.velrozo.muell.push

object PhoneVerificationConstants {
    var EXTRA_DAY_BEFORE = "EXTRA_DAY_BEFORE"
    var EXTRA_SELECTED_HOUR = "EXTRA_SELECTED_HOUR"
    var EXTRA_PHONE_NUMBER = "EXTRA_PHONE_NUMBER"
    var REQUEST_CODE = 8457
    var RESULT_OK = 875
}
