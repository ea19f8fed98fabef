/*
 * Adds release() for proxies whose background work must be stopped.
 */
package com.lanretra.application.service;

public interface ILanretraServiceProxy extends ILanretraService {

    public void release();
}
