/*
 * Five constants naming detail fields, from subject through town name.
 */
package com.velrozo.muell;

enum DetailsIndex {
	SUBJECT, MESSAGE, IMAGE_URL, DATE, TOWN_NAME
}
