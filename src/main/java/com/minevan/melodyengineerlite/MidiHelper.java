/*
 * Finds MIDI devices that accept input, lists them in a spinner, and opens the chosen one
 * asynchronously; the open callback on the main looper stores the device and its first input port
 * and raises midiOutStarted. noteOn and noteOff write three-byte messages to that port, and
 * shutdown closes port then device and lowers the flag.
 */
package com.minevan.melodyengineerlite;

import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.IOException;
import java.util.ArrayList;

/**
 * MIDI out through android.media.midi. The devices that take input are listed in the MIDI
 * spinner; choosing one opens its first input port, and midiOutStarted tells that notes can be
 * sent. Channels are 1-based, as in the settings.
 */
class MidiHelper {
    private MidiManager midiManager;
    private MidiDevice device;
    private MidiInputPort inputPort;

    public MidiHelper(MainActivity activity) {
        midiManager = (MidiManager) activity.getSystemService(Context.MIDI_SERVICE);
        // devices and names are filled together, so a spinner position is also an index into
        // devices.
        final ArrayList<MidiDeviceInfo> devices = new ArrayList<MidiDeviceInfo>();
        ArrayList<String> names = new ArrayList<String>();
        for (MidiDeviceInfo info : midiManager.getDevices()) {
            if (info.getInputPortCount() > 0) {
                devices.add(info);
                names.add(info.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME));
            }
        }
        Spinner deviceSpinner = (Spinner) activity.findViewById(R.id.midi_device_spinner);
        deviceSpinner.setAdapter(new ArrayAdapter<String>(activity, R.layout.spinner_item, names));
        deviceSpinner.setVisibility(View.VISIBLE);
        deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                open(devices.get(position));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    void open(MidiDeviceInfo info) {
        // The previous port and device are closed first, and midiOutStarted stays false until the
        // new port opens.
        shutdown();
        midiManager.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
            public void onDeviceOpened(MidiDevice openedDevice) {
                device = openedDevice;
                inputPort = openedDevice.openInputPort(0);
                // A null port leaves the flag false.
                MainActivity.midiOutStarted = inputPort != null;
            }
        }, new Handler(Looper.getMainLooper()));
    }

    void noteOn(int channel, int note, int velocity) throws IOException {
        // Channel 1 gives status 0x90, channel 2 0x91; inputPort is null until a device opens, so
        // callers need midiOutStarted to be true.
        inputPort.send(new byte[]{(byte) (0x90 | (channel - 1)), (byte) note, (byte) velocity}, 0, 3);
    }

    void noteOff(int channel, int note, int velocity) throws IOException {
        inputPort.send(new byte[]{(byte) (0x80 | (channel - 1)), (byte) note, (byte) velocity}, 0, 3);
    }

    void shutdown() {
        // Cleared before closing so senders stop while the port goes away; a failed close is
        // ignored so the fields are still reset.
        MainActivity.midiOutStarted = false;
        try {
            if (inputPort != null) {
                inputPort.close();
            }
            if (device != null) {
                device.close();
            }
        } catch (IOException e) {
        }
        inputPort = null;
        device = null;
    }
}
