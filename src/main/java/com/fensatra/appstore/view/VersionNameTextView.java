/*
 * Reads the version at attach time rather than at construction, so each constructor only stores
 * its context for onAttachedToWindow to use later; the lookup and text update repeat on every
 * attach.
 */
package com.fensatra.appstore.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fensatra.appstore.R;

/**
 * This {@link TextView} retrieves the current version name of the application from the PackageManager and displays it
 * (prefixed by the <code>lbl_version_code</code> string resource).
 */
public class VersionNameTextView extends TextView
{
    /**
     * Set by whichever constructor ran, then used for both the package lookup and the string
     * resource.
     */
    private Context context;

    public VersionNameTextView(Context context)
    {
        super(context);
        this.context = context;
    }

    public VersionNameTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    public VersionNameTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Any exception here is swallowed, so the view keeps whatever text it had before.
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            final String versionName = pinfo.versionName;
            // Plain concatenation with no separator, so any spacing must be part of the resource
            // string.
            setText(context.getString(R.string.lbl_version_code) + versionName);
            invalidate();
        } catch (Exception e) {
            // ignored
        }
    }
}
