package com.edu.interest.learncar;

import android.os.Environment;

import java.io.File;

public class Constants {

    /** Where the question bank's pictures are saved, each under the MD5 of its address. */
    public static final String IMAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "learncar" + File.separator + "images" + File.separator;
}
