// Stand-in for Flutter's PlatformViewFactory: makes the native view a Dart widget embeds.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.View;

public abstract class PlatformViewFactory {
    public abstract View create(Context context, int viewId, Object args);
}
