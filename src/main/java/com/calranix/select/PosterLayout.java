/*
 * Splits the container width, less 78, into eight cells: 1038 gives cell width 120, poster
 * 114x171, and height 213.
 */
package com.calranix.select;

final class PosterLayout {
    final int width, posterWidth, posterHeight, height;
    PosterLayout(int containerWidth, int containerHeight) {
        width = Math.max(1, (containerWidth - 78) / 8);
        posterWidth = Math.max(20, width - 6);
        posterHeight = Math.max(30, (int)(posterWidth * 1.5));
        height = posterHeight + 42;
    }
}
