/*
 * Holds one track's fields, fixed at construction and read back through getters, with no logic of
 * its own. The track list builds one per row and reads these values to show and act on it. Nothing
 * here checks or converts a value, so each getter returns what the caller passed in. Because every
 * field is final, a changed track needs a new instance and not an update.
 */
package com.zalledex.ringtone;

/**
 * One row of the track list, built by MusicPicker.buildTrackList from either the app's own
 * MusicID3 table or the media store. albumArtist is the "album\nartist" text shown under the title.
 */
public class MusicItem {

    /**
     * The row's id as the source gave it; equality between items is not defined here, so two items
     * with the same id are still different objects.
     */
    private final long id;
    private final String duration;
    private final String title;
    private final String artist;
    private final long artistId;
    private final String album;
    private final String path;
    /**
     * The four kind flags are stored as separate ints exactly as given; nothing here treats them
     * as booleans or checks their range.
     */
    private final int ringtoneFlag;
    private final int notificationFlag;
    private final int alarmFlag;
    private final int musicFlag;
    private final int size;
    private final String uri;
    private final String albumArtist;

    /**
     * Arguments are positional and several neighbours share a type, such as the four int flags and
     * the String fields, so swapping two of them still compiles and silently stores the values in
     * the wrong fields.
     */
    public MusicItem(long id, String duration, String title, String artist, long artistId, String album,
                     int audioUri, String path, int ringtoneFlag, int notificationFlag, int alarmFlag,
                     int musicFlag, int size, String uri, String albumArtist) {
        this.id = id;
        this.duration = duration;
        this.title = title;
        this.artist = artist;
        this.artistId = artistId;
        this.album = album;
        this.path = path;
        this.ringtoneFlag = ringtoneFlag;
        this.notificationFlag = notificationFlag;
        this.alarmFlag = alarmFlag;
        this.musicFlag = musicFlag;
        this.size = size;
        this.uri = uri;
        this.albumArtist = albumArtist;
    }

    public long getId() {
        return id;
    }

    public String getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public long getArtistId() {
        return artistId;
    }

    public String getAlbum() {
        return album;
    }

    public String getPath() {
        return path;
    }

    public int getRingtoneFlag() {
        return ringtoneFlag;
    }

    public int getNotificationFlag() {
        return notificationFlag;
    }

    public int getAlarmFlag() {
        return alarmFlag;
    }

    public int getMusicFlag() {
        return musicFlag;
    }

    public int getSize() {
        return size;
    }

    public String getUri() {
        return uri;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }
}
