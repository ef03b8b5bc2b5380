/*
 * Empty abstract base type that declares no fields or methods.
 */
package com.prireto.sc3.webservices.user.structs;

public abstract class BaseUserApiRequest {
}
