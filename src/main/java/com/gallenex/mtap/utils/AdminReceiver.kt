package com.gallenex.mtap.utils

import android.app.admin.DeviceAdminReceiver

/**
 * The hub's device-admin component (manifest, xml/device_admin_description), which
 * HomeActivity.startScreenPinning checks before pinning its screen.
 */
class AdminReceiver : DeviceAdminReceiver()
