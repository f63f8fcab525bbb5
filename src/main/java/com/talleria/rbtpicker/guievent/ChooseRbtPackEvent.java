package com.talleria.rbtpicker.guievent;

/**
 * Identifies a tone pack by numeric list id and display name; both are fixed after construction.
 */
public class ChooseRbtPackEvent {

    private int listId;
    private String listName;

    /**
     * Name comes before id in the body but the parameters take id first.
     */
    public ChooseRbtPackEvent(int listId, String listName) {
        this.listName = listName;
        this.listId = listId;
    }

    public int getListId() {
        return listId;
    }

    public String getListName() {
        return listName;
    }
}
