/*
 * Supplies a language spinner with SimpleLanguage items. The closed spinner shows only the
 * language name, while each dropdown row also shows the follower count. Both views reuse a
 * recycled view when one is given and otherwise inflate their own layout.
 */
package com.lanretra.application.interest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.json.InterestJson.SimpleLanguage;
import com.lanretra.framework.LanretraViewTager;

import java.util.List;

public class LanguageAdapter extends ArrayAdapter<SimpleLanguage> {

    public LanguageAdapter(Context context, List<SimpleLanguage> objects) {
        // Resource id 0 is passed because both getView and getDropDownView inflate their layouts
        // themselves.
        super(context, 0, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View layout = convertView;

        if (layout == null) {
            final LayoutInflater mInflater = LayoutInflater.from(getContext());
            // Inflated without a parent, so the root's layout attributes are not applied from a
            // parent.
            layout = mInflater.inflate(R.layout.language_dropdown_item, null);
        }

        SimpleLanguage language = getItem(position);

        final TextView languageName =
                (TextView) LanretraViewTager.findViewByIdInTag(layout, R.id.language);

        languageName.setText(language.language);

        final TextView languageFollowerCount =
                (TextView) LanretraViewTager.findViewByIdInTag(layout, R.id.language_follower_count);

        // A followers_count of 120 shows as " (120 members)"; the leading space separates it from
        // the name.
        languageFollowerCount.setText(
                String.format(" (%d members)", language.followers_count));

        return layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            final LayoutInflater mInflater = LayoutInflater.from(getContext());
            // The parent is given only for layout parameters; attachToRoot is false because the
            // spinner adds the view itself.
            v = mInflater.inflate(R.layout.language_spinner_item, parent, false);
        }

        SimpleLanguage language = getItem(position);

        final TextView languageName =
                (TextView) LanretraViewTager.findViewByIdInTag(v, R.id.language);

        languageName.setText(language.language);

        return v;
    }

}
