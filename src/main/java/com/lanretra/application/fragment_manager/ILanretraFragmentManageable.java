/*
 * Lets a component expose the LanretraFragmentManager it works with.
 */
package com.lanretra.application.fragment_manager;

public interface ILanretraFragmentManageable {
    public LanretraFragmentManager getLanretraFragmentManager();
}
