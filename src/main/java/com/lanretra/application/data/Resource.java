/*
 * Describes one image or video attached to a card: its thumbnail and source URIs, provider, server
 * id, position and upload details (getCloudinaryId value, format, size). Instances are built
 * directly, from the server's ResourcesJson, from a Parcel, or from the nested Json form, which
 * converts to and from a JSON string with a shared Gson. Equality and hashing depend only on the
 * thumbnail URI and the type.
 */
package com.lanretra.application.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lanretra.application.json.ResourcesJson;

public class Resource implements Parcelable {

    public static final String PROVIDER_GALLERY = "gallery";
    public static final String PROVIDER_WEB = "web";
    /**
     * Rebuilds instances through the Parcel constructor.
     */
    public static final Creator<Resource> CREATOR = new Creator<Resource>() {
        @Override
        public Resource createFromParcel(final Parcel source) {
            return new Resource(source);
        }

        @Override
        public Resource[] newArray(final int size) {
            return new Resource[size];
        }
    };
    private String mThumbnailUri;
    private String mDataSourceUri;
    private Type mType;
    private String mProvider;
    private int mId;
    private int mPosition;
    private String mWebLink;
    private String mCloudinaryId;
    private String mFormat;
    private int mWidth;
    private int mHeight;

    /**
     * Reads must stay in the same order and with the same types that writeToParcel writes; the
     * type travels as a serialized enum.
     */
    public Resource(final Parcel source) {
        mThumbnailUri = source.readString();
        mDataSourceUri = source.readString();
        mType = (Type) source.readSerializable();
        mProvider = source.readString();
        mWebLink = source.readString();
        mCloudinaryId = source.readString();
        mFormat = source.readString();
    }

    public Resource(final Type type, final Uri thumbnailUri,
                    final Uri dataSourceUri, final String provider) {
        this(type, thumbnailUri, dataSourceUri, provider, null);
    }

    /**
     * Both URIs are stored as strings through toString, so neither may be null.
     */
    public Resource(final Type type, final Uri thumbnailUri,
                    final Uri dataSourceUri, final String provider, String webLink) {
        mType = type;
        mThumbnailUri = thumbnailUri.toString();
        mDataSourceUri = dataSourceUri.toString();
        mProvider = provider;
        mWebLink = webLink;
    }

    /**
     * Uses the same URI as both thumbnail and data source.
     */
    public Resource(final Type type, final Uri uri, final String provider) {
        this(type, uri, uri, provider);
    }

    /**
     * Restores type, URIs, provider, web link, position and mCloudinaryId from an already parsed
     * Json.
     */
    public static Resource fromJson(final Resource.Json json) {
        Resource rv = new Resource(Type.fromOrdinal(json.type),
                Uri.parse(json.thumbnail_uri),
                Uri.parse(json.data_source_uri),
                json.provider,
                json.webLink);
        rv.mPosition = json.position;
        rv.mCloudinaryId = json.cloudinaryPublicId;
        return rv;
    }

