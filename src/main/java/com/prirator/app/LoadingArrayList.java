/*
 * ArrayList that also stores a count reported by the server, so callers can compare the loaded
 * size() with the total; the count starts at 0 unless given.
 */
package com.prirator.app;

import java.util.ArrayList;
import java.util.List;

public class LoadingArrayList<E> extends ArrayList<E>
{
    private int countOnServer;

    public LoadingArrayList() {
        super();
        countOnServer = 0;
    }

    public LoadingArrayList(List<E> list, int countOnServer) {
        super(list);
        this.countOnServer = countOnServer;
    }

    public void setCountOnServer(int countOnServer) {
        this.countOnServer = countOnServer;
    }

    public int getCountOnServer() {
        return countOnServer;
    }
}
