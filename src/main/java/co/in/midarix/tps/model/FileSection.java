/*
 * Groups FileItems under a section title; the list starts empty and both fields are
 * package-private.
 */
package co.in.midarix.tps.model;

import java.util.ArrayList;

public class FileSection {
    final String title;

    final ArrayList<FileItem> items = new ArrayList<>();

    public FileSection(String title) {
        this.title = title;
    }
}