    /**
     * The resource keeps the server id, which when positive makes AddCardData send only its id and
     * position, and it takes the given position rather than one from the JSON.
     */
    public static Resource fromResourcesJson(int position, ResourcesJson r) {
        Resource rv;
        // Type 1001 is an image; anything else is treated as a video
        if (r.getType() == 1001) {
            // An image uses its single url as both thumbnail and data source.
            rv = new Resource(Type.IMAGE,
                    Uri.parse(r.url),
                    PROVIDER_WEB);
        } else {
            rv = new Resource(Type.VIDEO,
                    Uri.parse(r.thumbnail_url),
                    Uri.parse(r.url),
                    PROVIDER_WEB);
        }
        rv.setId(r.id);
        rv.setPosition(position);
        return rv;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two resources are equal when their hash codes match, so two with the same thumbnail URI and
     * type count as the same even if other fields differ; AddCardData.addResource relies on this
     * to skip duplicates.
     */
    @Override
    public boolean equals(final Object o) {
        boolean rv = true;
        if (!(o instanceof Resource)) {
            rv = false;
        } else {
            if (o != this && this.hashCode() != o.hashCode()) {
                rv = false;
            }
        }
        return rv;
    }

    public String getCloudinaryId() {
        return mCloudinaryId;
    }

    public String getFormat() {
        return mFormat;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getId() {
        return mId;
    }

    public int getPosition() {
        return mPosition;
    }

    public String getProvider() {
        return mProvider;
    }

    /**
     * Parses the stored string on every call, so each call returns a new Uri.
     */
    public Uri getSourceUri() {
        return Uri.parse(mDataSourceUri);
    }

    public Uri getThumbnailUri() {
        return Uri.parse(mThumbnailUri);
    }

    public Type getType() {
        return mType;
    }

    public String getWebLink() {
        return mWebLink;
    }

    public int getWidth() {
        return mWidth;
    }

    /**
     * Counts as uploaded once a non-empty mCloudinaryId is set.
     */
    public boolean hasUploaded() {
        if (!TextUtils.isEmpty(mCloudinaryId)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines only the thumbnail URI text and the type, so mThumbnailUri must be non-null.
        int hash = 41 + mThumbnailUri.hashCode();
        hash = hash * 41 + mType.hashCode();
        return hash;
    }

    public void setCloudinaryId(String cloudinaryId) {
        mCloudinaryId = cloudinaryId;
    }

    public void setFormat(String imageFormat) {
        mFormat = imageFormat;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public String toJson() {
        return Json.toJson(this);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mThumbnailUri);
        dest.writeString(mDataSourceUri);
        dest.writeSerializable(mType);
        dest.writeString(mProvider);
        dest.writeString(mWebLink);
        dest.writeString(mCloudinaryId);
        dest.writeString(mFormat);
    }

    public enum Type {
        IMAGE, VIDEO;

        /**
         * Unknown ordinals fall back to IMAGE; for example 0 gives IMAGE, 1 gives VIDEO and 7
         * gives IMAGE.
         */
        public static Type fromOrdinal(final int ordinal) {
            Type rv;
            if (ordinal == IMAGE.ordinal()) {
                rv = IMAGE;
            } else if (ordinal == VIDEO.ordinal()) {
                rv = VIDEO;
            } else {
                rv = IMAGE;
            }
            return rv;
        }
    }

    /**
     * Flat JSON form of a resource; type is stored as the enum ordinal, so reordering IMAGE and
     * VIDEO would change the meaning of saved data.
     */
    public static class Json {
        private final static Gson gson;

        static {
            gson = new Gson();
        }

        public int type;
        public String data_source_uri;
        public String thumbnail_uri;
        public int position;
        public String provider;
        public String webLink;
        public String format;
        public String cloudinaryPublicId;

        public Json(final Resource resource) {
            type = resource.mType.ordinal();
            data_source_uri = resource.mDataSourceUri;
            thumbnail_uri = resource.mThumbnailUri;
            position = resource.mPosition;
            provider = resource.mProvider;
            webLink = resource.mWebLink;
            cloudinaryPublicId = resource.mCloudinaryId;
            format = resource.mFormat;
        }

        /**
         * Parses the string, rebuilds through the five-argument constructor, then restores
         * position, mCloudinaryId and format directly.
         */
        public static Resource fromJson(final String json) {
            Json data = gson.fromJson(json, Json.class);
            Resource rv = new Resource(Type.fromOrdinal(data.type),
                    Uri.parse(data.thumbnail_uri),
                    Uri.parse(data.data_source_uri),
                    data.provider,
                    data.webLink);
            rv.mPosition = data.position;
            rv.mCloudinaryId = data.cloudinaryPublicId;
            rv.mFormat= data.format;
            return rv;
        }

        public static String toJson(final Resource resource) {
            return gson.toJson(new Json(resource));
        }
    }
}
