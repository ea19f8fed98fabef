package com.lanretra.application.card;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.stub.api.Store;
import com.lanretra.test.TestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the card and comment tests share: cards and comments put into the API stand-in, the card
 * screen reached from the home feed, and reading and tapping what the screens show.
 */
final class CardScreen {
    /** The ids the stand-ins of this run's earlier tests may have given out. */
    private static int sUsedIds;

    private CardScreen() {
    }

    /**
     * Moves a new stand-in's ids past those of earlier tests: the app keeps cards and comments by
     * id for as long as it runs, and a server never gives an id out twice.
     */
    static void skipUsedIds(Store store) {
        synchronized (store) {
            while (store.nextId() < sUsedIds) {
                // skipped
            }
            sUsedIds += 10000;
        }
    }

    /**
     * A text card by the owner in the catalogue's first interest, stored as a posted card is; it
     * shows in the home feed of the owner and of the interest's fans.
     */
    static Store.Card card(Store store, String owner, String title) {
        synchronized (store) {
            Store.Card card = new Store.Card();
            card.parties.add(store.interests.keySet().iterator().next());
            card.id = store.nextId();
            card.userId = store.userByName(owner).id;
            card.title = title;
            card.content = "About " + title;
            card.languageCode = "en";
            card.createdAt = System.currentTimeMillis();
            store.cards.put(card.id, card);
            return card;
        }
    }

    /** Makes the user a fan of the catalogue's first interest, whose cards then show in their home feed. */
    static void join(Store store, String username) {
        synchronized (store) {
            Store.Join join = new Store.Join();
            join.id = store.nextId();
            join.languageCode = "en";
            join.at = System.currentTimeMillis();
            store.interests.values().iterator().next().fans.put(store.userByName(username).id, join);
        }
    }

    static Store.Comment comment(Store store, Store.Card card, String writer, String content) {
        synchronized (store) {
            Store.Comment comment = new Store.Comment();
            comment.id = store.nextId();
            comment.cardId = card.id;
            comment.userId = store.userByName(writer).id;
            comment.content = content;
            comment.createdAt = System.currentTimeMillis();
            store.comments.put(comment.id, comment);
            return comment;
        }
    }

    /** Opens the home screen's feed tab and waits for the card's row. */
    static View feedRow(LanretraMainActivity activity, Store.Card card) throws Exception {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        final View[] row = new View[1];
        TestSupport.waitUntil(() -> (row[0] = cardItem(activity.findViewById(R.id.pager), card.id)) != null);
        return row[0];
    }

    private static View cardItem(View root, int cardId) {
        if (root.getId() == R.id.card_item && root.isShown() && LanretraViewTager.getCardIdTag(root) == cardId) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = cardItem(((ViewGroup) root).getChildAt(i), cardId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the card's row in the home feed and waits for the card screen. */
    static CardShowFragment openFromFeed(LanretraMainActivity activity, Store.Card card) throws Exception {
        tap(feedRow(activity, card).findViewById(R.id.card_selector));
        TestSupport.waitForContent(activity, LanretraFragmentType.CARD_SHOW);
        return (CardShowFragment) activity.getLanretraFragmentManager().getContentFragment();
    }

    /**
     * Clicks the view, then lets the 500 ms of ClickableHelper's double-tap lockout pass, as its
     * lock would otherwise outlive this test's main looper.
     */
    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The texts of the shown views with that id, top to bottom. */
    static List<String> texts(View root, int id) {
        List<String> found = new ArrayList<String>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View root, int id, List<String> found) {
        if (root.getId() == id && root instanceof TextView && root.isShown()) {
            found.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collect(((ViewGroup) root).getChildAt(i), id, found);
            }
        }
    }

    /** The shown text view with that text, or null. */
    static View findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The comment row of the card screen that shows the text. */
    static View commentRow(CardShowFragment card, String content) {
        View text = findText(card.getView().findViewById(R.id.card_show), content);
        if (text == null) {
            fail("no comment " + content);
        }
        while (!(text.getParent() instanceof ListView)) {
            text = (View) text.getParent();
        }
        return text;
    }

    /** Waits for the dialog with that tag to show, and gives it. */
    static DialogFragment dialog(FragmentManager fragments, String tag) throws Exception {
        TestSupport.waitUntil(() -> {
            Fragment dialog = fragments.findFragmentByTag(tag);
            return dialog instanceof DialogFragment && ((DialogFragment) dialog).getDialog() != null
                    && ((DialogFragment) dialog).getDialog().isShowing();
        });
        return (DialogFragment) fragments.findFragmentByTag(tag);
    }

    /** Taps the row of a list dialog with that text. */
    static void choose(DialogFragment dialog, String item) {
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no choice " + item);
    }

    /** The rows of a list dialog. */
    static List<String> choices(DialogFragment dialog) {
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.list);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((String) list.getAdapter().getItem(i));
        }
        return items;
    }
}
