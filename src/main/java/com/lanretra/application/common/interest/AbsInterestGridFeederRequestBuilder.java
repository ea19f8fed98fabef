/*
 * Collects the parameters for one page request of interest items through chained setters, then
 * leaves subclasses to turn them into an API request. Each setter returns the same builder, so one
 * instance can be reused with its fields overwritten for every page.
 */
package com.lanretra.application.common.interest;

import android.content.Context;

import com.lanretra.application.json.InterestJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public abstract class AbsInterestGridFeederRequestBuilder {
	/**
	 * Fields keep their last set value across builds; nothing here resets them.
	 */
	protected int mPage;
	protected APIResponseHandler<InterestJson[]> mListener;
	protected Object mFeedKey;
	protected String mProviderFilter;
	protected Context mContext;

	public AbsInterestGridFeederRequestBuilder(Context context) {
		mContext = context;
	}

	public abstract Class<?> getBuildingClass();

	public abstract DefaultAPIRequest<InterestJson[]> build();

	public AbsInterestGridFeederRequestBuilder page(int page) {
		mPage = page;
		return this;
	}

	public AbsInterestGridFeederRequestBuilder handler(
			APIResponseHandler<InterestJson[]> listener) {
		mListener = listener;
		return this;
	}

	public AbsInterestGridFeederRequestBuilder feedKey(Object feedKey) {
		mFeedKey = feedKey;
		return this;
	}

	public AbsInterestGridFeederRequestBuilder providerFilter(String providerFilter) {
		mProviderFilter = providerFilter;
		return this;
	}
}
