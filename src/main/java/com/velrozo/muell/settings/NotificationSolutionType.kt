/*
 * Action tags that tell shared click listeners which tapped row to handle.
 */
package com.velrozo.muell.settings

enum class NotificationSolutionType {
    EMAIL,
    SMS,
    INTRO_TEXT,
    UNSUBSCRIBE_EMAIL,
    UNSUBSCRIBE_SMS
}
