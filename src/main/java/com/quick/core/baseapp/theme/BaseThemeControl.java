/*
 * Keeps one lazily created shared instance that holds the theme list and the selected theme.
 * getSelectedTheme falls back to a single default theme, with a white bar, the nb_back image and a
 * dark filter colour, when nothing is selected yet.
 */
package com.quick.core.baseapp.theme;

import com.belribex.h5_hybrid_plugin.R;
import com.quick.core.ui.app.ThemeBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app's themes and the one selected (the first, until another is chosen).
 */
public class BaseThemeControl {
    private static BaseThemeControl instance;
    private List<ThemeBean> themes = new ArrayList<>();
    private ThemeBean selectedTheme;

    public static synchronized BaseThemeControl getInstance() {
        if (instance == null) {
            instance = new BaseThemeControl();
        }
        return instance;
    }

    public static List<ThemeBean> getDefaultThemes() {
        List<ThemeBean> list = new ArrayList<>();
        list.add(new ThemeBean("#FFFFFF", R.drawable.nb_back, "#333333"));
        return list;
    }

    public void initTheme(List<ThemeBean> themes) {
        this.themes = themes;
        // An empty list still replaces themes but leaves selectedTheme as it was, so an earlier
        // choice, or null, remains.
        if (!themes.isEmpty()) {
            selectedTheme = themes.get(0);
        }
    }

    public ThemeBean getSelectedTheme() {
        // While selectedTheme is null, this installs the default list, replacing a list given
        // earlier that was empty.
        if (selectedTheme == null) {
            initTheme(getDefaultThemes());
        }
        return selectedTheme;
    }
}
