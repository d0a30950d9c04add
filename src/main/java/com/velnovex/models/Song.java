/*
 * Metadata for one music track: ID, title, artist, album, file name and a selection flag. The
 * numeric ID from the constructor is stored as a string. toDictionary and fromDictionary use the
 * same six keys, so a song, its selection flag included, survives a round trip.
 */
package com.velnovex.models;

public class Song implements VelnovexSerialization {

    private String id;
    private String title;
    private String artist;
    private boolean selected;
    private String fileName;
    private String album;

    public Song(long songID, String songTitle, String songArtist, String songAlbum, String filename) {

        // Stored as a decimal string, so 42 becomes "42"; fromDictionary later reads it back as a
        // string.
        this.id = songID+"";
        this.title = songTitle;
        this.artist = songArtist;
        this.setAlbum(songAlbum);
        this.fileName = filename;
    }

    public String getID() {
        return this.id;
    }
    public String getTitle() {
        return this.title;
    }
    public String getArtist() {
        return this.artist;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    @Override
    public Dictionary toDictionary(boolean forCloud) {
        Dictionary dict = new Dictionary();

        dict.put("id", getID());
        dict.put("title", getTitle());
        dict.put("artist", getArtist());
        dict.put("selected", isSelected());
        dict.put("fileName", getFileName());
        dict.put("album", getAlbum());

        return dict;
    }

    /**
     * Overwrites all six fields, using the same keys that toDictionary writes.
     */
    @Override
    public void fromDictionary(Dictionary dict) {
        this.id = dict.getString("id");
        this.title = dict.getString("title");
        this.artist = dict.getString("artist");
        this.selected = dict.getBoolean("selected");
        this.fileName = dict.getString("fileName");
        this.album = dict.getString("album");
    }
}
