/*
 * Groups the listener interfaces that the popup dialogs call on button clicks; one of them passes
 * a version code string back.
 */
package com.fensatra.appstore.obj;

public class Callback {

    public interface PopupDialogCallback {
        public void onClick();
    }

    public interface PopupAlertDialogCallback {
        public void onCancel();

        public void onClick();
    }

    public interface PopupStoreAddDialogCallback {
        public void onClick(String version_code);
    }
}
