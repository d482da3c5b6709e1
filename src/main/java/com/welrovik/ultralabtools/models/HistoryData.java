/*
 * Wraps a JniBitmapHolder given at construction and returns it from getInput.
 */
package com.welrovik.ultralabtools.models;

import com.welrovik.jbo.JniBitmapHolder;

public class HistoryData {

    private JniBitmapHolder original;
    public HistoryData(JniBitmapHolder input) {
        original = original;
        this.input = input;
    }

    private JniBitmapHolder input;
    private AbstractFilterModel filter;

    public JniBitmapHolder getInput() {
        return input;
    }
}
