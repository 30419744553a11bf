package com.lorsatro.collaborate.ui.fragments

/**
 * File-private, so it does not clash with the same-named TAG in this package.
 */
private const val TAG = "DirectoryListFragment"
