// Stand-in for the image picker library's Glide thumbnail engine (the system picker draws its own).
package com.oppo.widget.imagepick.engine.impl;

public class GlideEngine {
}
