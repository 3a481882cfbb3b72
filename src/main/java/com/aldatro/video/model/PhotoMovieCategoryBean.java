/*
 * Response model whose data is a list of categories that implement Parcelable, so they can be
 * passed between Android components. writeToParcel and both read paths must handle the eight
 * fields in the same order and with the same types: id, order, category, local, title, type, then
 * the two booleans.
 */
package com.aldatro.video.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import app.model.ApiResponse;

public class PhotoMovieCategoryBean extends ApiResponse {
    public List<Category> data;

    public static class Category implements Parcelable{
        public String id;
        public int order;
        public int category;
        public String local;
        public String title;
        public String type;
        public boolean disabled;
        public boolean android;

        /**
         * Parcelable factory. It rebuilds a Category through the protected Parcel constructor and
         * allocates arrays for typed array reads.
         */
        public static final Creator<Category> CREATOR = new Creator<Category>() {
            @Override
            public Category createFromParcel(Parcel in) {
                return new Category(in);
            }

            @Override
            public Category[] newArray(int size) {
                return new Category[size];
            }
        };

        /**
         * Leaves every field at its default, for code that fills the fields directly.
         */
        public Category() {
        }


        /**
         * Refills an existing instance with the same read sequence as the Parcel constructor. Any
         * change to writeToParcel must be made in both places.
         */
        public void readFromParcel(Parcel in) {
            id = in.readString();
            order = in.readInt();
            category = in.readInt();
            local = in.readString();
            title = in.readString();
            type = in.readString();
            // A byte of 0 reads as false and any other value reads as true.
            disabled = in.readByte() != 0;
            android = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            // Returns 0 because the parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeInt(order);
            dest.writeInt(category);
            dest.writeString(local);
            dest.writeString(title);
            dest.writeString(type);
            // Booleans are written as a 1 or 0 byte to match the != 0 test on read.
            dest.writeByte((byte) (disabled ? 1 : 0));
            dest.writeByte((byte) (android ? 1 : 0));
        }

        /**
         * Reads the fields in exactly the order writeToParcel wrote them; a mismatch would shift
         * every later value.
         */
        protected Category(Parcel in) {
            id = in.readString();
            order = in.readInt();
            category = in.readInt();
            local = in.readString();
            title = in.readString();
            type = in.readString();
            disabled = in.readByte() != 0;
            android = in.readByte() != 0;
        }
    }
}
