package com.welneZo.android.playground;

import android.content.Context;
import android.os.Build;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class FileUtils {

    /**
     * Writes what is left of the stream into the file, replacing its content. The stream is not
     * closed: callers reset and reuse it.
     */
    public static void copyInputStreamToFile(InputStream inputStream, File file) throws IOException {
        OutputStream outputStream = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        } finally {
            outputStream.close();
        }
    }

    /**
     * Makes the popup show its items' icons; must be called before show(). From API 29 through the
     * public setter, before that through the popup's hidden MenuPopupHelper (field mPopup).
     */
    public static void insertMenuItemIcons(Context context, PopupMenu popupMenu) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popupMenu.setForceShowIcon(true);
        } else {
            try {
                Field field = PopupMenu.class.getDeclaredField("mPopup");
                field.setAccessible(true);
                Object menuPopupHelper = field.get(popupMenu);
                menuPopupHelper.getClass().getMethod("setForceShowIcon", boolean.class)
                        .invoke(menuPopupHelper, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
