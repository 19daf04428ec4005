/*
 * Supplies one list row per ItemInfo, showing an optional image, the item name and a formatted
 * description. items and imagePaths are parallel lists indexed by the same position, so imagePaths
 * must hold at least as many entries as items. getView reuses recycled rows through ViewHolder.
 * For each row, loadBitmap tries several image sources in turn.
 */
package com.norratro.purchase;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.LayoutIds;
import com.galsanix.vividruntime.launcher.StringIds;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.api.ItemInfo;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.SessionStore;

import java.util.ArrayList;

/**
 * Original class for ListView.
 */
public final class ItemListAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Holds ItemInfo objects; its size sets the row count.
     */
    private final ArrayList items;
    private final ArrayList imagePaths;

    /**
     * Constructor
     * 
     * @param ctx Context
     * @param pItems List of ItemInfo
     * @param imgPaths image file paths, one per item
     */
    public ItemListAdapter(final Context ctx, final ArrayList pItems, final ArrayList imgPaths) {
        context = ctx;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = pItems;
        imagePaths = imgPaths;
    }

    /**
     * Tries three sources in order: an asset resolved by PackageUtils.getAssetPath, then bytes
     * stored in SessionStore under the path, then the path as a file. An asset that throws falls
     * through to the next source, but an asset that decodes to null is returned as is with no
     * further tries. A null or empty path returns null.
     */
    private Bitmap loadBitmap(final int position) {

        Bitmap img = null;
        String filePath = (String) imagePaths.get(position);
        RuntimeLog.logDebug("filePath:" + filePath);

        // if there is no image file, no need to try loading
        if (filePath == null || 0 == filePath.length()) {
            return img;
        }

        // Case for ASSETS loading
        if (PackageUtils.getAssetPath(filePath) != null) {
            final Resources res = context.getResources();
            final AssetManager am = res.getAssets();

            try {
                return BitmapFactory.decodeStream(am.open(PackageUtils.getAssetPath(filePath)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Image data stored for this path
        byte[] data = SessionStore.getBytes(filePath);
        if (data != null) {
            img = BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        // Otherwise try the path as a local file.
        if (img == null) {
            // Reached when SessionStore has no bytes for the path or those bytes do not decode.
            img = BitmapFactory.decodeFile((String) imagePaths.get(position));
        }

        return img;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(final int postion) {
        return (ItemInfo) items.get(postion);
    }

    @Override
    public final long getItemId(final int position) {
        // Row ids are simply the positions, so an item's id follows its place in the list.
        return position;
    }

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated and its child views are looked up once. Recycled rows take the
        // cached holder from their tag instead.
        if (convertView == null) {

            final int layoutId = LayoutIds.item_row;
            convertView = inflater.inflate(layoutId, null);

            final int imageViewId = ViewIds.item_image;
            final int nameViewId = ViewIds.item_name;
            final int descViewId = ViewIds.item_description;

            final ImageView imageView = (ImageView) convertView.findViewById(imageViewId);
            final TextView nameView = (TextView) convertView.findViewById(nameViewId);
            final TextView descView = (TextView) convertView.findViewById(descViewId);

            holder = new ViewHolder();
            holder.imageView = imageView;
            holder.nameView = nameView;
            holder.descriptionView = descView;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ItemInfo entry = (ItemInfo) items.get(position);

        // The image is decoded again on every call, including for recycled rows.
        Bitmap bitmap = loadBitmap(position);

        if (bitmap != null) {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setImageBitmap(bitmap);
        } else {
            // Hiding the view when no image loads also stops a recycled row from showing the
            // previous item's bitmap.
            holder.imageView.setVisibility(View.GONE);
        }

        holder.nameView.setText(entry.getItemName());
        final int descriptionTitle = StringIds.item_description_format;
        // The item detail is inserted as the argument of the item_description_format string
        // resource.
        holder.descriptionView.setText(String.format(context.getString(descriptionTitle),
                entry.getItemDetail()));
        return convertView;
    }

}
