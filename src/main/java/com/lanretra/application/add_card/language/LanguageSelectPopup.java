/*
 * Shows a drop-down of publish languages. The constructor builds the language list: the default
 * language from preferences when its code resolves, then the system language unless it equals the
 * first. Rows are the languages' names plus a final "more languages" row. A tap dismisses the
 * popup and then calls onSelected with the language, or onShowMore for the last row. show() sets
 * the popup to the anchor's width and drops it below the anchor.
 */
package com.lanretra.application.add_card.language;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lanretra.android.R;
import com.lanretra.application.data.Language;
import com.lanretra.application.data_provider.LanguageProvider;
import com.lanretra.application.data_provider.LanretraPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down under the publish language row: the user's default language and the system language
 * to pick at once, and a last row that asks for the whole list.
 */
public class LanguageSelectPopup {

    public interface OnLanguageListener {
        public void onSelected(Language language);

        public void onShowMore();
    }

    private final PopupWindow mPopupWindow;

    public LanguageSelectPopup(Context context, final OnLanguageListener listener) {
        final List<Language> languages = new ArrayList<Language>();
        // A stored code that LanguageProvider can't resolve gives null and adds no row.
        Language defaultLanguage = LanguageProvider.getInstance().getLanguage(LanretraPreference.getDefaultLanguageCode(context));
        if (defaultLanguage != null) {
            languages.add(defaultLanguage);
        }
        Language systemLanguage = LanguageProvider.getInstance().getSystemLanguage();
        // When the system language equals the default, it is not repeated, so the popup has one
        // language row plus the "more" row.
        if (!languages.contains(systemLanguage)) {
            languages.add(systemLanguage);
        }

        List<String> rows = new ArrayList<String>();
        for (Language language : languages) {
            rows.add(language.mName);
        }
        rows.add(context.getString(R.string.more_languages));

        ListView listView = new ListView(context);
        listView.setBackgroundColor(context.getResources().getColor(R.color.Color_White));
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup closes before the listener runs, so it is gone whatever the listener
                // opens next.
                dismiss();
                // The last row is "more languages".
                if (position < languages.size()) {
                    // With two languages, positions 0 and 1 select a language and position 2 calls
                    // onShowMore.
                    listener.onSelected(languages.get(position));
                } else {
                    listener.onShowMore();
                }
            }
        });

        // The last argument makes the popup focusable, so it receives key events while shown.
        mPopupWindow = new PopupWindow(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside or the back key close the popup.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.Color_White)));
        mPopupWindow.setOutsideTouchable(true);
    }

    public void show(View anchor) {
        // The anchor's current width is read on each call, so the anchor must already be laid out
        // for the popup to get a real width.
        mPopupWindow.setWidth(anchor.getWidth());
        mPopupWindow.showAsDropDown(anchor);
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }
}
