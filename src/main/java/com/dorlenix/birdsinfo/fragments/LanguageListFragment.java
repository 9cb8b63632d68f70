/*
 * Lists birds by their regional names in one language on top of BaseListFragment, which loads,
 * searches and dispatches taps. onCreate resolves the "language" argument with Language.fromName,
 * and loadItems and searchItems then query the database for that language. LanguageAdapter binds
 * each LanguageBird to a row with an asset thumbnail, the regional name and the bird name. A tap
 * opens RecordDetailActivity with the bird name from that row.
 */
package com.dorlenix.birdsinfo.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androizen.materialdesign.widget.font.RobotoTextView;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.RecordDetailActivity;
import com.dorlenix.birdsinfo.filter.Language;
import com.dorlenix.birdsinfo.model.LanguageBird;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class LanguageListFragment extends BaseListFragment<LanguageBird> {
    /**
     * onCreate always overwrites this value, and passes an empty name to Language.fromName when
     * the argument is missing.
     */
    private Language language = Language.getDefault();

    @Override
    public List<LanguageBird> loadItems() {
        return getDatabase().getRegionalNames(language);
    }

    @Override
    protected int getEmptyIconRes() {
        // Returns a string resource rather than a drawable.
        return R.string.material_icon_language;
    }

    @Override
    public List<LanguageBird> searchItems(String query) {
        // Filters within the same language as loadItems, using the raw search text.
        return getDatabase().getRegionalNamesFiltered(language, query);
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        // Wraps the base class's items list, so the adapter sees whatever loadItems or searchItems
        // put there.
        return new LanguageAdapter(items);
    }

    @Override
    public void onItemClick(View clickedView, int position) {
        // The bird name is read from the row's text2 view rather than from items. bindViewHolder fills
        // text2 with getBirdName.
        String birdName = String.valueOf(((TextView) clickedView.findViewById(R.id.text2)).getText());

        Intent intent = new Intent(getHostActivity(), RecordDetailActivity.class);
        // The detail screen is looked up by bird name, passed under the "name" extra.
        intent.putExtra("name", birdName);
        openActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String languageName = "";
        if (getArguments() != null && getArguments().containsKey("language")) {
            languageName = getArguments().getString("language");
        }
        language = Language.fromName(languageName);
    }

    private class LanguageViewHolder extends BaseViewHolder<LanguageBird> {
        public CircleImageView thumbImage;
        public RobotoTextView nameText;
        public RobotoTextView birdNameText;
        public TextView subtitleIcon;
        public ImageView iucnBadge;

        public LanguageViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindViews(View view) {
            thumbImage = (CircleImageView) view.findViewById(R.id.image);
            nameText = (RobotoTextView) view.findViewById(R.id.text1);
            birdNameText = (RobotoTextView) view.findViewById(R.id.text2);
            subtitleIcon = (TextView) view.findViewById(R.id.icon);
            iucnBadge = (ImageView) view.findViewById(R.id.iucn);
        }
    }

    private class LanguageAdapter extends BaseAdapter2<LanguageBird, LanguageViewHolder> {

        public LanguageAdapter(List<LanguageBird> items) {
            super(items);
        }

        @Override
        protected void bindViewHolder(LanguageViewHolder holder) {
            // The thumbnail is read from the app's assets at thumbnails/<recordId>.jpg, and when
            // that file cannot be loaded the error drawable default_icon is shown instead.
            String url = String.format("file:///android_asset/thumbnails/%s.jpg", holder.item.getRecordId());
            DrawableRequestBuilder<Uri> requestBuilder = Glide.with(getHostActivity()).load(Uri.parse(url));
            // ALL caches both the original image and the resized result on disk.
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL);
            requestBuilder.error(R.drawable.default_icon);
            requestBuilder.into(holder.thumbImage);


            holder.nameText.setText(holder.item.getRegionalName());
            holder.birdNameText.setText(holder.item.getBirdName());

            // This list never shows the subtitle icon or the IUCN badge, and both are hidden on
            // every bind because holders are reused.
            holder.subtitleIcon.setVisibility(View.GONE);
            holder.iucnBadge.setVisibility(View.GONE);
        }

        @Override
        public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row uses the base class's item layout, since this list has no section headers.
            View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(), parent, false);
            LanguageViewHolder viewHolder = new LanguageViewHolder(view);
            return viewHolder;
        }
    }
}
