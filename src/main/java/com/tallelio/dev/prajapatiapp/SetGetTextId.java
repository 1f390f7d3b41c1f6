package com.tallelio.dev.prajapatiapp;

/**
 * One spinner entry: the id sent to the server and the text shown to the user.
 */
public class SetGetTextId {
    int id;
    String text;

    public SetGetTextId(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() { return id; }

    /**
     * ArrayAdapter shows this text, and the screens compare it with "Others" and "Other".
     */
    @Override
    public String toString() { return text; }
}
