/*
 * Holds the Intent extra keys that ArticleCardActivity reads for the device name and solution
 * text.
 */
@file:JvmName("ArticleCardActivityKt")

package com.velrozo.muell.push

const val EXTRA_DEVICE_NAME = "DEVICE_NAME"
const val EXTRA_DEVICE_SOLUTION = "DEVICE_SOLUTION"
