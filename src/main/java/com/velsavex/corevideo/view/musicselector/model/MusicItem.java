/*
 * Serializable music entry that holds a path, name and artist, compared by path alone.
 */
package com.velsavex.corevideo.view.musicselector.model;

import java.io.Serializable;

public class MusicItem implements Serializable {

    public String path;
    public String name;
    public String artist;

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj != null && path != null) {
            result = path.equals(((MusicItem)obj).path);
        }

        return result;
    }
}
