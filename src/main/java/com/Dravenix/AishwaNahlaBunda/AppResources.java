package com.Dravenix.AishwaNahlaBunda;

final class AppResources {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
