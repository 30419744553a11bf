/*
 * Holds only a private log tag, visible inside this file.
 */
package com.lorsatro.collaborate.ui.fragments

private const val TAG = "GalleryFragment"
