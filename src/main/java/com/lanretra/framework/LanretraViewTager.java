/*
 * Stores ids, an image URL and a username on views as tags, and reads them back by walking up the
 * view hierarchy from a child to the ancestor that holds the value. Card and interest ids come
 * from the nearest ancestor whose id is the matching item id. The username comes from the nearest
 * view with the username id. The collection id comes from the nearest view whose plain, unkeyed
 * tag is a CollectionIdHolder. Reads give -1 or null when nothing matches, the walk leaves the
 * view tree, or a cast fails, and setters ignore null views.
 */
package com.lanretra.framework;

import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import com.lanretra.android.R;

public class LanretraViewTager {

    /**
     * Private wrapper, so a collection id kept in the plain view tag can be told apart from any
     * other object stored there.
     */
    private static class CollectionIdHolder {
        private int mCollectionId;
    }

    private LanretraViewTager() {

    }

    /**
     * Caches the child lookup in the parent's keyed tag under the same resource id, so later calls
     * skip findViewById. A miss stores null, and the lookup is tried again on the next call.
     */
    public static <T extends View> T findViewByIdInTag(View parent, int resId) {
        if (parent == null) {
            return null;
        }

        View view = (View) parent.getTag(resId);

        if (view == null) {
            view = parent.findViewById(resId);
        }

        parent.setTag(resId, view);

        return (T) view;
    }

    public static int getCardIdTag(View view) {
        if (view == null) {
            return -1;
        }

        View parent = view;
        while(parent != null) {
            try {
                if (parent.getId() == R.id.card_item) {
                    Object tag = parent.getTag(R.id.card_id);
                    // A missing or non-integer tag makes this unboxing cast throw, and the catch
                    // turns that into -1.
                    return (int) tag;
                } else {
                    ViewParent tempParent = parent.getParent();
                    if (tempParent instanceof View) {
                        parent = (View) tempParent;
                    } else {
                        return -1;
                    }
                }
            } catch (Exception e) {
                return -1;
            }
        }

        return -1;
    }

    public static int getCollectionIdTag(View view) {
        if (view == null) {
            return -1;
        }

        View parent = view;
        while(parent != null) {
            try {
                Object tag = parent.getTag();
                if (tag == null || !(tag instanceof CollectionIdHolder)) {
                    ViewParent tempParent = parent.getParent();
                    if (tempParent instanceof View) {
                        parent = (View) tempParent;
                    } else {
                        return -1;
                    }
                } else {
                    return ((CollectionIdHolder) tag).mCollectionId;
                }
            } catch (Exception e) {
                return -1;
            }
        }

        return -1;
    }

    public static String getImageUrl(ImageView imageView) {
        if (imageView == null) {
            return "";
        }
        // Returns the stored tag as it is, so an image view with no URL set gives null, not the
        // empty string.
        return (String) imageView.getTag(R.id.image_url);
    }

    public static int getInterestIdTag(View view) {
        if (view == null) {
            return -1;
        }

        View parent = view;
        while(parent != null) {
            try {
                if (parent.getId() == R.id.interest_item) {
                    Object tag = parent.getTag(R.id.interest_id);
                    return (int) tag;
                } else {
                    ViewParent tempParent = parent.getParent();
                    if (tempParent instanceof View) {
                        parent = (View) tempParent;
                    } else {
                        return -1;
                    }
                }
            } catch (Exception e) {
                return -1;
            }
        }

        return -1;
    }

    public static String getUsernameTag(View view) {
        if (view == null) {
            return null;
        }

        View parent = view;
        while(parent != null) {
            try {
                if (parent.getId() == R.id.username) {
                    return (String) parent.getTag(R.id.username);
                } else {
                    ViewParent tempParent = parent.getParent();
                    if (tempParent instanceof View) {
                        parent = (View) tempParent;
                    } else {
                        return null;
                    }
                }
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    public static void setCardIdTag(View v, int cardId) {
        if (v == null) {
            return;
        }
        v.setTag(R.id.card_id, cardId);
    }

    public static void setCollectionIdTag(View v, int collectionId) {
        if (v == null) {
            return;
        }
        // A holder is created only when the plain tag is empty; the cast below relies on any
        // existing plain tag already being a CollectionIdHolder.
        if (v.getTag() == null) {
            v.setTag(new CollectionIdHolder());
        }
        ((CollectionIdHolder) v.getTag()).mCollectionId = collectionId;
    }

    public static void setImageUrl(ImageView v, String url) {
        if (v == null) {
            return;
        }
        v.setTag(R.id.image_url, url);
    }

    public static void setInterestIdTag(View v, int interestId) {
        if (v == null) {
            return;
        }
        v.setTag(R.id.interest_id, interestId);
    }

    public static void setUsernameTag(View v, String username) {
        if (v == null) {
            return;
        }
        v.setTag(R.id.username, username);
    }
}
