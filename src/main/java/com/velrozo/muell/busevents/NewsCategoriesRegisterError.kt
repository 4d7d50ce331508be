/*
 * Empty class with no state, so only its type carries meaning.
 */
package com.velrozo.muell.busevents

class NewsCategoriesRegisterError {
}
