/*
 * Collects the draft of a card being composed (title, text, optional source-site details,
 * collections, interests, language, up to ten attached resources, and resources marked for
 * deletion) and turns it into a PostCardJson request body. Callers fill it through the setters and
 * the add and remove methods, and can round-trip the whole draft as a string with toJson and
 * fromJson. toPostCardJson is the final step: it needs at least one collection, builds an entry
 * per resource through getPostCardResource for kept ones and getDeletedResource for deleted ones,
 * then sorts them together.
 */
package com.lanretra.application.data;

import com.google.gson.Gson;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.PostCardJson;
import com.lanretra.application.json.SiteInfoJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class AddCardData {

    /**
     * Current attachments in display order; 10 is only the starting capacity, and the limit itself
     * is applied in addResource.
     */
    private ArrayList<Resource> mResources = new ArrayList<Resource>(10);
    /**
     * Resources removed from the draft that still need a delete entry in the post body;
     * toPostCardJson places them after mResources.
     */
    private ArrayList<Resource> mDeletedResources;

    private String mTitle;
    private String mContent;

    private boolean mSourceVisible;
    private SiteInfoJson mSiteInfo;
    private boolean mShowOnCoverPage;

    /**
     * A HashSet, so the order of taggings in the post body is not fixed.
     */
    private Set<CardJson.SimpleInterest> mInterests;
    /**
     * A TreeSet with no comparator, so SimpleCollection elements must be comparable with each
     * other, and collection_ids follow that sorted order.
     */
    private Set<CardJson.SimpleCollection> mCollections;

    private Language mLanguage;

    public AddCardData() {
        mDeletedResources = new ArrayList<Resource>(10);
        mInterests = new HashSet<CardJson.SimpleInterest>();
        mCollections = new TreeSet<CardJson.SimpleCollection>();
    }

    /**
     * Gson uses the public no-argument constructor, so fields missing from the JSON keep their
     * constructor defaults while fields that are present overwrite them.
     */
    public static AddCardData fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, AddCardData.class);
    }

    /**
     * A delete entry carries only the server id and the _destroy flag; no position is set.
     */
    private PostCardJson.ResourcesJson getDeletedResource(Resource deleteResource) {
        PostCardJson.ResourcesJson r = new PostCardJson.ResourcesJson();
        r.id = deleteResource.getId();
        r._destroy = true;
        return r;
    }

    /**
     * Builds the post entry for a kept resource; position is always sent, and a resource already
     * on the server (id greater than zero) is referenced by id alone.
     */
    private PostCardJson.ResourcesJson getPostCardResource(Resource newR) {
        PostCardJson.ResourcesJson r = new PostCardJson.ResourcesJson();
        r.position = newR.getPosition();

        // If Resource is already on Server
        if (newR.getId() > 0) {
            r.id = newR.getId();
            return r;
        }

        switch (newR.getType()) {
            case IMAGE:
                // Both http and https schemes contain this text, so a web image is sent as a URL
                // in unprocessed_image; any other scheme sends the stored width, height, format
                // and getCloudinaryId value instead.
                if (newR.getSourceUri().getScheme().contains("http")) {
                    r.unprocessed_image = newR.getSourceUri().toString();
                } else {
                    r.width = newR.getWidth();
                    r.height = newR.getHeight();
                    r.format = newR.getFormat();
                    r.image_id = newR.getCloudinaryId();
                }
                break;
            case VIDEO:
                r.video_provider = newR.getProvider();
                r.video_url = newR.getSourceUri().toString();
                r.video_thumbnail = newR.getThumbnailUri().toString();
                break;
        }
        return r;
    }

    public void addCollection(CardJson.SimpleCollection collection) {
        mCollections.add(collection);
    }

    public void addDeletedResource(Resource resource) {
        mDeletedResources.add(resource);
    }

    /**
     * Adds only while fewer than 10 resources are held and the resource is not already present by
     * Resource.equals; for example an eleventh resource, or a second one with the same thumbnail
     * URI and type, is ignored without notice.
     */
    public void addResource(Resource resource) {
        int count = getResourceCount();
        if (count < 10) {
            if (!containResource(resource)) {
                mResources.add(resource);
            }
        }
    }

    public void clearSiteInfo() {
        mSiteInfo = null;
    }

    public boolean containResource(Resource resource) {
        return mResources.contains(resource);
    }

    /**
     * Returns the live set, so changes made by callers affect this draft; getInterests returns a
     * copy instead.
     */
    public Set<CardJson.SimpleCollection> getCollections() {
        return mCollections;
    }

    public String getContent() {
        return mContent;
    }

    public List<CardJson.SimpleInterest> getInterests() {
        return new ArrayList<CardJson.SimpleInterest>(mInterests);
    }

    public Language getLanguage() {
        return mLanguage;
    }

    public int getResourceCount() {
        return mResources.size();
    }

    public ArrayList<Resource> getResources() {
        return mResources;
    }

    public String getSourceDescription() {
        String rv = null;
        if (mSiteInfo != null) {
            rv = mSiteInfo.source_description;
        }
        return rv;
    }

    public String getSourceTitle() {
        String rv = null;
        if (mSiteInfo != null) {
            rv = mSiteInfo.source_title;
        }
        return rv;
    }

    public String getSourceUrl() {
        String rv = null;
        if (mSiteInfo != null) {
            rv = mSiteInfo.source_url;
        }
        return rv;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean hasCollections() {
        boolean rv = false;
        if (!mCollections.isEmpty()) {
            rv = true;
        }
        return rv;
    }

    public boolean hasInterests() {
        boolean rv = false;
        if (mInterests.size() > 0) {
            rv = true;
        }
        return rv;
    }

    public boolean hasLanguage() {
        boolean rv = false;
        if (mLanguage != null) {
            rv = true;
        }
        return rv;
    }

    public boolean hasResource() {
        boolean rv = false;
        if (mResources.size() > 0) {
            rv = true;
        }
        return rv;
    }

    public boolean hasSiteInfo() {
        boolean rv = false;
        if (mSiteInfo != null) {
            rv = true;
        }
        return rv;
    }

    public boolean isShowOnCoverPage() {
        return mShowOnCoverPage;
    }

    public boolean isSourceVisible() {
        return mSourceVisible;
    }

    public void removeCollection(CardJson.SimpleCollection collection) {
        mCollections.remove(collection);
    }

    public void removeResource(Resource resource) {
        mResources.remove(resource);
    }

    /**
     * Removing and then inserting at the same index keeps the other resources in order; index must
     * be from 0 to size minus one or an IndexOutOfBoundsException is thrown, and neither the cap
     * nor the duplicate check applies here.
     */
    public void replaceResource(int index, Resource resource) {
        mResources.remove(index);
        mResources.add(index, resource);
    }

    /**
     * Replaces the contents, and null just clears the set; setInterests and setResources work the
     * same way, and setResources skips the 10-item cap.
     */
    public void setCollections(Collection<CardJson.SimpleCollection> collections) {
        mCollections.clear();
        if (collections != null) {
            mCollections.addAll(collections);
        }
    }

    public void setContent(final String str) {
        mContent = str;
    }

    public void setInterests(List<CardJson.SimpleInterest> interests) {
        mInterests.clear();
        if (interests != null) {
            mInterests.addAll(interests);
        }
    }

    public void setLanguage(Language language) {
        mLanguage = language;
    }

    public void setResources(final ArrayList<Resource> resources) {
        mResources.clear();
        if (resources != null) {
            mResources.addAll(resources);
        }
    }

    public void setShowOnCoverPage(boolean showOnCoverPage) {
        mShowOnCoverPage = showOnCoverPage;
    }

    public void setSiteInfo(SiteInfoJson siteInfo) {
        mSiteInfo = siteInfo;
    }

    public void setSourceVisible(boolean sourceVisible) {
        mSourceVisible = sourceVisible;
    }

    public void setTitle(final String title) {
        mTitle = title;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public PostCardJson toPostCardJson() throws IllegalStateException {
        PostCardJson rvJson = new PostCardJson();

        // A null title or content is sent as an empty string.
        rvJson.title = (mTitle == null) ? "" : mTitle;
        rvJson.content = (mContent == null) ? "" : mContent;

        // The source fields, source_visible included, are sent only when site info is attached.
        if (mSiteInfo != null) {
            rvJson.source_url = mSiteInfo.source_url;
            rvJson.source_title = mSiteInfo.source_title;
            rvJson.source_host = mSiteInfo.source_host;
            rvJson.source_description = mSiteInfo.source_description;
            rvJson.source_visible = mSourceVisible;
        }

        // Collections
        if (mCollections == null || mCollections.size() == 0) {
            // A card must belong to at least one collection; with none, the method throws before
            // any resource entry is built.
            throw new IllegalStateException("At least one collection"
                    + " is needed to make PostCardJson");
        }
        rvJson.show_on_cover_page = mShowOnCoverPage;

        // Copying the sorted set into a list gives indexed access, so collection_ids keeps the
        // TreeSet order.
        ArrayList<CardJson.SimpleCollection> collectionList =
                new ArrayList<CardJson.SimpleCollection>(mCollections);
        rvJson.collection_ids = new int[collectionList.size()];
        for (int i = 0; i < mCollections.size(); i++) {
            rvJson.collection_ids[i] = collectionList.get(i).id;
        }

        // Interests
        if (mInterests != null && mInterests.size() > 0) {
            // taggings stays unset when there are no interests.
            ArrayList<CardJson.SimpleInterest> interestList =
                    new ArrayList<CardJson.SimpleInterest>(mInterests);
            rvJson.taggings = new int[interestList.size()];
            for (int i = 0; i < interestList.size(); i++) {
                rvJson.taggings[i] = interestList.get(i).id;
            }
        }

        // Resource Count
        int resourceCount = mResources.size();
        int deletedCount = mDeletedResources.size();

        // Resources (new/delete)
        if (resourceCount > 0 || deletedCount > 0) {
            // Kept resources fill the first slots and deleted ones follow; with 3 kept and 2
            // deleted the array has 5 entries and the deletes land at indexes 3 and 4, before the
            // sort reorders them all.
            rvJson.resources = new PostCardJson.ResourcesJson[resourceCount + deletedCount];
            for (int i = 0; i < resourceCount; i++) {
                rvJson.resources[i] = getPostCardResource(mResources.get(i));
            }
            for (int i = 0; i < deletedCount; i++) {
                rvJson.resources[resourceCount + i] =
                        getDeletedResource(mDeletedResources.get(i));
            }
            // Uses the natural ordering of ResourcesJson, so the final order in the body comes
            // from that comparison, not from insertion order.
            Arrays.sort(rvJson.resources);
        }

        // Reads the code straight from mLanguage, so a language must be set before this is called.
        rvJson.language_code = mLanguage.mCode;

        return rvJson;
    }
}
