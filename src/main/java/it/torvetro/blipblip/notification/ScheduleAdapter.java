/*
 * Holds a flat list of strings for a list view, with some positions marked as section headers.
 * Additions append the string and notify observers while holding a lock on the item list. getView
 * uses the header set to choose one of two layouts and caches the found TextView in a ViewHolder
 * stored as the view's tag.
 */
package it.torvetro.blipblip.notification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.torvetro.blipblip.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class ScheduleAdapter extends BaseAdapter {

  public static class ViewHolder {
    public TextView label;
  }

  private ArrayList<String> items = new ArrayList<String>();
  /**
   * Indexes of header rows. Items are only ever appended, so a recorded index keeps pointing at
   * the same header.
   */
  private TreeSet<Integer> headerPositions = new TreeSet<Integer>();
  private LayoutInflater inflater;

  @Override
  public Object getItem(int position) {
    return getItemText(position);
  }

  public ScheduleAdapter(Context context) {
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public void addItem(final String item) {
    synchronized (items) {
      items.add(item);
      notifyDataSetChanged();
    }
  }

  public void addHeader(final String item) {
    synchronized (items) {
      items.add(item);
      // The index of the string just added: for example, the third addition is recorded as 2.
      headerPositions.add(items.size() - 1);
      notifyDataSetChanged();
    }
  }

  @Override
  public int getItemViewType(int position) {
    // Type 1 is a header and type 0 an ordinary item. Both values must stay below getViewTypeCount
    // so the list recycles views only within the same type.
    return headerPositions.contains(position)
      ? 1
      : 0;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getCount() {
    synchronized (items) {
      return items.size();
    }
  }

  public String getItemText(int position) {
    synchronized (items) {
      return items.get(position);
    }
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    int type = getItemViewType(position);
    ViewHolder holder;
    // The list hands back only views of the same type, so the cached holder always matches the
    // layout that was inflated.
    if (convertView == null) {
      holder = new ViewHolder();
      switch (type) {
        case 0:
          convertView = inflater.inflate(R.layout.schedules_item, null);
          holder.label = (TextView) convertView.findViewById(R.id.text);
          break;
        case 1:
          convertView = inflater.inflate(R.layout.schedules_header, null);
          holder.label = (TextView) convertView.findViewById(R.id.textSeparator);
          break;
      }
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    // Read under the same lock that additions take, so the list is not changed while the text is
    // fetched.
    synchronized (items) {
      holder.label.setText(items.get(position));
    }
    return convertView;
  }
}
