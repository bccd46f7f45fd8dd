/*
 * Serializable value holder for one popup list row: a name plus its background and font colors,
 * all kept as strings.
 */
package com.fensatra.appstore.model.view;

import java.io.Serializable;

public class PopupListData implements Serializable {

    public String name;
    public String bg_color;
    public String font_color;

    public PopupListData(String name, String bg_color, String font_color) {
        this.name = name;
        this.bg_color = bg_color;
        this.font_color = font_color;
    }
}
