/*
 * An empty class: it declares no fields, methods or constructor.
 */
package com.velrozo.muell.datatypes.Recyclables

class RecyclablesScannerCitizen
