/*
 * Shows a list of banks, each given as a string map, with one row per map showing an icon and the
 * issuer name. Rows are recycled through a holder stored as the view tag.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;

import java.util.ArrayList;
import java.util.HashMap;

public class BankAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, String>> mData;
	
	public BankAdapter(Context context, ArrayList<HashMap<String, String>> data) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The list is held as given, so every map must contain the "issuer_name" key for getView.
		mData = data;
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		Holder holder;
		if (convertView != null) {
			row = convertView;
			holder = (Holder) row.getTag();
		} else {
			row = mInflater.inflate(
					R.layout.listitem_ideal_banks, parent, false);
			holder = new Holder(row);
		}
		
		HashMap<String, String> item = getItem(position);
		// The drawable name comes from the issuer name lowercased with spaces removed, so "Some
		// Bank" looks up the drawable "somebank".
		holder.icon.setImageResource(Application.getSharedInstance().getResId(item.get("issuer_name").toLowerCase().replace(" ", ""), "drawable"));
		holder.name.setText(item.get("issuer_name"));
		return row;
	}
	
	/**
	 * Looked up once per inflated row and stored as its tag, so recycled rows skip findViewById.
	 */
	private class Holder {
		
	    ImageView icon;
	    TextView name;

	    public Holder(View view){
	    	icon = (ImageView) view.findViewById(R.id.bank_icon);
	    	name = (TextView) view.findViewById(R.id.bank_name);
	        view.setTag(this);
	    }
	}
}
