/*
 * Lazily creates one shared factory instance and builds a choice icon: a gray oval 24 dp across,
 * in a LinearLayout that centers it.
 */
package udk.android.reader.view.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import udk.android.util.SystemUtil;

/**
 * PDFView 와 그 대화상자들이 쓰는 아이콘
 */
public class PDFViewIconFactory {
	private static PDFViewIconFactory instance;

	/**
	 * Synchronized so two threads asking for the first time cannot each create their own instance.
	 */
	public static synchronized PDFViewIconFactory getInstance() {
		if(instance == null) instance = new PDFViewIconFactory();
		return instance;
	}

	/**
	 * 선택 목록을 여는 아이콘 (회색 원 하나), LinearLayout 에 담아서
	 */
	public LinearLayout getChoiceIconInLinearLayout(Context context) {
		// The dp-to-pixel size is used both as the drawable's intrinsic size and as the
		// ImageView's layout size, so the circle fills its view exactly.
		int size = SystemUtil.dipToPixel(context, 24);
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.OVAL);
		shape.setColor(Color.GRAY);
		shape.setSize(size, size);
		ImageView icon = new ImageView(context);
		icon.setImageDrawable(shape);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER);
		layout.addView(icon, new LinearLayout.LayoutParams(size, size));
		return layout;
	}
}
