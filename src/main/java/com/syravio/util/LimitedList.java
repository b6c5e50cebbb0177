package com.syravio.util;

import java.util.ArrayList;

/**
 * A list that holds at most capacity entries: adding past the capacity drops the oldest entries.
 * A capacity below one sets no limit; json-io creates the list that way, since it writes the
 * entries only, and the owner sets the capacity again afterwards.
 */
public class LimitedList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    private int capacity;

    public LimitedList(int capacity) {
        this.capacity = capacity;
    }

    /**
     * A smaller capacity drops the oldest entries at once.
     */
    public void setCapacity(int capacity) {
        this.capacity = capacity;
        trim();
    }

    @Override
    public boolean add(E e) {
        super.add(e);
        trim();
        return true;
    }

    private void trim() {
        while (capacity > 0 && size() > capacity) {
            remove(0);
        }
    }
}
