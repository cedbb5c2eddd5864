/*
 * Pairs a Folder with its depth in a tree. The folder and level are fixed; the checked flag starts
 * false and is the only mutable state.
 */
package com.lorvavo.flashcards.database;

import com.lorvavo.flashcards.pojos.Folder;

/**
 * A folder in the folder tree, with its depth and whether it is the selected one.
 */
public class TreeFolderItem {

    private final Folder folder;
    private final int level;
    private boolean checked;

    public TreeFolderItem(Folder folder, int level) {
        this.folder = folder;
        this.level = level;
    }

    public Folder getFolder() {
        return folder;
    }

    public int getLevel() {
        return level;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
