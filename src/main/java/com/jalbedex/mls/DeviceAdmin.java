/*
 * Empty device admin receiver; every callback keeps DeviceAdminReceiver's default behavior.
 */
package com.jalbedex.mls;

import android.app.admin.DeviceAdminReceiver;

public class DeviceAdmin extends DeviceAdminReceiver {

}
