/*
 * Holds one browser row's label and icon, ordered by comparing labels.
 */
package com.zalledex.ringtone.filebrowser.list;

import android.graphics.drawable.Drawable;

/**
 * One row of the folder browsers: its label and icon. Entries sort by label.
 */
public class FileEntry implements Comparable<FileEntry> {

    private final String label;
    private final Drawable icon;

    public FileEntry(String label, Drawable icon) {
        this.label = label;
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    @Override
    public int compareTo(FileEntry other) {
        // Plain String ordering is case-sensitive, so "Zeta" sorts before "alpha"; a null label
        // throws.
        return label.compareTo(other.label);
    }
}
