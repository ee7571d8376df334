package com.melrovik.accd;

/**
 * One track of a playlist: its title, description, the file or URL it plays from, and its type.
 */
public class AudioItem {
    public String title;
    public String description;
    public String path;
    public String trackType;

    public AudioItem(String title, String description, String path, String trackType) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.trackType = trackType;
    }
}
