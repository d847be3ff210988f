package com.rensanor.flutterpluginxwebview.imagePicker;

import androidx.core.content.FileProvider;

/**
 * The FileProvider of <package>.flutter.image_provider (the camera's output picture). A class of
 * its own, as one manifest cannot name the same provider class twice.
 */
public class ImagePickerFileProvider extends FileProvider {
}
