/*
 * Caches one list row's image, name and description views for reuse.
 */
package com.norratro.purchase;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holder class for View attributes
 */
final class ViewHolder {
    ImageView imageView;
    TextView nameView;
    TextView descriptionView;
}
