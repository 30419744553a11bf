package com.lorsatro.collaborate.data

/**
 * The item number as typed or scanned, sent unchanged.
 */
data class ItemNumberData(val item_number: String?)
