/*
 * Holds one shared, synchronized list of states in push order, with the last entry as the current
 * one; addToHistory pushes, revert steps back but keeps the oldest entry, and clearHistory empties
 * the list.
 */
package com.welrovik.ultralabtools.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Утилита работации с историей изменений.
 *  Singleton.
 *
 */
public class HistoryManager<T> {

    /**
     * Nothing in this class reads it.
     */
    private static final String TAG = "logd";

    public static final int EMPTY_HISTORY = -1;

    private List<T> managerList = Collections.synchronizedList(new ArrayList<T>());

    private static HistoryManager ourInstance = new HistoryManager();

    private HistoryManager() {
    }

    public static HistoryManager getInstance() {
        return ourInstance;
    }

    public void addToHistory(T lut){
        managerList.add(lut);
    }

    /**
     * Drops the newest entry and returns the new last one, so [a,b,c] gives b and leaves [a,b]; a
     * single entry is returned without removal, and an empty list gives null.
     */
    public T revert(){
        if(!managerList.isEmpty()){
            T lastLut = managerList.get(managerList.size() - 1);
            if(managerList.size() == 1){
                return lastLut;
            }else {
                managerList.remove(managerList.size() - 1);
                lastLut = managerList.get(managerList.size() - 1);
                return lastLut;
            }
        }
        return null;
    }

    public T last(){
        if(!managerList.isEmpty()){
            return managerList.get(managerList.size() - 1);
        }else {
            return null;
        }
    }

    public void clearHistory(){
        managerList.clear();
    }

    /**
     * Counts the steps left to revert: one entry gives 0, and an empty list gives -1, equal to
     * EMPTY_HISTORY.
     */
    public int getHistoryCount(){
        return managerList.size() - 1;
    }
}
