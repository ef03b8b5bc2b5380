/*
 * Empty interface, declaring no methods, that UserApiManagerImpl implements.
 */
package com.prireto.sc3.presenters;

public interface UserApiManager
{
}
