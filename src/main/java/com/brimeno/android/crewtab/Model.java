/*
 * Holds one list row for MainActivity: the title shown, a counter string (a child count or a file
 * extension), the act code that picks the click behaviour, and the full path to act on.
 */
package com.brimeno.android.crewtab;

public class Model {
    public String title;
    public int act=0;
    public String fullpath;

    private int icon;
    private String counter;

    public Model(String title, String counter,int act,String path) {
        this.title = title;
        this.counter = counter;
        this.act=act;
        this.fullpath=path;
    }


    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getCounter() {
        return counter;
    }
}
