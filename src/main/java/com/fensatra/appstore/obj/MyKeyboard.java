/*
 * Numeric keypad view that inflates its own key layout and reports each key press as a string to a
 * KeyboardListener. Digit keys send their digit, the clear key sends "clear" and the image key
 * sends "x". The receiver decides what each string does to its input.
 */
package com.fensatra.appstore.obj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.fensatra.appstore.R;

public class MyKeyboard extends RelativeLayout implements View.OnClickListener {

    /**
     * Receives the key strings. It must be set before the first press, because onClick calls it
     * without a null check.
     */
    private KeyboardListener keyboardListener;
    private Button btn_key_1, btn_key_2, btn_key_3, btn_key_4, btn_key_5, btn_key_6, btn_key_7, btn_key_8, btn_key_9, btn_key_clear, btn_key_0;
    private ImageButton btn_key_x;

    public MyKeyboard(Context context) {
        super(context);

        // Every constructor ends in initView, so the keys exist whether the view is created from
        // code or from XML.
        initView(context);
    }

    public MyKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public MyKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    public MyKeyboard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    /**
     * Passing this with attachToRoot set to true adds the layout's views as children, so the
     * findViewById calls below search inside the keyboard itself.
     */
    public void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.keyboard, this, true);

        btn_key_1 = (Button) findViewById(R.id.btn_key_1);
        btn_key_2 = (Button) findViewById(R.id.btn_key_2);
        btn_key_3 = (Button) findViewById(R.id.btn_key_3);
        btn_key_4 = (Button) findViewById(R.id.btn_key_4);
        btn_key_5 = (Button) findViewById(R.id.btn_key_5);
        btn_key_6 = (Button) findViewById(R.id.btn_key_6);
        btn_key_7 = (Button) findViewById(R.id.btn_key_7);
        btn_key_8 = (Button) findViewById(R.id.btn_key_8);
        btn_key_9 = (Button) findViewById(R.id.btn_key_9);
        btn_key_clear = (Button) findViewById(R.id.btn_key_clear);
        btn_key_0 = (Button) findViewById(R.id.btn_key_0);
        btn_key_x = (ImageButton) findViewById(R.id.btn_key_x);

        // All twelve keys share this view as their click handler, and onClick tells them apart by
        // reference.
        btn_key_1.setOnClickListener(this);
        btn_key_2.setOnClickListener(this);
        btn_key_3.setOnClickListener(this);
        btn_key_4.setOnClickListener(this);
        btn_key_5.setOnClickListener(this);
        btn_key_6.setOnClickListener(this);
        btn_key_7.setOnClickListener(this);
        btn_key_8.setOnClickListener(this);
        btn_key_9.setOnClickListener(this);
        btn_key_clear.setOnClickListener(this);
        btn_key_0.setOnClickListener(this);
        btn_key_x.setOnClickListener(this);
    }

    public void setKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    /**
     * Compares the clicked view with each stored key; a view that matches none of them is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == btn_key_1) {
            keyboardListener.setEditor("1");
        } else if (view == btn_key_2) {
            keyboardListener.setEditor("2");
        } else if (view == btn_key_3) {
            keyboardListener.setEditor("3");
        } else if (view == btn_key_4) {
            keyboardListener.setEditor("4");
        } else if (view == btn_key_5) {
            keyboardListener.setEditor("5");
        } else if (view == btn_key_6) {
            keyboardListener.setEditor("6");
        } else if (view == btn_key_7) {
            keyboardListener.setEditor("7");
        } else if (view == btn_key_8) {
            keyboardListener.setEditor("8");
        } else if (view == btn_key_9) {
            keyboardListener.setEditor("9");
        } else if (view == btn_key_clear) {
            // The clear key sends a word rather than a digit, so the listener must handle "clear"
            // separately.
            keyboardListener.setEditor("clear");
        } else if (view == btn_key_0) {
            keyboardListener.setEditor("0");
        } else if (view == btn_key_x) {
            keyboardListener.setEditor("x");
        }
    }

    /**
     * Implemented by the screen that owns the input. setEditor receives a digit from "0" to "9",
     * "clear" or "x".
     */
    public interface KeyboardListener {
        public void setEditor(String str);
    }
}
