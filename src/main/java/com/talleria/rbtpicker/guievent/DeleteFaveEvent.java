package com.talleria.rbtpicker.guievent;

import com.talleria.rbtpicker.model.Rbt;

/**
 * Asks to remove an Rbt from favourites and records whether the maxi player triggered it, so
 * handlers can react differently.
 */
public class DeleteFaveEvent {
    private Rbt rbtToDelete;
    private boolean deletedFromMaxiPlayer;

    /**
     * Delegates with false, so deletions not from the maxi player need only the tone.
     */
    public DeleteFaveEvent(Rbt rbtToDelete) {
        this(rbtToDelete, false);
    }

    public DeleteFaveEvent(Rbt rbtToDelete, boolean deletedFromMaxiPlayer) {
        this.rbtToDelete = rbtToDelete;
        this.deletedFromMaxiPlayer = deletedFromMaxiPlayer;
    }

    public Rbt getRbt() {
        return rbtToDelete;
    }

    public boolean isDeletedFromMaxiPlayer() {
        return deletedFromMaxiPlayer;
    }

    /**
     * Only mutable field; the tone reference is fixed after construction.
     */
    public void setDeletedFromMaxiPlayer(boolean deletedFromMaxiPlayer) {
        this.deletedFromMaxiPlayer = deletedFromMaxiPlayer;
    }
}
