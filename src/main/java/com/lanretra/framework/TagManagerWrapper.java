/*
 * Opens Google Tag Manager containers by id and caches each opened container in a static map, so
 * later requests for the same id are answered from the map without reopening.
 */
package com.lanretra.framework;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.google.tagmanager.Container;
import com.google.tagmanager.ContainerOpener;
import com.google.tagmanager.TagManager;

import java.util.Map;

public class TagManagerWrapper {

	/**
	 * Bounds how long the opener waits before handing over a container.
	 */
	private static final long TIMEOUT_FOR_CONTAINER_OPEN_MILLISECONDS = 2000;
	
	/**
	 * Only reads the cache, so it returns null for an id that no opening call has yet completed.
	 */
	public static Container openContainer(Context context, String containerId) {
		return ContainerHolder.getContainer(containerId);
	}
	
	public static void openContainer(Context context, final String containerId, final ContainerOpener.Notifier notifier) {
		// Map에 Container가 올라와 있다면 바로 notifier를 통해 제공
		Container container = ContainerHolder.getContainer(containerId);
		if (container == null) {
			// Container를 열 수 있는 ContainerOpener를 실행하고
			// 열린 Container를 notifier를 통해 제공
			// 또한 ContainerOpener의 결과도 Map에 저장
			ContainerOpener.openContainer(TagManager.getInstance(context), containerId, ContainerOpener.OpenType.PREFER_NON_DEFAULT, TIMEOUT_FOR_CONTAINER_OPEN_MILLISECONDS,  new ContainerOpener.Notifier() {
				
				@Override
				public void containerAvailable(Container container) {
					
					if (notifier != null) {
						notifier.containerAvailable(container);
					}
					
					// The cache is filled after the caller is notified; two opening calls for the
					// same id made before the first finishes each start an opener, and the later
					// result replaces the earlier one.
					ContainerHolder.putContainer(containerId, container);
				}
			});
			
		} else if (notifier != null) {
			notifier.containerAvailable(container);
		}
	}

	private static class ContainerHolder {
		
		/**
		 * Shared by every caller in the process and never cleared.
		 */
		private static Map<String, Container> sContainerMap = new ArrayMap<String, Container>();
		
		public static Container getContainer(final String containerId) {
			return sContainerMap.get(containerId);
		}
		
		public static void putContainer(final String containerId, final Container container) {
			sContainerMap.put(containerId, container);
		}
		
	}

}
