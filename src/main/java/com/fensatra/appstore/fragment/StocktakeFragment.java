/*
 * Collects a supplier, invoice number, department, optional date and amount for a stocktake entry,
 * then hands them to the stocktake detail screen, or hands the invoice number and supplier to the
 * complaint screen. When the view is created, the supplier and department lists are fetched
 * without showing a popup. A later tap on either field opens a popup from that cached list, or
 * fetches the list again first if nothing is cached yet. Picking a name in a popup fills the field
 * and looks up the matching slug or code in the full arrays kept from the last reply. Each
 * successful reply saves the returned st_token for the next request, and a STOCKTAKE_INIT event
 * clears the form.
 */
package com.fensatra.appstore.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.ComplainActivity;
import com.fensatra.appstore.activity.StocktakeDetailActivity;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.event.EventObject;
import com.fensatra.appstore.event.base.EventType;
import com.fensatra.appstore.feedback.DeptListData;
import com.fensatra.appstore.feedback.SuppliersListData;
import com.fensatra.appstore.feedback.base.DeptsItem;
import com.fensatra.appstore.fragment.base.BaseFragment;
import com.fensatra.appstore.lib.APIManager;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.lib.Utils;
import com.fensatra.appstore.model.view.PopupListData;
import com.fensatra.appstore.obj.PopupListDialog;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for the fields and buttons and as the date picker's listener, so
 * onClick tells the sources apart by view identity.
 */
