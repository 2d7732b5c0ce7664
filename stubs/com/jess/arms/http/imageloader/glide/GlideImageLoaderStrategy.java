// Stand-in for the MVPArms framework (not served): the image loader option; the app loads no images through it.
package com.jess.arms.http.imageloader.glide;

public class GlideImageLoaderStrategy {
}
