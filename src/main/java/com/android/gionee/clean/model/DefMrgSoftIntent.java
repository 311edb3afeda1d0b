package com.android.gionee.clean.model;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The intent whose default app each row of R.array.ui_def_soft sets. Row 0, the input method, has
 * none.
 */
public class DefMrgSoftIntent {
    /**
     * Audio types that the music row registers one by one.
     */
    public static final String[] MUSIC_DATA_TYPES = {
            "audio/*", "audio/mpeg", "audio/mp4", "audio/x-wav", "audio/ogg", "audio/amr", "application/ogg"
    };

    public static Intent getDefIntent(int index) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        switch (index) {
        case 1: // browser
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse("http://"));
            break;
        case 2: // phone
            intent.setAction(Intent.ACTION_DIAL);
            break;
        case 3: // messages
            intent.setAction(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:"));
            break;
        case 4: // home
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            break;
        case 5: // camera
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            break;
        case 6: // images
            intent.setDataAndType(Uri.parse("file:///android_asset/gionee"), "image/*");
            break;
        case 7: // music
            intent.setDataAndType(Uri.parse("file:///android_asset/gionee"), "audio/*");
            break;
        case 8: // video
            intent.setDataAndType(Uri.parse("file:///android_asset/gionee"), "video/*");
            break;
        case 9: // reader
            intent.setDataAndType(Uri.parse("file:///android_asset/gionee"), "text/plain");
            break;
        default:
            return null;
        }
        return intent;
    }
}
