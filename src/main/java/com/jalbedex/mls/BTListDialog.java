package com.jalbedex.mls;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.Toast;

import com.jalbedex.mls.util.IntermotiveBTUtils;

import java.util.ArrayList;

/**
 * This class displays a list of BTDevices and allows the user to either select one or close the dialog box
 */

class BTListDialog {

    private Activity context;
    private AlertDialog btDialog;

    BTListDialog(Activity context) {
        this.context = context;
    }

    /**
     * Show the list of Bluetooth devices in a dialog
     *
     * @param btDevicesFound: a parcelable ArrayList of Bluetooth devices
     */
    void displayBtList(ArrayList<Parcelable> btDevicesFound) {
        // An empty list shows a toast and leaves any earlier dialog open.
        if (btDevicesFound.isEmpty()) {
            Toast.makeText(context, R.string.no_devices_found, Toast.LENGTH_SHORT).show();
        } else {
            // Indexes match btDevicesFound, so 'which' maps back to the same device.
            final DeviceString names[] = new DeviceString[btDevicesFound.size()];
            for (int i = 0; i < btDevicesFound.size(); i++) {
                // Every entry must be a BluetoothDevice, otherwise the cast throws.
                BluetoothDevice device = (BluetoothDevice) btDevicesFound.get(i);
                if (device != null) {
                    names[i] = new DeviceString(device);
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Select Device");
            // DeviceString items show the device name but keep the device itself for the click
            // handler.
            builder.setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    if (which >= 0) {
                        BluetoothDevice myDevice = names[which].device;
                        if (myDevice != null) {
                            // Passes the chosen device to the IntermotiveBT service under the
                            // DeviceChosen action.
                            Intent intent = new Intent(context, IntermotiveBT.class);
                            intent.setAction(IntermotiveBTUtils.DEVICE_CHOSEN);
                            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, myDevice);
                            context.startService(intent);
                        }
                    }
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton("Stop Discovery", new DialogInterface.OnClickListener() {
                /**
                 * This method will be invoked when a button in the dialog is clicked.
                 *
                 * @param dialog The dialog that received the click.
                 * @param which  The button that was clicked.
                 */
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(context, IntermotiveBT.class);
                    intent.setAction(IntermotiveBTUtils.STOP_DISCOVERY);
                    context.startService(intent);
                    dialog.dismiss();
                }
            });

            // Dismisses the previous dialog so repeated scan results show only one list.
            if (btDialog != null) btDialog.dismiss();
            btDialog = builder.create();
            btDialog.show();
        }

    }

    /**
     * Creates a string to display in a list view while ensuring that the associated BluetoothDevice is returned
     */
    private class DeviceString implements CharSequence {
        DeviceString(BluetoothDevice device) {
            this.device = device;
            this.name = device.getName() != null ? device.getName() : device.getAddress(); // a device without a name shows its address
        }

        BluetoothDevice device;
        public String name;

        public int length() {
            return name.length();
        }

        public char charAt(int index) {
            return name.charAt(index);
        }

        public CharSequence subSequence(int start, int end) {
            return name.subSequence(start, end);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
