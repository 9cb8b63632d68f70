package com.dorlenix.birdsinfo.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androizen.materialdesign.widget.AnimatedExpandableListView;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.BitmapUtils;
import com.dorlenix.birdsinfo.model.NavItem;
import com.dorlenix.birdsinfo.model.NavNode;
import com.dorlenix.birdsinfo.model.UserProfile;

import java.util.List;

/**
 * Bridges drawer data and views
 */
public class DrawerExpandableAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter
{
    /**
     * Null until setGroups runs. Every count and lookup method dereferences it, so setGroups must
     * come first.
     */
    private List<NavNode> groups;
    private Context context;
    private LayoutInflater inflater;

    /**
     * Constructor
     */
    public DrawerExpandableAdapter(Context context)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Pickup text size that corresponds to NavItem's Size
     * @param size - the NavItem's size
     * @return - converted text size
     */
    private int textSizeFor(NavItem.Size size)
    {
        // Sizes are in sp for icon text: LARGE gives 22, SMALL 18, anything else, null included,
        // 20.
        if (size == NavItem.Size.LARGE) {
            return 22;
        } else if (size == NavItem.Size.SMALL) {
            return 18;
        } else {
            return 20;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, as in getGroupId.
        return childPosition;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // Get the data item for this position
        DrawerItemHolder holder;
        NavNode node = getGroup(groupPosition);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            holder = new DrawerItemHolder();
            convertView = inflater.inflate(R.layout.list_view_item_navigation_drawer_header, parent, false);

            // Build holder based on list_view_item_navigation_drawer_header
            holder.iconView = (TextView) convertView.findViewById(R.id.icon);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.recordCountView = (TextView) convertView.findViewById(R.id.recordcount);
            holder.expandView = (TextView) convertView.findViewById(R.id.expand);
            convertView.setTag(holder);
        }
        else {
            holder = (DrawerItemHolder) convertView.getTag();
        }

        // Pickup NavItem
        final NavItem navItem = node.getItem();
        Resources res = context.getResources();

        // Fill holder
        holder.titleView.setText(res.getString(navItem.getTitleRes()));
        // Group rows never show an image. It is hidden on every bind so a recycled header cannot
        // keep one.
        holder.imageView.setVisibility(View.GONE);

        // Every visibility is set in both branches because the view may be recycled from another
        // group.
        if (!node.getChildren().isEmpty()) {
            holder.expandView.setVisibility(View.VISIBLE);
        } else {
            holder.expandView.setVisibility(View.GONE);
        }

        // Arrow text follows the expansion state and is reset on every bind.
        holder.expandView.setText(res.getString(isExpanded ? R.string.material_icon_collapse : R.string.material_icon_expand));

        // If no icon is associated, hide it
        if (navItem.getIconRes() == 0) {
            holder.iconView.setVisibility(View.INVISIBLE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setText(res.getString(navItem.getIconRes()));
            holder.iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeFor(navItem.getSize()));
        }

        // Hide the record count for groups with children, new-task items and an empty position 5
        if (!node.getChildren().isEmpty() || navItem.isNewTask()
                || navItem.getPosition() == 5 && navItem.getCount() == 0) {
            holder.recordCountView.setVisibility(View.GONE);
        } else {
            holder.recordCountView.setVisibility(View.VISIBLE);
            holder.recordCountView.setText(String.valueOf(navItem.getCount()));
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // Get the data item for this position
        DrawerItemHolder holder;
        // Child rows use the plain drawer layout, which has no expand view, so expandView stays
        // null in these holders.
        NavNode node = getChild(groupPosition, childPosition);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            holder = new DrawerItemHolder();
            convertView = inflater.inflate(R.layout.list_view_item_navigation_drawer, parent, false);

            // Build holder based on list_view_item_navigation_drawer
            holder.iconView = (TextView) convertView.findViewById(R.id.icon);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.recordCountView = (TextView) convertView.findViewById(R.id.recordcount);
            convertView.setTag(holder);
        }
        else {
            holder = (DrawerItemHolder) convertView.getTag();
        }

        // Pickup NavItem
        final NavItem navItem = node.getItem();
        Resources res = context.getResources();

        // Fill holder
        holder.titleView.setText(res.getString(navItem.getTitleRes()));

        // The first item in the drawer shows the current user's name and thumbnail
        if (navItem.getPosition() == 0) {

            // Fill holder with user information
            holder.iconView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);

            // A logged-in state requires getUser to return a user. Its thumbnail is decoded again
            // on every bind.
            if (AppPreferences.getInstance().isLoggedIn()) {
                UserProfile user = AppPreferences.getInstance().getUser();
                holder.imageView.setImageBitmap(BitmapUtils.decodeBitmap(user.getThumbnail()));
                holder.titleView.setText(user.getUserName());
            } else {
                // Without a user, fall back to the icon
                holder.iconView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                // In this fallback menuId must be a string resource, because getString reads it.
                holder.iconView.setText(res.getString(navItem.getIconRes()));
                holder.iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeFor(navItem.getSize()));
            }
        }

        else {

            // External and browser items show an image instead of the icon,
            // except the item at position 15
            if ((navItem.getMode() == NavItem.OpenMode.EXTERNAL ||
                    navItem.getMode() == NavItem.OpenMode.BROWSER) && navItem.getPosition() != 15) {
                holder.iconView.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);
                // Here menuId is read as a drawable resource. In the other branches it is read as
                // a string, so its type depends on the mode and position.
                holder.imageView.setImageResource(navItem.getIconRes());

            } else {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);

                // Use the supplied resource in nav item as the icon
                holder.iconView.setText(res.getString(navItem.getIconRes()));
                holder.iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeFor(navItem.getSize()));
            }

        }

        // Hide the record count for new-task items and an empty position 5
        if (navItem.isNewTask() || (navItem.getPosition() == 5 && navItem.getCount() == 0)) {
            // Same rule as for groups, without the children check. Only a position 5 item hides a
            // zero count; elsewhere "0" is shown.
            holder.recordCountView.setVisibility(View.GONE);
        } else {
            holder.recordCountView.setVisibility(View.VISIBLE);
            holder.recordCountView.setText(String.valueOf(navItem.getCount()));
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Child count of the group. An out-of-range groupPosition throws.
        return groups.get(groupPosition).getChildren().size();
    }

    @Override
    public NavNode getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public NavNode getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * Called to pass the Adapter the data
     *
     * @param items the drawer groups
     */
    public void setGroups(List<NavNode> items) {
        // Keeps the list by reference and does not redraw. Callers must notify the list after
        // replacing the groups.
        groups = items;
    }

    /**
     * Shared by group and child rows. expandView is only filled for group rows.
     */
    public static class DrawerItemHolder
    {
        public TextView iconView;
        public ImageView imageView;
        public TextView titleView;
        public TextView recordCountView;
        public TextView expandView;
    }
}
