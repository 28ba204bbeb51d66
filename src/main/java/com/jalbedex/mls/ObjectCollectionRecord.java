/*
 * Pairs an object with an int id that is read-only after construction.
 */
package com.jalbedex.mls;

public class ObjectCollectionRecord {
    public Object object;
    private int id;

    ObjectCollectionRecord(int id, Object object){
        this.id = id;
        this.object = object;
    }
    int getID(){
        return id;
    }
}
