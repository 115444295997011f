/*
 * Builds Standard MIDI File bytes. setProgram, noteOn and noteOff append channel events to an
 * in-memory buffer, each led by a variable-length delta, and writeTrack wraps that buffer in an
 * MTrk chunk: a tempo meta event first, an end-of-track event last. writeToFile and
 * saveToMediaStore emit a whole format 0 file. createFile and openMediaStoreStream emit only a
 * two-track format 1 header, and appendToFile or writeTrack then add each track. Waits on note 0
 * pile up in pendingDelta and go into the next event, or into the end-of-track delta. All events
 * must be added before writeTrack, which sizes the chunk from the buffer at that moment.
 */
package midi;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a Standard MIDI File. One writer collects one track; exportMidi uses one writer for the
 * melody, one for the harmony and one that only writes the header of the two-track file.
 */
public class MidiFileWriter {

    // A whole note is 64 ticks (one step is 64 / noteType ticks), so a quarter note is 16.
    static final int TICKS_PER_QUARTER = 16;

    /**
     * Quarter notes per minute; must be nonzero, since writeTrack divides 60000000 by it.
     */
    private final int tempo;
    /**
     * Channels 1 to 16 become the status nibbles 0 to 15 in writeEvent.
     */
    private final int channel;
    /**
     * Holds only channel events; writeTrack copies it and never clears it, so a second writeTrack
     * writes the same events again.
     */
    private final ByteArrayOutputStream events = new ByteArrayOutputStream();
    // Time of the waits not yet written: it goes into the next event's delta.
    private int pendingDelta;

    /**
     * tempo is in quarter notes per minute. channel is the 1-based MIDI channel of this track's
     * events (1 melody, 2 harmony); the header-only writer gets 0 and writes no events.
     */
    public MidiFileWriter(int tempo, int channel) {
        this.tempo = tempo;
        this.channel = channel;
    }

    // Program change at the start of the track. program is 1-based (General MIDI numbering,
    // 1 = Acoustic Grand Piano) and is written as program - 1.
    public void setProgram(int program) {
        // Delta 0 puts the change at the current pending time. writeEvent masks data to 7 bits, so
        // programs 1 to 128 become 0 to 127.
        writeEvent(0, 0xC0, program - 1);
    }

    // Note 0 is a pure wait ("wait any times including 0"): no event, its delta is carried on.
    public void noteOn(int delta, int note, int velocity) {
        if (note == 0)
            pendingDelta += delta;
        else
            writeEvent(delta, 0x90, note, velocity);
    }

    /**
     * Mirrors noteOn; the off event always carries velocity 0.
     */
    public void noteOff(int delta, int note) {
        if (note == 0)
            pendingDelta += delta;
        else
            writeEvent(delta, 0x80, note, 0);
    }

    /**
     * Worked example on channel 1: noteOn(16, 0, 0) and then noteOn(0, 60, 127) write 10 90 3C 7F.
     * The pending 16 becomes a one-byte delta, and the status gets nibble 0.
     */
    private void writeEvent(int delta, int status, int... data) {
        writeVarLen(events, pendingDelta + delta);
        // Clearing is needed because otherwise the same wait would be counted again in the next
        // event.
        pendingDelta = 0;
        // Keeps the status high nibble (0x80, 0x90, 0xC0) and ORs in the channel nibble.
        events.write(status | ((channel - 1) & 0x0F));
        for (int d : data)
            events.write(d & 0x7F);
    }

    // A format 0 file holding this track only.
    public void writeToFile(String path) throws IOException {
        OutputStream out = new FileOutputStream(path);
        writeHeader(out, 0, 1);
        writeTrack(out);
        out.close();
    }

    // The header of a format 1 file with two tracks; appendToFile adds the tracks.
    public void createFile(String path) throws IOException {
        // Creates or truncates the file; it needs exactly two appendToFile calls after it to match
        // the track count of 2 in the header.
        OutputStream out = new FileOutputStream(path);
        writeHeader(out, 1, 2);
        out.close();
    }

    public void appendToFile(String path) throws IOException {
        // Opening with true appends after the header; without it the header would be overwritten.
        OutputStream out = new FileOutputStream(path, true);
        writeTrack(out);
        out.close();
    }

    // The track chunk: tempo, the events, the remaining wait and the end of track.
    public void writeTrack(OutputStream out) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // At tempo 120 this gives 500000 (0x07A120), written as the three bytes 07 A1 20 after FF
        // 51 03 at delta 0.
        int microsPerQuarter = 60000000 / tempo;
        track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (microsPerQuarter >> 16),
                (byte) (microsPerQuarter >> 8), (byte) microsPerQuarter});
        events.writeTo(track);
        // A trailing wait becomes the end-of-track delta, so a final rest still lengthens the
        // track; pendingDelta is left as is.
        writeVarLen(track, pendingDelta);
        track.write(new byte[] {(byte) 0xFF, 0x2F, 0});
        // The chunk length must precede the data, which is why the track is first built in its own
        // buffer.
        out.write("MTrk".getBytes("US-ASCII"));
        writeInt(out, track.size(), 4);
        track.writeTo(out);
    }

    // This track as a format 0 file in the Music collection.
    public void saveToMediaStore(String name, ContentResolver resolver) throws IOException {
        OutputStream out = openMusicStream(name, resolver);
        writeHeader(out, 0, 1);
        writeTrack(out);
        out.close();
    }

    // A new file in the Music collection holding the format 1 header; the caller writes the two
    // tracks with writeTrack and closes the stream.
    public OutputStream openMediaStoreStream(String name, ContentResolver resolver) throws IOException {
        // The stream is returned open, because the caller must still add both tracks.
        OutputStream out = openMusicStream(name, resolver);
        writeHeader(out, 1, 2);
        return out;
    }

    /**
     * Inserts a new audio/midi entry under the Music directory of the shared audio collection and
     * opens a stream on the returned Uri.
     */
    private static OutputStream openMusicStream(String name, ContentResolver resolver) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/midi");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/");
        return resolver.openOutputStream(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
    }

    /**
     * Fixed 6-byte header body: format, track count, then the division of 16 ticks per quarter.
     */
    private static void writeHeader(OutputStream out, int format, int tracks) throws IOException {
        out.write("MThd".getBytes("US-ASCII"));
        writeInt(out, 6, 4);
        writeInt(out, format, 2);
        writeInt(out, tracks, 2);
        writeInt(out, TICKS_PER_QUARTER, 2);
    }

    /**
     * Big-endian; OutputStream.write keeps only the low 8 bits of each shifted value, e.g.
     * writeInt(out, 6, 4) gives 00 00 00 06.
     */
    private static void writeInt(OutputStream out, int value, int bytes) throws IOException {
        for (int i = bytes - 1; i >= 0; i--)
            out.write(value >> (8 * i));
    }

    // Variable-length quantity: 7 bits a byte, high bit set on all but the last.
    private static void writeVarLen(ByteArrayOutputStream out, int value) {
        // Skips leading all-zero 7-bit groups from bit 28 down. For 200 the loop stops at shift 7
        // (200 >> 7 is 1), writes 0x81 and then 0x48. For 0 it reaches shift 0 and writes the
        // single byte 00.
        int shift = 28;
        while (shift > 0 && (value >> shift) == 0)
            shift -= 7;
        for (; shift > 0; shift -= 7)
            out.write(0x80 | ((value >> shift) & 0x7F));
        out.write(value & 0x7F);
    }
}
