/*
 * Replaces the MIDI service with fixed answers: one virtual device, whose opening is posted to the
 * caller's handler, and whose input port appends every message to the static sent buffer.
 */
package com.minevan.melodyengineerlite;

import android.content.Context;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;

/**
 * Robolectric stand-in for the Android MIDI service, which Robolectric lacks: MidiManager lists
 * one device ("Stand-in synth") with one input port, and that port keeps the bytes sent to it
 * in {@link #sent}. install() registers the "midi" service, so that
 * getSystemService(MIDI_SERVICE) gives a MidiManager; use with
 * {@code @Config(shadows = {ShadowMidiManager.class, ShadowMidiManager.Device.class, ShadowMidiManager.InputPort.class})}.
 */
@Implements(MidiManager.class)
public class ShadowMidiManager {
    public static final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    public static void install() {
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, ReflectionHelpers.createNullProxy(IMidiManager.class));
        sent.reset();
    }

    @Implementation
    protected MidiDeviceInfo[] getDevices() {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, "Stand-in synth");
        return new MidiDeviceInfo[]{new MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, 1, 1, 0,
                new String[]{"in"}, new String[0], properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN)};
    }

    @Implementation
    protected void openDevice(final MidiDeviceInfo info, final MidiManager.OnDeviceOpenedListener listener, Handler handler) {
        // A null handler throws here, while Android accepts null and picks a thread itself.
        handler.post(new Runnable() {
            public void run() {
                listener.onDeviceOpened(ReflectionHelpers.callConstructor(MidiDevice.class,
                        ClassParameter.from(MidiDeviceInfo.class, info), ClassParameter.from(android.media.midi.IMidiDeviceServer.class, null),
                        ClassParameter.from(IMidiManager.class, null), ClassParameter.from(android.os.IBinder.class, null),
                        ClassParameter.from(android.os.IBinder.class, null)));
            }
        });
    }

    @Implements(MidiDevice.class)
    public static class Device {
        @Implementation
        protected void __constructor__(MidiDeviceInfo info, android.media.midi.IMidiDeviceServer server, IMidiManager manager,
                                       android.os.IBinder clientToken, android.os.IBinder deviceToken) {
        }

        @Implementation
        protected MidiInputPort openInputPort(int portNumber) {
            return ReflectionHelpers.callConstructor(MidiInputPort.class,
                    ClassParameter.from(FileDescriptor.class, new FileDescriptor()), ClassParameter.from(int.class, portNumber));
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(MidiInputPort.class)
    public static class InputPort {
        @Implementation
        protected void onSend(byte[] msg, int offset, int count, long timestamp) {
            // The timestamp is dropped and nothing reaches a device, unlike Android, which passes
            // both on.
            sent.write(msg, offset, count);
        }

        @Implementation
        protected void close() {
        }
    }
}
