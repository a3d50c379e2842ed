package com.ixviRex.myapp;

/** The attribute arrays of the app's own views, handed on from the generated R. */
final class ViewResources {
    static final class Styleable {
        /** adjust (flags: 1 width, 2 height), heightRatio, parentId, widthRatio, in that order. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
