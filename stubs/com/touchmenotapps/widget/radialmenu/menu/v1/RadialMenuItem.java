// Stand-in for the radialmenu library (not served here): one item of a RadialMenuWidget, with
// an optional label, an icon and a click listener.
package com.touchmenotapps.widget.radialmenu.menu.v1;

public class RadialMenuItem {

    public interface RadialMenuItemClickListener {
        void a();
    }

    final String name;
    final String displayName;
    int iconRes;
    RadialMenuItemClickListener listener;

    public RadialMenuItem(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    // icon drawable resource
    public void a(int iconRes) {
        this.iconRes = iconRes;
    }

    public void a(RadialMenuItemClickListener listener) {
        this.listener = listener;
    }
}
