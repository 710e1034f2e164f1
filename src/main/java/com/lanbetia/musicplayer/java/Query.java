/*
 * Holds the arguments of one content query as public final fields. They are set through a Builder
 * that takes the uri, projection and selection, and build copies those three into a new instance.
 */
package com.lanbetia.musicplayer.java;

import android.net.Uri;

/**
 * The arguments of one ContentResolver.query, as SongAdapter.createQuery passes them.
 */
public class Query {
    public final Uri uri;
    public final String[] projection;
    public final String selection;
    public final String[] args;
    public final String sort;

    /**
     * Only the builder can create a Query; args and sort get no value from it.
     */
    private Query(Builder builder) {
        uri = builder.uri;
        projection = builder.projection;
        selection = builder.selection;
        args = null;
        sort = null;
    }

    /**
     * Each setter returns the builder so the calls chain, and a later call to the same setter
     * replaces the earlier value.
     */
    public static class Builder {
        private Uri uri;
        private String[] projection;
        private String selection;

        public Builder uri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder projection(String[] projection) {
            this.projection = projection;
            return this;
        }

        public Builder selection(String selection) {
            this.selection = selection;
            return this;
        }

        public Query build() {
            return new Query(this);
        }
    }
}
