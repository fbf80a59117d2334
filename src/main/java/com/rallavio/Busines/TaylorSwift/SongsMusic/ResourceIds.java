package com.rallavio.Busines.TaylorSwift.SongsMusic;

/**
 * Resource ids that classes read through this name.
 */
final class ResourceIds {
    private ResourceIds() {
    }

    /**
     * Attribute arrays of the app's views.
     */
    static final class Styleable {
        /** fitMask (0), heightRatio (1), referenceViewId (2), widthRatio (3). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
