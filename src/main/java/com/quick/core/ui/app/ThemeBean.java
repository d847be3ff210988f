package com.quick.core.ui.app;

/**
 * Colours and images of a theme: a colour int, a "#rrggbb" string or a resource name.
 */
public class ThemeBean {
    public Object topbarImage;
    public Object topbarBackImage;
    public Object topbarFilterColor;

    public ThemeBean(Object topbarImage, Object topbarBackImage, Object topbarFilterColor) {
        this.topbarImage = topbarImage;
        this.topbarBackImage = topbarBackImage;
        this.topbarFilterColor = topbarFilterColor;
    }
}
