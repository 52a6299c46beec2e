/*
 * Wraps a single text string; the empty constructor leaves it null.
 */
package com.zenmerel.dcd.element;

/**
 * text note of an element
 */
public final class Note {
    public String text;

    public Note() {
    }

    public Note(String text) {
        this.text = text;
    }
}
