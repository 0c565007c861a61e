/*
 * Handles the storage permission for the download action: onPermissionGranted runs at once if the
 * permission is already held, otherwise after a result with request code 1 in which every
 * permission was granted.
 */
package com.kp.elloenglish.webview

import android.Manifest
import permissions.dispatcher.PermissionUtils

private val storagePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

// 1 is the request code of the storage permission request
fun WebViewFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
  if (requestCode == 1 && PermissionUtils.verifyPermissions(*grantResults)) {
    onPermissionGranted()
  }
}

fun WebViewFragment.requestStoragePermission() {
  if (PermissionUtils.hasSelfPermissions(requireActivity(), *storagePermissions)) {
    onPermissionGranted()
  } else {
    requestPermissions(storagePermissions, 1)
  }
}
