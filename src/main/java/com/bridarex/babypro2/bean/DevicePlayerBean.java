/*
 * Holds one snapshot of a device's music player: the command name, album and play ids, the track
 * name, a numeric state and a text state, and the playback position against the track length in
 * seconds. Getters and setters copy values in and out unchanged, with no range checks.
 */
package com.bridarex.babypro2.bean;

public class DevicePlayerBean {

    private String REQUEST_CMD;
    private String album_id;
    private int mp3_state;
    /**
     * Seconds played so far; nothing here keeps it at or below mp3_full_sec.
     */
    private int mp3_current_sec;
    private String play_id;
    /**
     * Track length in seconds; zero when unset, so a progress ratio computed from it must guard
     * the division.
     */
    private int mp3_full_sec;
    private String mp3_name;
    private String MusicState;

    public String getAlbum_id() {
        return album_id;
    }

    public int getMp3_current_sec() {
        return mp3_current_sec;
    }

    public int getMp3_full_sec() {
        return mp3_full_sec;
    }

    public String getMp3_name() {
        return mp3_name;
    }

    public int getMp3_state() {
        return mp3_state;
    }

    public String getMusicState() {
        return MusicState;
    }

    public String getPlay_id() {
        return play_id;
    }

    public String getREQUEST_CMD() {
        return REQUEST_CMD;
    }


    public void setAlbum_id(String album_id) {
        this.album_id = album_id;
    }

    public void setMp3_current_sec(int mp3_current_sec) {
        this.mp3_current_sec = mp3_current_sec;
    }

    public void setMp3_full_sec(int mp3_full_sec) {
        this.mp3_full_sec = mp3_full_sec;
    }

    public void setMp3_name(String mp3_name) {
        this.mp3_name = mp3_name;
    }

    public void setMp3_state(int mp3_state) {
        this.mp3_state = mp3_state;
    }

    public void setMusicState(String musicState) {
        MusicState = musicState;
    }

    public void setPlay_id(String play_id) {
        this.play_id = play_id;
    }

    public void setREQUEST_CMD(String REQUEST_CMD) {
        this.REQUEST_CMD = REQUEST_CMD;
    }
}
