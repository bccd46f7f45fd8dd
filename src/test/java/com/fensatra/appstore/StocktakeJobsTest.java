package com.fensatra.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.TextView;

import com.fensatra.appstore.activity.MainActivity;
import com.fensatra.appstore.activity.StocktakeActivity;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.testsupport.Flow;
import com.fensatra.appstore.testsupport.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Stocktake: operator login, the two forms, detail, complaint and records. */
@RunWith(RobolectricTestRunner.class)
public class StocktakeJobsTest {

    @Before
    public void grantPermissions() {
        // As a device where the clerk has allowed them: the menu asks for no permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the menu's stocktake entry at its position among the clerk's entries. */
    private static void tapStocktake(MainActivity menu, int position) {
        GridView grid = menu.findViewById(R.id.menu_list);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /** A003, whose only entry is stocktake, opens the stocktake screen; its tabs are created. */
    private static StocktakeActivity openStocktake() throws Exception {
        MainActivity menu = Flow.loginToMenu("1001", "A003", "3333");
        tapStocktake(menu, 0);
        StocktakeActivity st = Flow.next(menu, StocktakeActivity.class);
        Ui.waitFor(() -> st.getSupportFragmentManager().getFragments().size() == 2);
        return st;
    }

    @Test
    public void operatorLoginStoresTokenAndOpensTabs() throws Exception {
        StocktakeActivity st = openStocktake();

        assertFalse(((String) DataManager.getDataByKey(st, Constants.DATA_ST_TOKEN, "")).isEmpty());
        TabLayout tabs = st.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        int[] titles = {R.string.stock_lbl_stocktake, R.string.stock_lbl_monthcheck};
        for (int i = 0; i < 2; i++) {
            TextView title = tabs.getTabAt(i).getCustomView().findViewById(R.id.textView_tab);
            assertEquals(st.getString(titles[i]), title.getText().toString());
            assertTrue(title.isShown());
        }
    }

    @Test
    public void operatorLoginRefusalShowsServerMessage() throws Exception {
        MainActivity menu = Flow.loginToMenu("1001", "A001", "1111");
        // The server no longer knows the clerk's session (as after its restart).
        DataManager.saveDataByKey(menu, Constants.DATA_STAFF_PASS, "stale");
        tapStocktake(menu, 4);

        Ui.waitFor(() -> "Please log in again".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals("", DataManager.getDataByKey(menu, Constants.DATA_ST_TOKEN, ""));
    }
}
