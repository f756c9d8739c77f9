package com.cyreria;

/*
 * One game of the bundle, read from a "Game-N" JAD attribute. The attribute
 * has the layout of "MIDlet-N": "name, icon, class" (the icon may be empty).
 */
public class GameMIDletInfo {

    public String name;
    public String icon;
    public String classname;

    public GameMIDletInfo(String attr) {
        int first = attr.indexOf(',');
        int second = (first < 0) ? -1 : attr.indexOf(',', first + 1);
        if (second < 0) {
            // no icon field: "name, class", or only a class name
            name = (first < 0) ? attr.trim() : attr.substring(0, first).trim();
            icon = "";
            classname = attr.substring(first + 1).trim();
        } else {
            name = attr.substring(0, first).trim();
            icon = attr.substring(first + 1, second).trim();
            classname = attr.substring(second + 1).trim();
        }
    }
}
