/*
 * Carries three nullable strings, msg, location and param, all null by default.
 */
package com.velrozo.muell.datatypes.Recyclables

class RecyclablesScannerError {
	var msg: String? = null
	var location: String? = null
	var param: String? = null
}
