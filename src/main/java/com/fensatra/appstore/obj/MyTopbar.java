/*
 * Reusable top bar that inflates its own layout with a title, a logo, two version labels, and left
 * and right buttons, each backed by a text label and an icon. A TopbarListener is told to
 * configure the bar as soon as it is attached, and then receives left and right button clicks.
 * setInitView and showVersionCode change what is shown.
 */
package com.fensatra.appstore.obj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensatra.appstore.R;

public class MyTopbar extends RelativeLayout implements View.OnClickListener {

    private TopbarListener topbarListener;
    /**
     * The left and right labels and icons are views separate from the buttons; setInitView shows
     * or hides them together with their button.
     */
    private TextView lbl_title, lbl_left, lbl_right, lbl_versionLeft, lbl_versionRight;
    private Button btn_left, btn_right;
    private ImageView img_left, img_right, logo;

    public MyTopbar(Context context) {
        super(context);

        initView(context);
    }

    public MyTopbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public MyTopbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    public MyTopbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    public void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.topbar, this, true);

        lbl_title = (TextView) findViewById(R.id.lbl_topbar_title);
        btn_left = (Button) findViewById(R.id.btn_topbar_left);
        btn_right = (Button) findViewById(R.id.btn_topbar_right);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        lbl_left = (TextView) findViewById(R.id.lbl_topbar_left);
        lbl_right = (TextView) findViewById(R.id.lbl_topbar_right);
        img_left = (ImageView) findViewById(R.id.img_topbar_left);
        img_right = (ImageView) findViewById(R.id.img_topbar_right);
        logo = (ImageView) findViewById(R.id.logo);
        lbl_versionLeft = (TextView) findViewById(R.id.lbl_topbar_version_left);
        lbl_versionRight = (TextView) findViewById(R.id.lbl_topbar_version_right);
    }

    /**
     * Calls topbarInitView right after storing the listener, so the listener can set up the bar
     * with setInitView at that point; initView has already bound the views.
     */
    public void setTopbarListener(TopbarListener topbarListener) {
        this.topbarListener = topbarListener;
        topbarListener.topbarInitView();
    }

    /**
     * Exactly one version label is visible: the left one when isLeft is true, otherwise the right
     * one.
     */
    public void showVersionCode(boolean isLeft){
        lbl_versionLeft.setVisibility(isLeft ? VISIBLE : GONE);
        lbl_versionRight.setVisibility(isLeft ? GONE : VISIBLE);
    }

    /**
     * Hidden elements use INVISIBLE rather than GONE, so they keep their space in the layout. A
     * side's icon is hidden when its resource id is 0, while that side's label and button still
     * show.
     */
    public void setInitView(String lblTitle, boolean isHiddenLogo, String lblLeft, int imgLeft, boolean isHiddenLeft, String lblRight, int imgRight, boolean isHiddenRight) {
        lbl_title.setText(lblTitle);
        logo.setVisibility(isHiddenLogo ? INVISIBLE : VISIBLE);

        if (isHiddenLeft) {
            btn_left.setVisibility(INVISIBLE);
            img_left.setVisibility(INVISIBLE);
            lbl_left.setVisibility(INVISIBLE);
        } else {
            btn_left.setVisibility(VISIBLE);
            lbl_left.setVisibility(VISIBLE);
            lbl_left.setText(lblLeft);
            img_left.setImageResource(imgLeft);
            img_left.setVisibility(imgLeft == 0 ? INVISIBLE : VISIBLE);
        }

        if (isHiddenRight) {
            btn_right.setVisibility(INVISIBLE);
            img_right.setVisibility(INVISIBLE);
            lbl_right.setVisibility(INVISIBLE);
        } else {
            btn_right.setVisibility(VISIBLE);
            lbl_right.setVisibility(VISIBLE);
            lbl_right.setText(lblRight);
            img_right.setImageResource(imgRight);
            img_right.setVisibility(imgRight == 0 ? INVISIBLE : VISIBLE);
        }
    }

    /**
     * A listener must be set first, because clicks go straight to topbarLeft or topbarRight. Only
     * the two buttons are registered here, so taps on the labels or icons are not routed through
     * this method.
     */
    @Override
    public void onClick(View v) {
        if (v == btn_left) {
            topbarListener.topbarLeft();
        } else if (v == btn_right) {
            topbarListener.topbarRight();
        }
    }

    public interface TopbarListener {
        public void topbarInitView();

        public void topbarLeft();

        public void topbarRight();
    }
}
