package com.privevo.dccam;

import android.hardware.Camera;

import java.util.Comparator;

public class PicturesSizesComparator implements Comparator<Camera.Size> {

    @Override
    public int compare (Camera.Size size1, Camera.Size size2) {

        int lhs [] = {size1.width, size1.height};
        int rhs [] = {size2.width, size2.height};

        // Orders sizes by ascending width, then height, so 1280x720 sorts before 1920x1080. Equal
        // sizes compare as 0.
        return lhs [0] <= rhs [0] ? (lhs [0] == rhs [0] ? Integer.compare (lhs [1], rhs [1]) : -1) : 1;
    }
}
