/*
 * Adapter for a row of calendar cells. Every entry of weekDates except the last is a dot-separated
 * record shown as two lines of text, and the last entry holds the index of the cell to highlight.
 * getView splits a record into day text, second line, mark and current-day flag. It sizes the two
 * lines with spans, then sets text color and backgrounds from the flags.
 */
package com.gardanex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardanex.faceCloudAPI.R;
import com.gardanex.faceUtils.HWFaceCommonUtil;

public class FloatCurrnetWeekAdapter extends BaseAdapter{
    private Context mContext;
    private String[] weekDates;
    
    public FloatCurrnetWeekAdapter(Context context,String[] weekDates){
        this.weekDates = weekDates;
        mContext = context;
    }

    @Override
    public int getCount() {
        // The final array entry is the highlight index, not a cell, so an array of 8 entries shows
        // 7 cells.
        return weekDates.length - 1;
    }

    @Override
    public Object getItem(int position) {
        return weekDates[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) convertView = LayoutInflater.from(mContext).inflate(R.layout.calendar_item, null);
        TextView textView = (TextView)convertView.findViewById(R.id.tvtext);
        // A recycled convertView is cleared of the backgrounds of its earlier position.
        convertView.setBackgroundColor(Color.TRANSPARENT);
        textView.setBackgroundColor(Color.TRANSPARENT);
        // A record needs at least four dot-separated fields, because indices 0 to 3 are read
        // below.
        String[] dayMsgs = weekDates[position].split("\\.");
        String d = dayMsgs[0];
        String dv = dayMsgs[1];
        String mark = dayMsgs[2];
        String currentDay = dayMsgs[3];
        SpannableString sp = new SpannableString(d + "\n" + dv);
        sp.setSpan(new StyleSpan(Typeface.NORMAL), 0, d.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new RelativeSizeSpan(1.2f), 0, d.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(!HWFaceCommonUtil.isNullStr(dv)){
            // The second line starts one past the newline: with d "12" and dv "ab" this span
            // covers 3 to 5.
            sp.setSpan(new RelativeSizeSpan(0.6f), d.length() + 1, d.length() + 1  + dv.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(sp);
        // White is reset on every bind so a recycled view does not keep the warning color.
        textView.setTextColor(Color.WHITE);
        if(!HWFaceCommonUtil.isNullStr(mark) && 2 == Integer.parseInt(mark)){
            textView.setTextColor(mContext.getResources().getColor(R.color.text_calendar_warn));
        }
        // The last entry is parsed on every bind; with a last entry of "3", only position 3 gets
        // the highlight background.
        if(position == Integer.parseInt(weekDates[weekDates.length-1])){
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.bg_normal_btn));
        }
        if(!HWFaceCommonUtil.isNullStr(currentDay) && 1 == Integer.parseInt(currentDay)){
	        textView.setBackgroundResource(R.drawable.calendar_currentday_bg);
        }
        return convertView;
    }

}
