/*
 * Holds one chooser entry. compareTo orders by name with both sides lower-cased, so "alpha" sorts
 * before "Beta" and names that differ only in case compare as equal.
 */
package com.nordanex.tracker.util;

/**
 * One entry of the FileChooser list: the name shown, a data line ("Folder", "Parent Directory" or
 * the file size) and the absolute path. Entries sort by name, ignoring case.
 */
public class Option implements Comparable<Option> {
    private String name;
    private String data;
    private String path;

    public Option(String name, String data, String path) {
        this.name = name;
        this.data = data;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int compareTo(Option o) {
        // Lower-casing uses the default locale.
        return this.name.toLowerCase().compareTo(o.getName().toLowerCase());
    }
}
