/*
 * Shows the stocktake history for the shop number saved under DATA_SHOP_NO, as a list under a
 * separate header row. The "monthend" argument chooses which history is requested, which row
 * layout is used, and whether the first column shows the record id or the amount. Loading happens
 * only when arguments are present, both at creation and on swipe-to-refresh. Each successful reply
 * saves the returned st_token, redraws the header and installs a new adapter and click handler,
 * and tapping a row opens the record detail screen with that record's id.
 */
package com.fensatra.appstore.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.fensatra.appstore.R;
import com.fensatra.appstore.activity.StocktakeRecordDetailActivity;
import com.fensatra.appstore.activity.base.BaseActivity;
import com.fensatra.appstore.adapter.RecordListAdapter;
import com.fensatra.appstore.event.EventObject;
import com.fensatra.appstore.event.base.EventType;
import com.fensatra.appstore.feedback.StocktakeHistoryData;
import com.fensatra.appstore.fragment.base.BaseFragment;
import com.fensatra.appstore.lib.APIManager;
import com.fensatra.appstore.lib.Constants;
import com.fensatra.appstore.lib.DataManager;
import com.fensatra.appstore.lib.Log;
import com.fensatra.appstore.lib.Utils;
import com.fensatra.appstore.model.StockRecord;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StocktakeRecordFragment extends BaseFragment {
	private static final String TAG = StocktakeRecordFragment.class.getSimpleName();

	private LinearLayout llHeader;

	private ListView listView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private TextView tvHint;

	/**
	 * Taken from the "monthend" argument; stays false when the argument is absent.
	 */
	private boolean isMonthend = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_stocktake_record, container, false);

		listView = root.findViewById(R.id.listview);
		swipeRefreshLayout = root.findViewById(R.id.refresh_layout);
		llHeader = root.findViewById(R.id.linearLayout_header);
		tvHint = root.findViewById(R.id.lbl_hint);

		Bundle args = getArguments();
		// Without arguments no refresh listener is attached and nothing is loaded.
		if (args != null) {
			isMonthend = args.getBoolean("monthend");

			swipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						getData();
					}
				}
			);

			getData();
		}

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

	/**
	 * Left empty, so a STOCKTAKE_INIT event has no visible effect on this screen.
	 */
	@Override
	public void initData() {
	}

	private void getData() {
		// The shop number defaults to an empty string when none is stored.
		String shop_no = (String) DataManager.getDataByKey(getActivity(), Constants.DATA_SHOP_NO, "");
		getRecordList(shop_no);
	}

	private void getRecordList(String shopno) {
		String st_token = (String) DataManager.getDataByKey(getActivity(), Constants.DATA_ST_TOKEN, "");
		APIManager.getInstance(getActivity()).stocktakeHistory(st_token, shopno, isMonthend, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				// The screen may have been left before the reply came.
				if (!isAdded())
					return;
				Log.e(TAG, "getRecordList[" + object + "]");

				StocktakeHistoryData data = Utils.parseJsonData(object, StocktakeHistoryData.class);
				if (data == null) {
					Toast.makeText(getActivity(), getString(R.string.err_network), Toast.LENGTH_LONG).show();
				} else {
					if (data.status) {
						DataManager.saveDataByKey(getActivity(), Constants.DATA_ST_TOKEN, data.params.st_token);

						// Declared final so the click handler below reads the rows from this same
						// reply.
						final List<StockRecord> records = new ArrayList<>();

						// The header is drawn into llHeader rather than added to the list. That
						// keeps list positions equal to indexes into records.
						StockRecord header = new StockRecord(
							isMonthend ? getString(R.string.record_lbl_record_id) : getString(R.string.stock_lbl_amount),
							getString(R.string.record_lbl_record_date),
							getString(R.string.record_lbl_record_dept),
							getString(R.string.record_lbl_record_person),
							getString(R.string.record_lbl_record_invoice),
							""
						);
						addHeader(header);

						for (StocktakeHistoryData.HistoryItem historyItem: data.params.stocktakes) {
							// The first column shows the id for month-end records, otherwise the
							// amount with a "$" prefix: "12.50" becomes "$12.50", and an empty or
							// null amount becomes "".
							StockRecord stockRecord = new StockRecord(
								isMonthend ? historyItem.id : (TextUtils.isEmpty(historyItem.amount) ? "" : ("$" + historyItem.amount)),
								historyItem.created,
								historyItem.department,
								historyItem.clerk_name,
								historyItem.invoice,
								historyItem.id
							);
							records.add(stockRecord);
						}
						// A new adapter replaces the old one on every successful reply, so a
						// refresh shows only the latest rows.
						RecordListAdapter adapter = new RecordListAdapter(getActivity(), records, isMonthend);
						listView.setAdapter(adapter);

						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								if (position >= 0) {
									Intent intent = new Intent(view.getContext(), StocktakeRecordDetailActivity.class);

									Bundle bundle = new Bundle();
									// records is the list from this response, and position maps
									// straight to it because the header is outside the ListView.
									bundle.putString("id", records.get(position).historyId);

									intent.putExtras(bundle);
									((BaseActivity) getActivity()).startNewActivity(intent);
								}
							}
						});

					} else {
						Toast.makeText(getActivity(), data.message, Toast.LENGTH_LONG).show();
					}

				}

				// Runs after success, failure and parse errors alike, so the refresh spinner stops
				// in each case that gets past the isAdded check.
				if (swipeRefreshLayout.isRefreshing()) {
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		});
	}

	private void addHeader(StockRecord header) {
		// Removes any earlier header so repeated refreshes leave exactly one.
		llHeader.removeAllViews();

		// Uses the same layout as the rows for the current mode, so the header columns line up
		// with the list.
		View child = getActivity().getLayoutInflater().inflate(isMonthend ? R.layout.record_m_list : R.layout.record_list, null);

		TextView tvItemNo = child.findViewById(R.id.lbl_item_no);
		TextView tvDate = child.findViewById(R.id.lbl_date);
		TextView tvDept = child.findViewById(R.id.lbl_dept);
		TextView tvPerson = child.findViewById(R.id.lbl_person);
		TextView tvInvoice = child.findViewById(R.id.lbl_invoiceno);

		LinearLayout llBg = child.findViewById(R.id.list_pane);
		llBg.setBackgroundResource(R.drawable.border_grey_round_top);

		// The header's id field holds the first column label, which is the record id label or the
		// amount label.
		tvItemNo.setText(header.id);
		tvDate.setText(header.date);
		tvDept.setText(header.dept);
		tvPerson.setText(header.person);
		tvInvoice.setText(header.invoiceno);

		llHeader.addView(child);
	}
}
