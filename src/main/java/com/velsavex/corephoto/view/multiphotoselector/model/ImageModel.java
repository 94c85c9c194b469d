/*
 * Holds one media entry from the device library, with its id, path, media type, size, dimensions,
 * capture time, album id and selection count. The parcel constructor reads a long, an int and a
 * String in the same order that writeToParcel writes them, so any new parceled field must be added
 * at the same position in both. toString gives the id and path separated by a space.
 */
package com.velsavex.corephoto.view.multiphotoselector.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Only imageId, mediaType and path survive parceling. Size, dimensions, dateTaken,
 * selectedCount and albumId come back as defaults.
 */
public class ImageModel implements Parcelable {
    public long imageId;
    public String path;
    public int mediaType;
    public long size;
    public int width;
    public int height;
    public long dateTaken;
    public int selectedCount;
    public int albumId;

    public ImageModel() {
    }

    protected ImageModel(Parcel in) {
        imageId = in.readLong();
        mediaType = in.readInt();
        path = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    @NonNull
    public String toString() {
        return imageId + " " + path;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(imageId);
        dest.writeInt(mediaType);
        dest.writeString(path);
    }

    public static final Parcelable.Creator<ImageModel> CREATOR = new Parcelable.Creator<ImageModel>() {
        @Override
        public ImageModel createFromParcel(Parcel source) {
            return new ImageModel(source);
        }

        @Override
        public ImageModel[] newArray(int size) {
            return new ImageModel[size];
        }
    };
}
