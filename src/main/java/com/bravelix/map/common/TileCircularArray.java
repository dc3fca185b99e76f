/*
 * Keeps the most recent tiles in a fixed-size ring: add appends until full, then overwrites the
 * oldest slot and advances start, and get(i) counts from that oldest tile.
 */
package com.bravelix.map.common;

import com.bravelix.map.Tile;

public class TileCircularArray {

    private Tile[] array;

    private int start;

    private int size;

    private final int capacity;

    public TileCircularArray(int capacity) {

        // Since capacity - 1 binds tighter than &, this tests (capacity - 1) & capacity; for 8, 7
        // & 8 is 0, so it passes.
        if ((capacity <= 0) || ((capacity - 1 & capacity) != 0)) {
            throw new IllegalArgumentException("TileCircularArray: The capacity must be a power of 2");
        }
        this.capacity = capacity;
        array = new Tile[capacity];
        start = 0;
        size = 0;

    }
    public int size() {
        return size;
    }

    public Tile get(int i) {
        // Masking wraps the index: with capacity 4 and start 3, get(2) reads slot 5 & 3 = 1.
        return array[(start + i) & (capacity - 1)];
    }

    public void add(Tile tile) {
        if (size != capacity) {
            // Start is still 0 here, because it only moves once the ring is full.
            array[size++] = tile;
        } else {
            // full: overwrite the oldest element
            array[start++] = tile;
            start = start & (capacity - 1);
        }
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            array[i] = null;
        }
        size = 0;
        start = 0;
    }
}
