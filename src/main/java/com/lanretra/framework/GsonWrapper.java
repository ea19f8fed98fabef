/*
 * Wraps one Gson instance so that JSON parse failures do not throw: the optional handler is told,
 * and the caller gets a fallback object instead.
 */
package com.lanretra.framework;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonWrapper {

	public static interface GsonErrorHandler {
		
		/**
		 * Called when parsing JSON fails.
		 */
		public void onFromJsonError(Exception e);
	}
	
	private final Gson mGson = new Gson();
	private GsonErrorHandler mGsonErrorHandler;
	
	public <T> T fromJson(final String json, final Class<T> classOfT) {
		try {
			return mGson.fromJson(json, classOfT);
			
		} catch (Exception e) {
			if (mGsonErrorHandler != null) {
				mGsonErrorHandler.onFromJsonError(e);
			}
			
			// Falls back to a new instance made with the no-argument constructor; if that fails
			// too, for example for an interface or abstract class, null is returned.
			try {
				return classOfT.newInstance();
				
			} catch (InstantiationException e1) {
				
			} catch (IllegalAccessException e1) {
				
			}
			
			return null;
		}
	}
	
	public void setGsonErrorHandler(final GsonErrorHandler gsonErrorHandler) {
		mGsonErrorHandler = gsonErrorHandler;
	}
	
	public String toJson(final Object object, final Type type) {
		return mGson.toJson(object, type);
	}
}
