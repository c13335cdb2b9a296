package com.bridania.regin.wireless.charger.phonemanager.soundrecorder.listeners;

/**
 * Callbacks for when a new database entry has been added or an entry has been renamed.
 */

public interface OnDatabaseChangedListener {
    void onNewDatabaseEntryAdded();

    /**
     * Called when an existing entry's name changes, as opposed to a new entry being added.
     */
    void onDatabaseEntryRenamed();
}
