/*
 * Sign-in API whose nested Listener declares nothing beyond ApiListener's callbacks.
 */
package com.prireto.sc3.webservices.authentication;

import com.prireto.sc3.webservices.ApiListener;

public interface UserSignInApi extends ApiListener {
   public interface Listener extends ApiListener {
   }
}
