package com.fensatra.appstore.model;

/**
 * One entry of the main menu grid. key matches an entry of the clerk's permission list.
 */
public class Menu {
    public String key;
    public String name;
    public int icon;

    public Menu(String key, String name, int icon) {
        this.key = key;
        this.name = name;
        this.icon = icon;
    }
}
