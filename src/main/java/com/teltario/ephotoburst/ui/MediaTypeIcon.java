/*
 * Compound view with an image and a text label inflated from a layout. invalidate hides whichever
 * part is empty and makes the whole view INVISIBLE when both are empty. setVisibility(VISIBLE)
 * runs invalidate first, so the parts are rechecked whenever the view is shown.
 */
package com.teltario.ephotoburst.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.ephotoburst.R;

public class MediaTypeIcon extends FrameLayout {
    private final ImageView icon;
    private final TextView label;

    public MediaTypeIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.media_type_icon_layout, this);
        icon = findViewById(R.id.media_type_icon_image);
        label = findViewById(R.id.media_type_icon_text);
    }

    @Override
    public void invalidate() {
        boolean hasImage = this.icon.getDrawable() != null;
        // Null text and zero-length text both count as having no label.
        boolean hasText = this.label.getText() != null && this.label.getText().length() != 0;
        this.icon.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        this.label.setVisibility(hasText ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the view's space in the layout. Because this passes INVISIBLE, the
        // override below does not call invalidate again.
        if (!hasImage && !hasText) {
            this.setVisibility(INVISIBLE);
        }

        super.invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            // Only update the content when it is going to become visible
            this.invalidate();
        }
        super.setVisibility(visibility);
    }

    /**
     * The setters do not update visibility; that happens on the next invalidate or
     * setVisibility(VISIBLE).
     */
    public void setImage(int resId) {
        icon.setImageResource(resId);
    }
    public void setImage(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }
    public void setText(int resId) {
        label.setText(resId);
    }
    public void setText(CharSequence s) {
        label.setText(s);
    }
}
