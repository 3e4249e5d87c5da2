package com.tordador.minetube;

/**
 *
 * Container for the Check Request
 */
public class CheckObject {

    public String version; // server MineTube version

    /**
     * Compared case-insensitively with "YES"; any other value counts as failure.
     */
    public String result; // YES or NO

    public String info; // optional infos

    /**
     * The server's database indicator from the reply JSON.
     */
    public int database;
    
}
