package com.jalnozo.forge;

import android.view.InputDevice;

/**
 * Orders input device ids by controller number, so gamepads take slots in the order the system
 * numbered them. Devices that are not game controllers have number 0 and come first.
 */
public class DeviceArraySort
{
    public static void sortByDevice(int[] devices)
    {
        int[] numbers = new int[devices.length];

        for (int i = 0; i < devices.length; ++i)
        {
            numbers[i] = InputDevice.getDevice(devices[i]).getControllerNumber();
        }

        // Insertion sort keeps devices with the same number in their original order.
        for (int i = 1; i < devices.length; ++i)
        {
            int id = devices[i];
            int number = numbers[i];
            int j = i - 1;

            while (j >= 0 && numbers[j] > number)
            {
                devices[j + 1] = devices[j];
                numbers[j + 1] = numbers[j];
                --j;
            }

            devices[j + 1] = id;
            numbers[j + 1] = number;
        }
    }
}