public class StocktakeFragment extends BaseFragment
		implements DatePickerDialog.OnDateSetListener, View.OnClickListener {
	private static final String TAG = StocktakeFragment.class.getSimpleName();

	private EditText txt_suppliername;
	private EditText txt_invoiceno;
	private EditText txt_deptname;
	private EditText txt_remarkdate;
	private EditText txt_amount;

	private Button btn_stocktake;
	private Button btn_complain;

	/**
	 * Popup rows built from the last replies; the supplier list holds only active suppliers, so
	 * its indexes need not match suppliersItems.
	 */
	private List<PopupListData> dataDeptname;
	private List<PopupListData> dataSuppliername;

	/**
	 * Set only by a popup choice; stocktake() treats a null supplierSlug as no supplier chosen,
	 * while complain() passes it on even when null.
	 */
	private String supplierSlug = null;
	private String deptCode = null;

	/**
	 * Last date seeded or picked, used to open the picker; mMonth is zero-based as in Calendar, so
	 * 0 means January.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	/**
	 * Full arrays from the last successful replies, used to map a picked display name back to its
	 * code or slug.
	 */
	private DeptsItem[] deptItems;
	private SuppliersListData.SuppliersItem[] suppliersItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_stocktake, container, false);

		initView(root);

		// Fetched with popup false so later taps can open the popup straight from the cache.
		getSupplierList(false);
		getDeptList(false);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(EventObject event) {
		Log.e(TAG, "onMessageEvent");

		if(event.type.equals(EventType.STOCKTAKE_INIT)){
			initData();
		}
	}

	@Override
	public void initData() {
		// Clears each field together with its picked slug or code, so no stale value is sent, but
		// mYear, mMonth and mDay are kept and the picker still opens on the last picked date.
		txt_suppliername.setText("");
		supplierSlug = null;
		txt_deptname.setText("");
		deptCode = null;
		txt_invoiceno.setText("");
		txt_remarkdate.setText("");
		txt_amount.setText("");
	}

	private void initView(View root) {
		txt_suppliername = root.findViewById(R.id.txt_suppliername);
		txt_invoiceno = root.findViewById(R.id.txt_invoiceno);
		txt_deptname = root.findViewById(R.id.txt_dept_name);
		txt_remarkdate = root.findViewById(R.id.txt_date_name);
		btn_stocktake = root.findViewById(R.id.btn_stocktake);
		btn_complain = root.findViewById(R.id.btn_complain);
		txt_amount = root.findViewById(R.id.txt_amount);

		txt_suppliername.setOnClickListener(this);
		txt_deptname.setOnClickListener(this);
		txt_remarkdate.setOnClickListener(this);
		btn_stocktake.setOnClickListener(this);
		btn_complain.setOnClickListener(this);

		// Seeds the picker with today's date until the user picks one.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public void onClick(View view) {
		if (view == txt_suppliername) {
			getSupplierList(true);
		} else if (view == txt_deptname) {
			getDeptList(true);
		} else if (view == txt_remarkdate) {
			showDatePickerDialog();
		} else if (view == btn_stocktake) {
			stocktake(false);
		} else if (view == btn_complain) {
			complain();
		}
	}

	private void showDatePickerDialog() {
		final Calendar now = Calendar.getInstance();
		final DatePickerDialog dpd = DatePickerDialog.newInstance(
			this,
			mYear, mMonth, mDay
		);
		// Stops the user from picking a date later than the moment the dialog opens.
		dpd.setMaxDate(now);
		dpd.setVersion(DatePickerDialog.Version.VERSION_2);
		dpd.show(getActivity().getFragmentManager(), "");
	}

	private void popupDeptList() {
		PopupListDialog dialog = new PopupListDialog(getActivity(), dataDeptname);
		dialog.setPopupListDialogCallback(new PopupListDialog.PopupListDialogCallback() {
			@Override
			public void onPopupListClick(int index, String name) {
				txt_deptname.setText(name);
				// Names are matched without a status check, and the first department with that
				// exact name wins; no match gives null.
				deptCode = getCodeByName(name);
			}
			@Override
			public void onPopupListCancel() {
			}
		});
		dialog.show();
	}

	private void popupSuppliernameList() {
		PopupListDialog dialog = new PopupListDialog(getActivity(), dataSuppliername);
		dialog.showSearch(true);
		dialog.setPopupListDialogCallback(new PopupListDialog.PopupListDialogCallback() {
			@Override
			public void onPopupListClick(int index, String name) {
				txt_suppliername.setText(name);
				// The lookup skips inactive suppliers, as the popup does. The first name match
				// wins.
				supplierSlug = getSlugByName(name);
			}
			@Override
			public void onPopupListCancel() {
			}
		});
		dialog.show();
	}

	/**
	 * The checks run in the order supplier, invoice, department, and only the first one that fails
	 * shows a toast; the department check reads the field text, while date and amount may be sent
	 * empty.
	 */
	private void stocktake(boolean monthend) {
		if (supplierSlug == null) {
			Toast.makeText(getActivity(), R.string.alert_lbl_stock_input_supplier, Toast.LENGTH_SHORT).show();
		} else if (txt_invoiceno.getText().toString().isEmpty()) {
			Toast.makeText(getActivity(), R.string.alert_lbl_stock_input_invoiceno, Toast.LENGTH_SHORT).show();
		} else if (txt_deptname.getText().toString().isEmpty()) {
			Toast.makeText(getActivity(), R.string.alert_lbl_stock_input_dept, Toast.LENGTH_SHORT).show();
		} else {
			Log.e(TAG, "stocktake::monthend[" + monthend + "]");

			Intent intent = new Intent(getActivity(), StocktakeDetailActivity.class);
			intent.putExtra(Constants.POST_SUPPLIER_SLUG,    supplierSlug);
			intent.putExtra(Constants.POST_invoice_no,       txt_invoiceno.getText().toString());
			intent.putExtra(Constants.POST_MONTHEND,         monthend);
			intent.putExtra(Constants.POST_DEPT_CODE,        deptCode);
			intent.putExtra(Constants.POST_REMARK_DATE,      txt_remarkdate.getText().toString());
			intent.putExtra(Constants.POST_AMOUNT,           txt_amount.getText().toString());
			((BaseActivity) getActivity()).startNewActivity(intent);
		}
	}

	/**
	 * Only the invoice number is required here.
	 */
	private void complain() {
		if (txt_invoiceno.getText().toString().isEmpty()) {
			Toast.makeText(getActivity(), R.string.alert_lbl_stock_input_invoiceno, Toast.LENGTH_SHORT).show();
		} else {

			Intent intent = new Intent(getActivity(), ComplainActivity.class);
			intent.putExtra(Constants.POST_invoice_no,          txt_invoiceno.getText().toString());
			intent.putExtra(Constants.POST_SUPPLIER_SLUG,       supplierSlug);

			((BaseActivity) getActivity()).startNewActivity(intent);
		}
	}

	/**
	 * With popup true and a non-empty cache, shows the popup without a request; in every other
	 * case it sends a request with the stored st_token, which defaults to an empty string.
	 */
	private void getSupplierList(final Boolean popup) {
		if (dataSuppliername != null && dataSuppliername.size() > 0 && popup) {
			popupSuppliernameList();
		} else {
			String st_token = (String) DataManager.getDataByKey(getActivity(), Constants.DATA_ST_TOKEN, "");

			APIManager.getInstance(getActivity()).suppliersList(st_token, null, new AjaxCallback<String>() {
				@Override
				public void callback(String url, String object, AjaxStatus status) {
					// The screen may have been left before the reply came.
					if (!isAdded())
						return;
					Log.e(TAG, "getSupplierList[" + object + "]");

					SuppliersListData data = Utils.parseJsonData(object, SuppliersListData.class);
					// A null parse result is reported as a network error, and the cache is left
					// unchanged.
					if (data == null) {
						Toast.makeText(getActivity(), getString(R.string.err_network), Toast.LENGTH_LONG).show();
					} else {
						if (data.status) {
							DataManager.saveDataByKey(getActivity(), Constants.DATA_ST_TOKEN, data.params.st_token);

							// Replaces the cache; only suppliers whose status is true get a popup
							// row, carrying their background and font colours.
							dataSuppliername = new ArrayList<>();
							suppliersItems = data.params.suppliers;

							for (SuppliersListData.SuppliersItem suppliersItem: data.params.suppliers) {
								if (suppliersItem.status)
									dataSuppliername.add(new PopupListData(suppliersItem.name, suppliersItem.bg_color, suppliersItem.font_color));
							}
							// The popup only follows a fetch that came from a tap, so the load at
							// view creation stays silent.
							if (popup) {
								popupSuppliernameList();
							}
						} else {
							Toast.makeText(getActivity(), data.message, Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}
	}

	private void getDeptList(final Boolean popup) {
		// Same cache rule as getSupplierList: a tap reuses a non-empty list, and anything else
		// fetches again.
		if (dataDeptname != null && dataDeptname.size() > 0 && popup) {
			popupDeptList();
		} else {
			String st_token = (String) DataManager.getDataByKey(getActivity(), Constants.DATA_ST_TOKEN, "");

			APIManager.getInstance(getActivity()).departmentsList(st_token, new AjaxCallback<String>() {
				@Override
				public void callback(String url, String object, AjaxStatus status) {
					// The screen may have been left before the reply came.
					if (!isAdded())
						return;
					Log.e(TAG, "getDeptList[" + object + "]");

					DeptListData data = Utils.parseJsonData(object, DeptListData.class);
					if (data == null) {
						Toast.makeText(getActivity(), getString(R.string.err_network), Toast.LENGTH_LONG).show();
					} else {
						if (data.status) {
							DataManager.saveDataByKey(getActivity(), Constants.DATA_ST_TOKEN, data.params.st_token);

							dataDeptname = new ArrayList<>();
							deptItems = data.params.departments;

							for (DeptsItem item: data.params.departments) {
								// Every department gets a row, with no colours.
								dataDeptname.add(new PopupListData(item.name, null, null));
							}
							if (popup) {
								popupDeptList();
							}
						} else {
							Toast.makeText(getActivity(), data.message, Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}
	}

	/**
	 * Linear scan that returns the slug of the first active supplier whose name matches exactly,
	 * or null when none does.
	 */
	private String getSlugByName(String name) {
		for (SuppliersListData.SuppliersItem s: suppliersItems) {
			if (s.status && s.name.equals(name)) {
				return s.slug;
			}
		}
		return null;
	}

	private String getCodeByName(String name) {
		for (DeptsItem s: deptItems) {
			if (s.name.equals(name)) {
				return s.code;
			}
		}
		return null;
	}

	@Override
	public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
		mYear = year;
		mMonth = monthOfYear;
		mDay = dayOfMonth;
		// monthOfYear is zero-based, hence the +1: monthOfYear 2 and dayOfMonth 5 give a text
		// ending in "-03-05".
		txt_remarkdate.setText(String.format("%04d", year) + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth));
	}
}
