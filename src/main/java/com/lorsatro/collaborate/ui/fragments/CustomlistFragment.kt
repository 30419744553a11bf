package com.lorsatro.collaborate.ui.fragments

private const val MAX_ARCHIVE_DAYS = 30
private const val CURRENT_DAY_INDEX = -1
