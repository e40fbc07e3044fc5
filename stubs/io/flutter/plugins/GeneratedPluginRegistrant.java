// Stand-in for the class the Flutter tool generates from the Dart side's plugins: there are none here.
package io.flutter.plugins;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {

    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    }
}
