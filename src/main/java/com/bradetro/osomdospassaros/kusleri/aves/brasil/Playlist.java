package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen's playlist: its id, name and tracks.
 */
public class Playlist implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
