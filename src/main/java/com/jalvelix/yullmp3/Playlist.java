package com.jalvelix.yullmp3;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A titled list of tracks. Serializer reads and writes a playlist file; Expander makes a new playlist by appending
 * tracks to an existing one. Both are shared with the main thread through Audio472731_PlaylistManager, which is why
 * their states are volatile.
 */
final class Playlist
{
    final String id;
    final String title;
    final String subtitle;
    final String description;
    final int options;
    final List<AudioItem> tracks;

    private Playlist(final String id, final String title, final String subtitle, final String description, final int options, final List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.options = options;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Makes a playlist of what the serializer read. The context is what the manager hands in; building from the
     * serializer's data does not need it.
     */
    Playlist(final Playlist.Serializer serializer, final Context context) {
        this(serializer.id, serializer.title, serializer.subtitle, serializer.description, serializer.options, serializer.tracks);
    }

    /**
     * Reads and writes a playlist file: a marker int, the time it was written, the playlist's fields, the track
     * count and each track's title, path, description and type. A null string is written as an empty one.
     */
    static final class Serializer
    {
        enum State
        {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        private static final int MARKER = 0x504C5331;
        volatile State state;
        long timestamp;
        private String id;
        private String title;
        private String subtitle;
        private String description;
        private int options;
        private final List<AudioItem> tracks;

        Serializer() {
            this.state = State.PENDING;
            this.tracks = new ArrayList<>();
        }

        Serializer(final Playlist playlist) {
            this();
            this.id = playlist.id;
            this.title = playlist.title;
            this.subtitle = playlist.subtitle;
            this.description = playlist.description;
            this.options = playlist.options;
            this.tracks.addAll(playlist.tracks);
        }

        /**
         * A missing file throws FileNotFoundException. A file that does not start with the marker sets FAILED, and
         * a CANCELLED state, set before or during the load, stops it where it stands.
         */
        void load(final Context context, final String name) throws IOException {
            if (this.state == State.CANCELLED) {
                return;
            }
            this.state = State.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
                if (in.readInt() != MARKER) {
                    this.state = State.FAILED;
                    return;
                }
                this.timestamp = in.readLong();
                this.id = in.readUTF();
                this.title = in.readUTF();
                this.subtitle = in.readUTF();
                this.description = in.readUTF();
                this.options = in.readInt();
                for (int count = in.readInt(); count > 0; count--) {
                    if (this.state == State.CANCELLED) {
                        return;
                    }
                    // Arguments are evaluated left to right, in the order they were written.
                    this.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            }
            if (this.state == State.RUNNING) {
                this.state = State.DONE;
            }
        }

        /**
         * Writes what load reads, stamping the current time as the playlist's timestamp.
         */
        void write(final DataOutputStream out) throws IOException {
            this.timestamp = System.currentTimeMillis();
            out.writeInt(MARKER);
            out.writeLong(this.timestamp);
            writeString(out, this.id);
            writeString(out, this.title);
            writeString(out, this.subtitle);
            writeString(out, this.description);
            out.writeInt(this.options);
            out.writeInt(this.tracks.size());
            for (final AudioItem track : this.tracks) {
                writeString(out, track.title);
                writeString(out, track.path);
                writeString(out, track.description);
                writeString(out, track.type);
            }
        }

        boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        private static void writeString(final DataOutputStream out, final String s) throws IOException {
            out.writeUTF(s == null ? "" : s);
        }
    }

    /**
     * Appends tracks to a copy of a playlist's tracks. build gives nothing once cancel has been called.
     */
    static final class Expander
    {
        enum State
        {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        volatile State state;
        String title;
        String subtitle;
        String description;
        int options;
        private final String id;
        private final List<AudioItem> tracks;

        Expander(final String id, final List<AudioItem> tracks) {
            this.state = State.PENDING;
            this.id = id;
            this.tracks = new ArrayList<>(tracks);
        }

        /**
         * One track for each file; a title, description or type missing from its shorter array is empty.
         */
        Expander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            if (this.state == State.PENDING) {
                this.state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !this.isCancelled(); i++) {
                this.tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(types, i)));
            }
            return this;
        }

        Playlist build() {
            if (this.isCancelled()) {
                return null;
            }
            this.state = State.DONE;
            return new Playlist(this.id, this.title, this.subtitle, this.description, this.options, this.tracks);
        }

        void cancel() {
            this.state = State.CANCELLED;
        }

        boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        private static String at(final String[] values, final int i) {
            return i < values.length ? values[i] : "";
        }
    }
}
