/*
 * Stand-in for the material icon library's icon view, which no registry here serves: an
 * ImageView showing a MaterialDrawableBuilder icon in white, set in code or by the layout
 * attribute materialIcon (an IconValue name).
 */
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syravio.R;

public class MaterialIconView extends ImageView {

    public MaterialIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialIconView);
        String icon = a.getString(R.styleable.MaterialIconView_materialIcon);
        a.recycle();
        if (icon != null) {
            setIcon(MaterialDrawableBuilder.IconValue.valueOf(icon));
        }
    }

    public void setIcon(MaterialDrawableBuilder.IconValue icon) {
        setImageDrawable(MaterialDrawableBuilder.with(getContext()).setIcon(icon).setColor(Color.WHITE).build());
    }
}
