/*
 * One playlist sound. It is Serializable with a fixed serialVersionUID, so it can be written out
 * and read back.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import java.io.Serializable;

/**
 * One sound of a playlist: its title, description, the sound's address and its track type.
 */
public class AudioItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String title;
    public String description;
    /**
     * Relative part of the sound's address; AudioScreen.address puts the sound server setting in
     * front of it.
     */
    public String path;
    public String trackType;

    public AudioItem(String title, String description, String path, String trackType) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.trackType = trackType;
    }
}
