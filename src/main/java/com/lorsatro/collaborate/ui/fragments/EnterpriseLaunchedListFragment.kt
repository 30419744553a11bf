package com.lorsatro.collaborate.ui.fragments

/**
 * File-private, visible only inside this file despite the shared package.
 */
private const val TAG = "EnterpriseLaunchedListFragment"
