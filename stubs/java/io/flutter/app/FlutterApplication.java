// Stand-in for the Flutter embedding (not served): the application class that a Flutter app extends.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
