/*
 * Holds one album's id, name and its images in the order they were added; getCount is the size of
 * that list, and getImage indexes it, throwing IndexOutOfBoundsException outside 0..getCount()-1.
 */
package com.velsavex.corephoto.view.multiphotoselector.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One MediaStore bucket. Albums sort by size, largest first.
 */
public class AlbumModel implements Comparable<AlbumModel> {
    public int albumId;
    public String albumName;
    private final List<ImageModel> images = new ArrayList<>();

    public int getCount() {
        return images.size();
    }

    public ImageModel getImage(int index) {
        return images.get(index);
    }

    public void addImage(ImageModel imageModel) {
        images.add(imageModel);
    }

    @Override
    public int compareTo(AlbumModel other) {
        // Swapping the arguments gives descending order: an album of 7 images sorts before one of
        // 3, and equal counts compare as 0.
        return Integer.compare(other.getCount(), getCount());
    }
}
