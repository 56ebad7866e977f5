/*
 * Settings popup with three controls (info, device type and logout), each of which sends a fixed
 * mode string to one registered listener. The constructor inflates the layout, sizes the window,
 * then finds each control and attaches its click handler. Clicks made before a listener is set do
 * nothing.
 */
package com.mileno.B2BLib.ebook0010.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;

/**
 * 설정버튼 Class
 *
 */
public class SettingPopup extends DefaultPopup {

    /**
     * Holds the one listener; each call to setOnSettingClickListener replaces it.
     */
    private OnSettingClickListener OnSettingClickListener;
    private Context context;
    /**
     * The info and device-type controls are TextViews that take clicks like buttons.
     */
    private TextView infoButton;
    private TextView devicetypeButton;
    private Button logoutButton;

    public interface OnSettingClickListener {
        void onClick(String mode);
    }

    /**
     * Can be called before or after construction, because each handler reads the field at click
     * time.
     */
    public void setOnSettingClickListener(OnSettingClickListener l) {
        this.OnSettingClickListener = l;
    }


    public SettingPopup(Context context) {
        super(context);

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_setting, null);

        setContentView(view);
        setWidth(context.getResources().getDimensionPixelSize(R.dimen.popup_setting_width));
        setHeight(context.getResources().getDimensionPixelSize(R.dimen.popup_setting_height));

        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        setOutsideTouchable(true);

        infoButton = (TextView) view.findViewById(R.id.button_info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (OnSettingClickListener != null) {
                    // The listener tells the controls apart only by these strings,
                    // "setting_infor", "setting_devicetype" and "logout", so they must match
                    // exactly.
                    OnSettingClickListener.onClick("setting_infor");
                }
            }
        });

        devicetypeButton = (TextView) view.findViewById(R.id.button_devicetype);
        devicetypeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (OnSettingClickListener != null) {
                    OnSettingClickListener.onClick("setting_devicetype");
                }
            }
        });

        // Only this control is looked up as a Button.
        logoutButton = (Button) view.findViewById(R.id.button_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OnSettingClickListener != null) {
                    OnSettingClickListener.onClick("logout");
                }
            }
        });
    }
}
