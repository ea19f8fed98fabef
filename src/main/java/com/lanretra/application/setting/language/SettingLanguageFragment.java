/*
 * Abstract settings screen listing every language from LanguageProvider with the current one
 * marked. Subclasses supply the initially selected code and an adapter whose onLanguageCLick
 * decides what a choice does. The adapter tracks one selected index. Tapping a row updates that
 * index, redraws the list so the check icon moves, and then calls the subclass hook.
 */
package com.lanretra.application.setting.language;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data.Language;
import com.lanretra.application.data_provider.LanguageProvider;
import com.lanretra.framework.LanretraViewTager;

public abstract class SettingLanguageFragment extends LanretraFragment {


    protected abstract String getInitLanguageCode(Context context);
    protected abstract LanguageAdapter makeAdapter(Context context);

    /**
     * Inner, non-static class, so each adapter belongs to a fragment instance. The resource id 0
     * passed to ArrayAdapter is never used, because getView inflates its own rows.
     */
    public abstract class LanguageAdapter extends ArrayAdapter<Language> implements OnClickListener {

        public LanguageAdapter(Context context) {
            super(context, 0);
        }

        /**
         * -1 means nothing is selected, so no row shows the icon until setSelectedLanguage finds a
         * match.
         */
        private int mSelectedIndex = -1;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only fresh rows are inflated; every bind below resets
            // all per-row state, since a reused row may carry another language's selection.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.setting_language_list_item, null);
            }
            TextView name = (TextView) LanretraViewTager.findViewByIdInTag(convertView, R.id.setting_language_list_item_name);
            ImageView icon = (ImageView) LanretraViewTager.findViewByIdInTag(convertView, R.id.setting_language_list_item_icon);

            Language language = getItem(position);
            name.setText(language.mName);

            boolean selected = position == mSelectedIndex;
            name.setSelected(selected);
            icon.setSelected(selected);
            // INVISIBLE rather than GONE keeps the icon's space, so selected and unselected rows
            // lay out the same way.
            if (selected) {
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }

            convertView.setOnClickListener(this);
            // The row's tag holds the bound Language, which onClick reads back to learn which row
            // was tapped.
            convertView.setTag(language);

            return convertView;
        }


        protected abstract void onLanguageCLick(Language language);

        @Override
        public void onClick(View view) {
            Language language = (Language) view.getTag();
            // The selection is set by code, not position, and the list is redrawn before the
            // subclass hook runs, so the check mark moves even if the hook is slow or posts
            // events.
            setSelectedLanguage(language.mCode);
            notifyDataSetChanged();
            onLanguageCLick(language);
        }

        /**
         * Linear search in which the first item with an equal code wins; for items [en, ko] and
         * code "ko" the index becomes 1. An unknown or null code leaves the previous selection
         * unchanged, because equals(null) is false.
         */
        public void setSelectedLanguage(String code) {
            for (int i = 0; i < getCount(); i++) {
                Language language = getItem(i);
                if (language.mCode.equals(code)) {
                    mSelectedIndex = i;
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_language, null);
        ListView listView = (ListView) view.findViewById(R.id.setting_language_list);
        // The footer is added before setAdapter, which ListView required on older Android
        // versions; it does not shift adapter positions.
        listView.addFooterView(inflater.inflate(R.layout.setting_list_footer, null));

        LanguageAdapter adapter = makeAdapter(getActivity());


        for (Language language : LanguageProvider.getInstance().getLanguages()) {
            adapter.add(language);
        }

        // The selection is applied after the items are added, because setSelectedLanguage searches
        // the adapter's current contents.
        String languageCode = getInitLanguageCode(view.getContext());
        adapter.setSelectedLanguage(languageCode);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        showActionbarUpIcon();
    }
}
