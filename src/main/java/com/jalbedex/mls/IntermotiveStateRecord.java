/*
 * Serializable value pair of a VIN and a version string, which getRecordDisplay renders as two
 * labeled lines for display.
 */
package com.jalbedex.mls;

import java.io.Serializable;

class IntermotiveStateRecord implements Serializable {
    private static final long serialVersionUID = 5517160185717983747L;
    private String vin = null;
    private String version = null;

    IntermotiveStateRecord(String vin, String version){
        this.vin = vin;
        this.version = version;
    }

    String getRecordDisplay(){
        return "VIN: " + vin + " \nVersion: " + version + " ";
    }
}
