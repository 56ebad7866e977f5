/*
 * Holds the page number text, frame image and scaled thumbnail image of one thumbnail row; the
 * adapter fills these fields right after inflating the row.
 */
package com.mileno.B2BLib.ebook0010.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.viewer.ReScaledImageView;

public class ReViewerThumbnailHolder extends ReAbstractViewHolder {

    public TextView pageNumberText;
    public ImageView frame;
    public ReScaledImageView image;

    public ReViewerThumbnailHolder(View itemView) {
        super(itemView);
    }
}
