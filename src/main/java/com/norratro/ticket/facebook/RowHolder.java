/*
 * Holds a row's three child views in the row's tag so recycled rows skip findViewById.
 */
package com.norratro.ticket.facebook;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

final class RowHolder{
	TextView nameView;
    ImageView pictureView;
    ProgressBar progressBar;
}
