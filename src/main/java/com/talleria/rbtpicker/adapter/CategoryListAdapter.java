/*
 * Binds one tile per Category: getView reuses the recycled row when it is given one, sets the name
 * and starts a Picasso load that scales the image to fill the tile. The list is read on every
 * call, so changes to it show after notifyDataSetChanged.
 */
package com.talleria.rbtpicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talleria.rbtpicker.R;
import com.talleria.rbtpicker.model.Category;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Tiles of the categories grid (CategoriesFragment): the category image with its name over it.
 * getItem returns the Category.
 */
public class CategoryListAdapter extends BaseAdapter {

    private Context context;

    private List<Category> categories;

    public CategoryListAdapter(Context context, List<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id does not follow its category if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_category, parent, false);
        }

        Category category = categories.get(position);

        ImageView imgCategory = (ImageView) convertView.findViewById(R.id.img_category);
        TextView txtCategoryName = (TextView) convertView.findViewById(R.id.txt_category_name);

        txtCategoryName.setText(category.name);
        // Picasso drops any earlier pending load for this ImageView, so a recycled tile shows the
        // image of its new category rather than a late one from before.
        Picasso.with(context).load(category.imageUrl).fit().centerCrop().into(imgCategory);

        return convertView;
    }
}
